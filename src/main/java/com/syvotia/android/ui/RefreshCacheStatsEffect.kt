/*
 * Refreshes the controller's cache stats on entering composition, and again whenever the ai
 * instance changes.
 */
package com.syvotia.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.syvotia.android.ai.AiLearningController

@Composable
internal fun RefreshCacheStatsEffect(ai: AiLearningController) {
    LaunchedEffect(ai) {
        ai.refreshCacheStats()
    }
}
