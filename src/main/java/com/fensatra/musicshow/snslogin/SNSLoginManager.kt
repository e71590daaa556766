/*
 * Runs an SNS sign-in through SignIn for the chosen type and reports to a listener.
 * loginStatus(Start) is sent at once; then, on success, cancel or error, loginStatus(End) comes
 * first, followed by one resultToken call. Only success uses the five-argument form with tokens,
 * and errors are also logged.
 */
package com.fensatra.musicshow.snslogin

import android.app.Activity
import com.fensatra.musicshow.utilities.MLogger
import sns_signin.SignIn

/**
 * SNS(Twitter, Apple) 로그인 후 토큰을 전달한다.
 */
class SNSLoginManager(private val activity: Activity) {

    enum class SNSLoginType { Twitter, Apple }

    enum class SNSLoginResult { Ok, Cancel, Fail }

    enum class SNSLoginState { Start, End }

    interface SNSLoginListener {
        fun resultToken(type: SNSLoginType, loginResult: SNSLoginResult)
        /**
         * Called only on Ok; subToken and expires_in may be null.
         */
        fun resultToken(type: SNSLoginType, loginResult: SNSLoginResult, token: String?, subToken: String?, expires_in: String?)
        fun loginStatus(type: SNSLoginType, state: SNSLoginState)
    }

    fun login(type: SNSLoginType, listener: SNSLoginListener) {
        listener.loginStatus(type, SNSLoginState.Start)
        val callback = object : SignIn.Callback {
            override fun onSuccess(token: String, subToken: String?, expiresIn: String?) {
                listener.loginStatus(type, SNSLoginState.End)
                listener.resultToken(type, SNSLoginResult.Ok, token, subToken, expiresIn)
            }

            override fun onCancel() {
                listener.loginStatus(type, SNSLoginState.End)
                listener.resultToken(type, SNSLoginResult.Cancel)
            }

            override fun onError(message: String) {
                MLogger.e("SNS LOGIN ERROR $type : $message")
                listener.loginStatus(type, SNSLoginState.End)
                listener.resultToken(type, SNSLoginResult.Fail)
            }
        }
        // Exhaustive over the enum, so a new type must be added here.
        when (type) {
            SNSLoginType.Twitter -> SignIn.twitter(activity, callback)
            SNSLoginType.Apple -> SignIn.apple(activity, callback)
        }
    }
}
