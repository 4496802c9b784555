package com.syvotia.android.bridge

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.syvotia.core.engine.StageState
import com.syvotia.core.text.BilingualTextDecoder

/**
 * The backend [RenderBackends.useStub] selects: no image or movie layer, text through the
 * platform font ([FallbackTextPainter]) and no sound ([SilentAudio]).
 */
internal class StubRenderBackend(
    decoder: BilingualTextDecoder,
) : RenderBackend {

    override val text: TextPainter = FallbackTextPainter(decoder)

    @Composable
    override fun rememberStageHandle(): StageHandle = remember { Handle() }

    /** The stage is a black field; no picture is loaded. */
    @Composable
    override fun Stage(state: StageState, handle: StageHandle, modifier: Modifier) {
        Box(modifier.background(Color.Black))
    }

    /** There is nothing to play, so the movie ends at once. */
    @Composable
    override fun Movie(file: String, onFinished: () -> Unit, modifier: Modifier) {
        val finished = rememberUpdatedState(onFinished)
        LaunchedEffect(file) { finished.value() }
    }

    override fun createAudio(): AudioSink = SilentAudio()

    override fun release() {}

    private class Handle : StageHandle {
        override fun captureThumbnail(): Bitmap? = null
    }
}
