/*
 * Callback for SIM state changes; the default body does nothing.
 */
package com.fensatra.musicshow.utilities

interface SimStateChangeListener {
    fun onSimStateChanged() {
    }
}
