/*
 * Tests pass SIM_STATE_CHANGED intents with an "ss" extra straight to
 * SimStateChangeReceiver.onReceive. They count how often the listener set in init fires. A state
 * equal to the previous one is dropped. LOADED soon after boot counts only after ABSENT, and it
 * counts on its own once past 90 000 ms of elapsed time.
 */
package com.fensatra.musicshow

import android.content.Intent
import android.os.SystemClock
import com.fensatra.musicshow.utilities.SimStateChangeListener
import com.fensatra.musicshow.utilities.SimStateChangeReceiver
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SimStateChangeReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val receiver = SimStateChangeReceiver()
    private var changes = 0

    init {
        // The listener is set on the class itself, so each test instance's init replaces the
        // previous one.
        SimStateChangeReceiver.setListener(object : SimStateChangeListener {
            override fun onSimStateChanged() { changes++ }
        })
    }

    private fun receive(state: String) =
        receiver.onReceive(app, Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", state))

    @Test
    fun repeatedStateIsDroppedAndLoadedAfterAbsentIsReported() {
        receive("ABSENT")
        // The repeated ABSENT is dropped, so ABSENT, ABSENT, LOADED gives 2.
        receive("ABSENT")
        receive("LOADED")
        assertEquals(2, changes)
    }

    @Test
    fun loadedSoonAfterBootWithoutRemovalIsIgnoredButLaterLoadedIsReported() {
        receive("LOADED")
        assertEquals(0, changes)
        receive("ABSENT")
        receive("LOADED")
        assertEquals(2, changes)

        val late = SimStateChangeReceiver()
        // The step is computed so that elapsedRealtime ends at 90 001 ms, one past 90 s, whatever
        // the clock started at.
        ShadowSystemClock.advanceBy(Duration.ofMillis(90_000 - SystemClock.elapsedRealtime() + 1))
        receive("ABSENT")
        // A fresh receiver's LOADED past that point is reported, which brings the count to 4.
        late.onReceive(app, Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "LOADED"))
        assertEquals(4, changes)
    }
}
