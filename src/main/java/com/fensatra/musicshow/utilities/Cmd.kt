/*
 * Declares five constants that have no fields or behavior.
 */
package com.fensatra.musicshow.utilities

enum class Cmd {
    HDTV64_PREFIX,
    INTERNET64_PREFIX,
    SHOW_2DVR_TUTORIAL,
    SHOW_3DVR_TUTORIAL,
    LAST_SIM_STATE
}
