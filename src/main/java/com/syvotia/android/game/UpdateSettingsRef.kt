/*
 * Passes a settings change function to vm.updateSettings unapplied, matching
 * ConfigPanelSettingsUpdater.
 */
package com.syvotia.android.game

import com.syvotia.android.AppViewModel
import com.syvotia.android.data.Settings

internal class UpdateSettingsRef(private val vm: AppViewModel) : ((Settings) -> Settings) -> Unit {
    override fun invoke(change: (Settings) -> Settings) {
        vm.updateSettings(change)
    }
}
