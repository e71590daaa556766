/*
 * Completes a pending Flutter call with an ICCID lookup outcome, passing both strings unchanged
 * under the isSuccess and resultValue keys.
 */
package com.fensatra.musicshow

import com.fensatra.musicshow.utilities.MLogger
import com.fensatra.musicshow.utilities.UsimAgentManager

import io.flutter.plugin.common.MethodChannel

class IccidResultCallback(
    private val result: MethodChannel.Result
) : (String, String) -> Unit {

    override fun invoke(isSuccess: String, resultValue: String) {
        MLogger.d("flutter", "getIccidForUsimAgent iccid 확인 :: $isSuccess / $resultValue #####")

        val resultData = hashMapOf<String, String>().apply {
            put("isSuccess", isSuccess)
            put("resultValue", resultValue)
        }
        // Disconnects the USIM agent before replying, whatever isSuccess holds.
        UsimAgentManager.getInstance().setUsimAgentDisconnectFromService()

        result.success(
            resultData
        )
    }

}
