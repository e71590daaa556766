package com.fensatra.musicshow

import androidx.window.layout.WindowInfoTracker

/**
 * Does not return until the layout flow ends or the calling coroutine is cancelled.
 */
suspend fun observeFlexMode(activity: SplashActivity) {
    WindowInfoTracker.getOrCreate(
        activity
    )
        .windowLayoutInfo(activity)
        .collect(FlexModeCollector(activity))
}
