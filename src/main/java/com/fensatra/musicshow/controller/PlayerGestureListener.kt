/*
 * Turns touches on the given view into callbacks that subclasses override: single and double taps,
 * and drags reported as a fraction of the view's width or height. The first scroll after each
 * touch down decides whether the drag is horizontal and, when volume control is on, which half was
 * touched. Later scrolls in that gesture keep that choice.
 */
package com.fensatra.musicshow.controller

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/** Custom implementation of the {@link android.view.GestureDetector.OnGestureListener} interface. */
open class PlayerGestureListener(val view: View, val useVolumeControl: Boolean = false
) : GestureDetector.SimpleOnGestureListener() {

    enum class SwipeDirection {
        RIGHT_TO_LEFT,
        LEFT_TO_RIGHT,
        DOWN_TO_UP,
        UP_TO_DOWN
    }

    private var toSeek = false // 좌우 이동중인지
    private var firstTouch = false // 첫 터치 여부
    private var isScroll = false // 스크롤 중 여부
    private var isVolumeControlArea = false
    override fun onDoubleTap(e: MotionEvent): Boolean {
        onDoubleClickEvent()
        return true
    }
    override fun onSingleTapUp(e: MotionEvent): Boolean {
        onClickEvent(e)
        return true
    }

    override fun onLongPress(e: MotionEvent) {
    }
    /**
     * Re-arms the axis choice so that the next onScroll makes it again for this gesture.
     */
    override fun onDown(evt: MotionEvent): Boolean {
        firstTouch = true
        isScroll = false
        return true
    }
    override fun onDoubleTapEvent(e: MotionEvent): Boolean {
        return false
    }
    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        return false
    }
    override fun onContextClick(e: MotionEvent): Boolean {
        return false
    }
    override fun onShowPress(e: MotionEvent) {

    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        e1 ?: return false
        // Deltas are measured from the gesture's first event, so each callback gets the total drag
        // so far, not the step since the last event.
        val deltaX = e1.x - e2.x
        val deltaY = e1.y - e2.y

        if (firstTouch) {
            // 가로와 세로 중 움직임이 큰 방향을 선택한다.
            toSeek = abs(distanceX) > abs(distanceY)
            // 볼륨 조절 영역 결정 (화면의 1/2를 기준으로 한다.)
            isVolumeControlArea = e1.x > view.width * 0.5f
            firstTouch = false
        }
        isScroll = true

        if (toSeek) {
            // Example: width 1000, a drag from x 200 to 500 gives deltaX -300 and 0.3; dragging
            // left gives a negative value.
            onSlideHorizontal(-deltaX / view.width)
        } else {
            // Positive when the finger moved up: height 800, a drag from y 600 to 400 gives 0.25.
            val percent = deltaY / view.height
            if (!useVolumeControl) {
                onSlideVertical(percent)
            } else if (isVolumeControlArea) {
                onVolumeSlide(percent)
            } else {
                onBrightnessSlide(percent)
            }
        }
        return true
    }
    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        e1 ?: return false
        val diffX = e2.x - e1.x
        val diffY = e2.y - e1.y

        return false
    }

    open fun onClickEvent(e: MotionEvent) {}

    open fun onDoubleClickEvent() {}

    open fun onSwipe(direction: SwipeDirection) {}

    open fun onBrightnessSlide(percent: Float) {}

    open fun onSlideVertical(percent: Float) {}

    open fun onSlideHorizontal(percent: Float) {}

    open fun onVolumeSlide(percent: Float) {}

    companion object {
        const val SWIPE_MIN_DISTANCE = 100
        const val SWIPE_MAX_OFF_PATH_X = 100
        const val SWIPE_MAX_OFF_PATH_Y = 100
    }
}
