/*
 * A notification hook whose empty default makes implementing it optional.
 */
package com.fensatra.musicshow.utilities

interface DataSaverListener {
    fun onDataSaverChanged() {}
}
