package com.syvotia.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.syvotia.android.audio.AudioEngine
import com.syvotia.core.archive.Wa2Assets

/**
 * Cleanup object returned by [BgmGalleryScreen]'s DisposableEffect so the Compose runtime
 * can detach the lifecycle observer and release the [AudioEngine] / [Wa2Assets] when the
 * screen leaves the composition.
 */
class BgmGalleryDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val audio: AudioEngine,
    private val assets: Wa2Assets,
) : DisposableEffectResult {
    override fun dispose() {
        // Detaching first means this observer cannot receive another lifecycle callback after the
        // audio engine and assets below are released.
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Release the audio engine, then the assets.
        audio.release()
        assets.close()
    }
}
