package com.syvotia.android.data

import kotlinx.serialization.Serializable

/**
 * Display-orientation mode. [AUTO] follows the device's sensor rotation; the two
 * fixed modes lock the matching portrait/landscape orientation.
 */
@Serializable
enum class OrientationMode(val label: String) {
    PORTRAIT("竖屏"),
    LANDSCAPE("横屏"),
    AUTO("自动");

    /** The matching [android.content.pm.ActivityInfo] orientation constant. */
    val activityOrientation: Int get() = activityOrientationFor(this)

    /** Flip portrait to landscape and vice-versa (never yields [AUTO]). */
    fun toggle(currentlyPortrait: Boolean): OrientationMode =
        if (currentlyPortrait) LANDSCAPE else PORTRAIT

    companion object {
        fun activityOrientationFor(mode: OrientationMode): Int = when (mode) {
            PORTRAIT -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            // The sensor variant allows either landscape direction, while PORTRAIT locks to the
            // standard upright one only.
            LANDSCAPE -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            AUTO -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        }
    }
}
