package com.syvotia.android.movie

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Decides which tap skips a movie. A movie seen before skips on the first tap. On a first view the
 * first tap only arms the "tap again to skip" hint ([hintToken]); a second tap while the hint shows
 * skips, and once the hint expires the next tap arms it again.
 */
class MovieSkipGate(firstView: Boolean) {
    val isFirstView: Boolean = firstView

    /** Non-zero while the hint shows; every arming gets a new value. */
    var hintToken by mutableLongStateOf(0L)
        private set

    /** Set once a tap has skipped the movie, for whoever ends it. */
    var skipped by mutableStateOf(false)
        private set

    private var lastToken = 0L

    /** One tap; true when it skips the movie. */
    fun requestSkip(): Boolean {
        if (!isFirstView || hintToken != 0L) {
            hintToken = 0L
            skipped = true
            return true
        }
        hintToken = ++lastToken
        return false
    }

    /** The hint armed with [token] timed out; a newer hint is left showing. */
    fun expireHint(token: Long) {
        if (hintToken == token) hintToken = 0L
    }
}
