/*
 * Compose disposal result that turns off the view's keep-screen-on flag when its effect leaves.
 */
package com.syvotia.android.game

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

internal class KeepScreenOnDisposer(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
