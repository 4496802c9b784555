package com.syvotia.android.game

import com.syvotia.android.AppViewModel
import com.syvotia.android.data.Settings

/**
 * Hands a settings change from the ConfigPanel to vm.updateSettings, unapplied.
 */
internal class ConfigPanelSettingsUpdater(private val vm: AppViewModel) : ((Settings) -> Settings) -> Unit {
    override fun invoke(change: (Settings) -> Settings) {
        vm.updateSettings(change)
    }
}
