package com.syvotia.android.bridge

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.syvotia.core.engine.StageState

/**
 * The render/audio backend seam. The UI (pure Compose) talks only to this interface.
 */
interface RenderBackend {
    /** Remembers the handle for this backend's stage. */
    @Composable fun rememberStageHandle(): StageHandle

    /** Draws the given stage state. */
    @Composable fun Stage(
        state: StageState,
        handle: StageHandle,
        modifier: Modifier,
    )

    /** Plays a movie and calls [onFinished] when it is done. */
    @Composable fun Movie(
        file: String,
        onFinished: () -> Unit,
        modifier: Modifier,
    )

    /** The measure/draw painter that turns the engine's rich text into pixels for this backend. */
    val text: TextPainter

    /** One-time setup before first use; does nothing by default. */
    suspend fun preload() {}

    /** Trims renderer-owned memory; does nothing by default. */
    fun trimMemory() {}

    /** Creates this backend's audio sink. */
    fun createAudio(): AudioSink

    fun release()
}
