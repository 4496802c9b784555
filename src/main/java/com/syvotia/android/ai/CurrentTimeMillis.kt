package com.syvotia.android.ai

/** Reference to the system clock. */
internal object CurrentTimeMillis {
    /**
     * Wall-clock milliseconds since the epoch, so values can jump if the system time changes.
     */
    operator fun invoke(): Long = System.currentTimeMillis()
}
