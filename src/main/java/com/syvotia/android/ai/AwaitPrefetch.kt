/*
 * Awaits the controller's deferred explanation for key, discarding its result and any failure it
 * throws.
 */
package com.syvotia.android.ai

import com.syvotia.core.ai.CancelToken
import com.syvotia.core.ai.ExplainRequest

internal suspend fun awaitPrefetch(
    controller: AiLearningController,
    key: String,
    req: ExplainRequest,
    token: CancelToken,
) {
    val (deferred, _) = controller.acquireOrStartExplain(key, req, true, token)
    runCatching { deferred.await() }
}
