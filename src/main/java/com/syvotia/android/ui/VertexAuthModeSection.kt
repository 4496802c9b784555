/*
 * Picks how Vertex AI authenticates: service-account JSON, access token or Express API key. It
 * saves the chosen constant as vertexAuthMode through updateProviderSettings.
 */
package com.syvotia.android.ui

import androidx.compose.runtime.Composable
import com.syvotia.android.data.Settings
import com.syvotia.core.ai.AiProviderSettings

@Composable
internal fun VertexAuthModeSection(
    p: AiProviderSettings,
    onChange: ((Settings) -> Settings) -> Unit,
) {
    // Each pick replaces only vertexAuthMode, so providerType and the other provider fields carry
    // over unchanged in the copy.
    Segmented(
        listOf(
            AiProviderSettings.VERTEX_AUTH_SERVICE_ACCOUNT to "服务账号 JSON",
            AiProviderSettings.VERTEX_AUTH_ACCESS_TOKEN to "Access Token",
            AiProviderSettings.VERTEX_AUTH_EXPRESS to "Express API Key",
        ),
        p.vertexAuthMode,
        { v -> updateProviderSettings(onChange) { it.copy(vertexAuthMode = v) } },
    )
}
