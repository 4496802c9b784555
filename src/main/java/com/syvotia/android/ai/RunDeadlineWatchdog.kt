package com.syvotia.android.ai

import com.syvotia.core.ai.CancelToken
import com.syvotia.core.ai.SentenceExplanation
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay

/**
 * After [deadlineMs], marks the timeout, cancels the token and, unless the
 * request was joined, cancels the request itself.
 */
internal suspend fun Deferred<SentenceExplanation>.runDeadlineWatchdog(
    deadlineMs: Long,
    token: CancelToken,
    timedOut: Ref.BooleanRef,
    joined: Boolean,
) {
    delay(deadlineMs)
    // Set before cancelling, so the cancellation can be told apart as a timeout.
    timedOut.element = true
    token.cancel()
    // A joined request keeps running; only the token asks it to stop.
    if (!joined) cancel()
}
