/*
 * Toggles Settings.aiPrefetchEnabled directly through onChange. Off is listed before On here,
 * while the provider cache toggle lists On first.
 */
package com.syvotia.android.ui

import androidx.compose.runtime.Composable
import com.syvotia.android.data.Settings

@Composable
internal fun PrefetchSection(
    settings: Settings,
    onChange: ((Settings) -> Settings) -> Unit,
) {
    Segmented(
        listOf(false to "关 Off", true to "开 On"),
        settings.aiPrefetchEnabled,
        { v -> onChange { s -> s.copy(aiPrefetchEnabled = v) } },
    )
}
