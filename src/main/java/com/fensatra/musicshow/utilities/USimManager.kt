/*
 * Tracks the device's phone number and runs a callback when it differs from the number captured in
 * init. init stores the callback and the current number, then registers a PhoneStateListener for
 * call-forwarding indicator changes, and each change triggers a comparison.
 * removeSimChangedListener unregisters it. One instance is shared through getInstance.
 */
package com.fensatra.musicshow.utilities

import android.content.Context
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

class USimManager {
    var mContext: Context
    //이전 전화번호를 기억한다.
    var currentCallNumber: String? = null
    private var mCTNChangeCallback: (() -> Unit)? = null
    val NULL_CTN_NUMBER = "01080800000"
    companion object {
        private var TAG = "USimManager"

        private var instance: USimManager? = null
        /**
         * Double-checked singleton: the context from the first call is kept, and contexts passed
         * later are ignored.
         */
        fun getInstance(mContext: Context): USimManager {
            return instance ?: synchronized(this) {
                instance ?: USimManager(mContext).apply {
                    instance = this
                }
            }
        }
    }

    constructor(mContext: Context) {
        this.mContext = mContext
    }

    /**
     * 전화번호가 바뀔경우의 콜백을 설정한다.
     */
    fun init(callback: () -> Unit) {
        mCTNChangeCallback = callback

        // 현재 전화번호를 기억해둔다.
        currentCallNumber = getLine1Number()
        //Sim 상태변경 리스너 생성
        setSimChangedListener()
    }

    fun setSimChangedListener() {
        val telephonyManager = mContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        telephonyManager.listen(phoneStateListener,PhoneStateListener.LISTEN_CALL_FORWARDING_INDICATOR)
    }

    private val phoneStateListener= object: PhoneStateListener() {
        override fun onCallForwardingIndicatorChanged(cfi: Boolean) {
            super.onCallForwardingIndicatorChanged(cfi)
            checkCallNumber()
        }
    }

    fun removeSimChangedListener() {
        val telephonyManager = mContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        telephonyManager.listen(phoneStateListener,PhoneStateListener.LISTEN_NONE)
    }

    fun checkCallNumber( ) {
        MLogger.d("KJS_CHECK", "currentCallNumber = " + currentCallNumber + " // getLine1Number() = " + getLine1Number())
        // currentCallNumber is only set in init, so after a change every later check invokes the
        // callback again.
        if (currentCallNumber != getLine1Number()) {
            mCTNChangeCallback?.invoke()
        }
    }


    fun getLine1Number(): String {
        val telephonyManager = mContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        // NULL_CTN_NUMBER is returned when the number is null or when reading it throws.
        var ctnNumber = NULL_CTN_NUMBER
        try {
            if (telephonyManager.line1Number != null) {
                ctnNumber = telephonyManager.line1Number;
            }
        } catch (e: Exception) {
            ctnNumber = NULL_CTN_NUMBER;
        }
        // Rewrites the +82 country prefix to a leading 0, so +821012345678 becomes 01012345678,
        // the local form.
        if(ctnNumber.startsWith("+82")){
            ctnNumber = ctnNumber.replace("+82","0")
        }
        return ctnNumber
    }

}
