package com.syvotia.android.ai

import com.syvotia.core.ai.CancelToken
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

/**
 * The watchdog body for [AiLearningController.askFollowUp]: after [deadlineMs]
 * it flags the timeout and trips [token].
 */
internal suspend fun followUpWatchdog(
    deadlineMs: Long,
    timedOut: Ref.BooleanRef,
    token: CancelToken,
) {
    delay(deadlineMs)
    // The flag is set before cancelling, so whoever sees the cancellation can tell it came from
    // the timeout.
    timedOut.element = true
    token.cancel()
}
