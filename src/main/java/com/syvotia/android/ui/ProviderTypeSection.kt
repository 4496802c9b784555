/*
 * Switches the provider between the Gemini API key and Vertex AI constants. It saves the pick as
 * providerType in a copied AiProviderSettings through updateProviderSettings.
 */
package com.syvotia.android.ui

import androidx.compose.runtime.Composable
import com.syvotia.android.data.Settings
import com.syvotia.core.ai.AiProviderSettings

@Composable
internal fun ProviderTypeSection(
    p: AiProviderSettings,
    onChange: ((Settings) -> Settings) -> Unit,
) {
    Segmented(
        listOf(AiProviderSettings.PROVIDER_GEMINI_API to "Gemini API Key", AiProviderSettings.PROVIDER_VERTEX_AI to "Vertex AI"),
        p.providerType,
        { v -> updateProviderSettings(onChange) { it.copy(providerType = v) } },
    )
}
