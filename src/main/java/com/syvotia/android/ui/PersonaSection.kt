/*
 * Lists the controller's personas and writes the chosen id straight into Settings.aiPersonaId.
 */
package com.syvotia.android.ui

import androidx.compose.runtime.Composable
import com.syvotia.android.ai.AiLearningController
import com.syvotia.android.data.Settings
import com.syvotia.core.ai.AiPersonaSettings

@Composable
internal fun PersonaSection(
    ai: AiLearningController,
    persona: AiPersonaSettings,
    onChange: ((Settings) -> Settings) -> Unit,
) {
    // Only the persona whose id equals ID_CUSTOM gets the extra prefix around its shortName. Every
    // other persona shows its shortName alone.
    Segmented(
        ai.personas.map { it.id to (if (it.id == AiPersonaSettings.ID_CUSTOM) "自定义 (${it.shortName})" else it.shortName) },
        persona.id,
        { v -> onChange { s -> s.copy(aiPersonaId = v) } },
    )
}
