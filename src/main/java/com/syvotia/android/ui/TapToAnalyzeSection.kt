/*
 * Toggles Settings.aiTapToAnalyze directly through onChange. Off is offered first, and the On
 * option's label carries an extra qualifier.
 */
package com.syvotia.android.ui

import androidx.compose.runtime.Composable
import com.syvotia.android.data.Settings

@Composable
internal fun TapToAnalyzeSection(
    settings: Settings,
    onChange: ((Settings) -> Settings) -> Unit,
) {
    Segmented(
        listOf(false to "关 Off", true to "开 On（ADV 日文列）"),
        settings.aiTapToAnalyze,
        { enabled -> onChange { it.copy(aiTapToAnalyze = enabled) } },
    )
}
