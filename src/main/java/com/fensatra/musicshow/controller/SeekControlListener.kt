package com.fensatra.musicshow.controller

/**
 * PlayerControlListener gives every member here an empty default body.
 */
interface SeekControlListener {

    fun setMax(max: Int)
    fun setProgress(progress: Int)
    fun seek(sec: Int)
    fun setTimeText(sec: Int)  // 초를 받아서 시간 변환하고, UI 처리한다.

}
