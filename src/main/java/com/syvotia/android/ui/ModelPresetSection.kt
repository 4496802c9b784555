/*
 * Shows each entry of AiProviderSettings.MODEL_PRESETS as its own label and saves the picked
 * string as the provider model through updateProviderSettings.
 */
package com.syvotia.android.ui

import androidx.compose.runtime.Composable
import com.syvotia.android.data.Settings
import com.syvotia.core.ai.AiProviderSettings

@Composable
internal fun ModelPresetSection(
    p: AiProviderSettings,
    onChange: ((Settings) -> Settings) -> Unit,
) {
    Segmented(
        AiProviderSettings.MODEL_PRESETS.map { it to it },
        p.model,
        { v -> updateProviderSettings(onChange) { it.copy(model = v) } },
    )
}
