/*
 * Completes a pending Flutter call with an SNS login outcome, sent as a map of four strings:
 * result, token, subToken and expires_in.
 */
package com.fensatra.musicshow

import com.fensatra.musicshow.snslogin.SNSLoginManager
import com.fensatra.musicshow.snslogin.SNSLoginManager.SNSLoginResult
import com.fensatra.musicshow.snslogin.SNSLoginManager.SNSLoginState
import com.fensatra.musicshow.snslogin.SNSLoginManager.SNSLoginType
import com.fensatra.musicshow.utilities.MLogger

import io.flutter.plugin.common.MethodChannel

class SnsLoginListener(
    private val result: MethodChannel.Result
) : SNSLoginManager.SNSLoginListener {
    override fun resultToken(type: SNSLoginType, loginResult: SNSLoginResult) {
        // Delegates with all three values null, so Dart always receives the same four keys.
        resultToken(type, loginResult, null, null, null)
    }

    override fun resultToken(
        type: SNSLoginType,
        loginResult: SNSLoginResult,
        token: String?,
        subToken: String?,
        expires_in: String?,
    ) {
        val resultData = hashMapOf<String, String>().apply {
            // Any result other than Ok gives "false". Null values become empty strings, so the
            // two-argument failure path replies with result "false" and three empty strings.
            if (loginResult == SNSLoginResult.Ok) {
                put("result", "true")
            } else {
                put("result", "false")
            }
            put("token", token ?: "")
            put("subToken", subToken ?: "")
            put("expires_in", expires_in ?: "")

            MLogger.d("KJS_CHECK LoginResult result = ${get("result")}")
        }

        result.success(resultData)
    }

    /**
     * State changes are only logged. The result stays pending until resultToken is called.
     */
    override fun loginStatus(type: SNSLoginType, state: SNSLoginState) {
        MLogger.e("SNS LOGIN STATE $type , $state")
    }
}
