package com.fensatra.musicshow.utilities

import android.util.Log

object MLogger {
    private const val TAG: String = "MLogger"

    /** 개발 단계에서  logcat 로그를 남길 것인지 여부  */
    private val isDebugMode = false

    fun isDebugMode() : Boolean {
        return isDebugMode
    }

    /**
     * method, line number 출력을 위한 로그 메시지 생성 함수
     *
     * @param   msg     Object      로그에 대한 메시지 객체
     * @return  String              생성된 로그 메시지 String
     */
    private fun getLogMsg(msg: Any?): String {
        val stacks = Throwable().fillInStackTrace().stackTrace

        return (
                "[" + stacks[2].fileName
                        + ">" + stacks[2].methodName
                        + "():" + stacks[2].lineNumber
                        + "]: " + msg
                )
    }

    /**
     * Log level : info
     *
     */
    @JvmStatic
    fun i() {
        if(isDebugMode) {
            Log.i(TAG, getLogMsg(""))
        }
    }

    /**
     * Log level : info
     *
     * @param   msg     Object      로그에 대한 메시지 객체
     */
    @JvmStatic
    fun i(msg: Any) {
        if(isDebugMode) {
            Log.i(TAG, getLogMsg(msg))
        }
    }

    /**
     * Log level : debug
     *
     */
    @JvmStatic
    fun d() {
        if(isDebugMode) {
            Log.d(TAG, getLogMsg(""))
        }
    }

    /**
     * Log level : debug
     *
     * @param   msg     Object      로그에 대한 메시지 객체
     */
    @JvmStatic
    fun d(msg: Any) {
        if(isDebugMode) {
            Log.d(TAG, getLogMsg(msg))
        }
    }

    /**
     * Log level : warning
     *
     */
    @JvmStatic
    fun w() {
        if(isDebugMode) {
            Log.w(TAG, getLogMsg(""))
        }
    }

    /**
     * Log level : warning
     *
     * @param   msg     Object      로그에 대한 메시지 객체
     */
    @JvmStatic
    fun w(msg: Any) {
        if(isDebugMode) {
            Log.w(TAG, getLogMsg(msg))
        }
    }

    /**
     * Log level : error
     *
     */
    @JvmStatic
    fun e() {
        if(isDebugMode) {
            Log.e(TAG, getLogMsg(""))
        }
    }

    /**
     * Log level : error
     *
     * @param   msg     Object      로그에 대한 메시지 객체
     */
    @JvmStatic
    fun e(msg: Any) {
        if(isDebugMode) {
            Log.e(TAG, getLogMsg(msg))
        }
    }


    @JvmStatic
    fun d(tag: String, msg: Any) {
        if(isDebugMode) {
            Log.d(tag, getLogMsg(msg))
        }
    }

    @JvmStatic
    fun v(tag: String, msg: Any) {
        if(isDebugMode) {
            Log.v(tag, getLogMsg(msg))
        }
    }

    @JvmStatic
    fun i(tag: String, msg: Any) {
        if(isDebugMode) {
            Log.i(tag, getLogMsg(msg))
        }
    }
    /**
     * Log level : warning
     *
     * @param   msg     Object      로그에 대한 메시지 객체
     */
    @JvmStatic
    fun w(tag: String, msg: Any) {
        if(isDebugMode) {
            Log.w(tag, getLogMsg(msg))
        }
    }
    /**
     * Log level : error
     *
     * @param   msg     Object      로그에 대한 메시지 객체
     */
    @JvmStatic
    fun e(tag: String, msg: Any) {
        if(isDebugMode) {
            Log.e(tag, getLogMsg(msg))
        }
    }
}
