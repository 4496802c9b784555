/*
 * Wraps the view model as a plain function value, so each settings transform passed in goes
 * straight to updateSettings.
 */
package com.syvotia.android.ui

import com.syvotia.android.AppViewModel
import com.syvotia.android.data.Settings

/**
 * 설정 변환 함수를 [AppViewModel.updateSettings] 로 전달하는 콜백.
 */
internal class TitleScreenSettingsUpdater(
    private val viewModel: AppViewModel,
) : ((Settings) -> Settings) -> Unit {
    override fun invoke(transform: (Settings) -> Settings) = viewModel.updateSettings(transform)
}
