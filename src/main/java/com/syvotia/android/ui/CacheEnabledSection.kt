/*
 * Renders an On/Off control for the provider's cacheEnabled flag. It saves the choice through
 * updateProviderSettings as a copied AiProviderSettings.
 */
package com.syvotia.android.ui

import androidx.compose.runtime.Composable
import com.syvotia.android.data.Settings
import com.syvotia.core.ai.AiProviderSettings

@Composable
internal fun CacheEnabledSection(
    p: AiProviderSettings,
    onChange: ((Settings) -> Settings) -> Unit,
) {
    Segmented(
        listOf(true to "开 On", false to "关 Off"),
        p.cacheEnabled,
        { v -> updateProviderSettings(onChange) { it.copy(cacheEnabled = v) } },
    )
}
