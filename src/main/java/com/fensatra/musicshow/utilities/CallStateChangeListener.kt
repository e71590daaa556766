/*
 * Receives call-state integers; the empty default makes overriding optional.
 */
package com.fensatra.musicshow.utilities

interface CallStateChangeListener {
    fun onCallStateChanged(state: Int) {}
}
