package host

import android_keystore.AndroidKeyStoreProvider
import java.security.Permission
import java.security.Security
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * What the device gives the app and Robolectric doesn't, set up in the test JVM before any test or
 * start runs: the AndroidKeyStore, and a process of the app's own. The VR player ends its process
 * when it closes (System.exit); here that becomes a SecurityException at the call, so the JVM,
 * which hosts every "process", goes on.
 */
class HostSetup : RunListener() {
    override fun testRunStarted(description: Description?) {
        Security.addProvider(AndroidKeyStoreProvider())
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission?) {}
            override fun checkPermission(perm: Permission?, context: Any?) {}
            override fun checkExit(status: Int) {
                if (Thread.currentThread().stackTrace.any { it.className.startsWith("com.fensatra.musicshow.") }) {
                    throw SecurityException("the app's process ends ($status)")
                }
            }
        })
    }
}
