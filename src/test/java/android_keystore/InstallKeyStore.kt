package android_keystore

import java.security.Security
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/** The device has an AndroidKeyStore; the host JVM gets the software one before any test or start runs. */
class InstallKeyStore : RunListener() {
    override fun testRunStarted(description: Description?) {
        Security.addProvider(AndroidKeyStoreProvider())
    }
}
