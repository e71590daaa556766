// Stand-in for the Twitter and Apple sign-in services: no sign-in page can be shown here, so each
// sign-in ends as one the user cancels.
package sns_signin

import android.app.Activity

object SignIn {
    interface Callback {
        fun onSuccess(token: String, subToken: String?, expiresIn: String?)
        fun onCancel()
        fun onError(message: String)
    }

    fun twitter(activity: Activity, callback: Callback) = callback.onCancel()

    fun apple(activity: Activity, callback: Callback) = callback.onCancel()
}
