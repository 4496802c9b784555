package com.syvotia.android.game

import com.syvotia.android.AppViewModel
import com.syvotia.android.data.Settings

/**
 * Same body as UpdateSettingsRef; editing one leaves the other unchanged.
 */
internal class UpdateSettingsRef2(private val vm: AppViewModel) : ((Settings) -> Settings) -> Unit {
    override fun invoke(change: (Settings) -> Settings) {
        vm.updateSettings(change)
    }
}
