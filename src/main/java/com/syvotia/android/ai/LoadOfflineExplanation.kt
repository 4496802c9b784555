package com.syvotia.android.ai

import com.syvotia.core.ai.ExplainRequest
import com.syvotia.core.ai.FollowUpMessage
import com.syvotia.core.ai.OfflineAiPack
import com.syvotia.core.ai.SentenceExplanation
import com.syvotia.core.engine.LineRef

/**
 * Offline lookup: the cache first, then the offline pack by `(scene, token)`.
 * Returns the explanation with its recorded thread, or null when neither
 * source has one.
 */
internal fun loadOfflineExplanation(
    controller: AiLearningController,
    cacheEnabled: Boolean,
    key: String,
    pack: OfflineAiPack?,
    location: LineRef?,
    request: ExplainRequest,
    state: AiBreakdownState,
): Pair<SentenceExplanation, List<FollowUpMessage>>? {
    val cached: SentenceExplanation? =
        // The cache is skipped while a request for this key is in flight.
        if (cacheEnabled && !controller.inFlight.containsKey(key)) {
            // A cache read that throws counts as a miss, so the pack is tried next.
            runCatching { controller.cache.get(key) }.getOrNull()
        } else null

    // A cache hit never reaches the pack; no pack, or a throwing lookup, yields null.
    return cached?.let { it to controller.recordAndLoadThread(state, it) }
        ?: runCatching { pack?.lookup(location?.scene, location?.token, request) }
            .getOrNull()
            ?.let { it to controller.recordAndLoadThread(state, it) }
}
