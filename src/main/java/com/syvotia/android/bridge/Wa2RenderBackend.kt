/*
 * Adapts Android image, text, audio and movie components to the RenderBackend interface for one
 * Wa2Engine. A single image cache and glyph atlas are built per backend and shared: the cache
 * feeds every StageCanvas and is trimmed or closed through trimMemory and release, while the atlas
 * backs the text painter and is loaded for both Chinese and Japanese by preload. Stage handles
 * wrap a remembered StageController, so drawing and thumbnail capture go through the same
 * controller.
 */
package com.syvotia.android.bridge

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.syvotia.android.audio.AudioEngine
import com.syvotia.android.render.AssetImageCache
import com.syvotia.android.render.GlyphAtlasText
import com.syvotia.android.render.MoviePlayer
import com.syvotia.android.render.StageCanvas
import com.syvotia.android.render.StageController
import com.syvotia.android.render.rememberStageController
import com.syvotia.core.engine.StageState
import com.syvotia.core.engine.Wa2Engine
import com.syvotia.core.text.TextLang

/** Binds the Android image, text, audio and movie layers to the [RenderBackend] seam.
 *  Needs the Context for audio and the engine for its asset scope. */
internal class Wa2RenderBackend(
    private val context: Context,
    private val engine: Wa2Engine,
) : RenderBackend {

    private val cache = AssetImageCache(engine.assets)
    private val glyphs = GlyphAtlasText(engine.assets, engine.decoder)
    override val text: TextPainter = AtlasTextPainter(glyphs)

    override suspend fun preload() {
        glyphs.preload(arrayOf(TextLang.CN, TextLang.JP))
    }

    @Composable
    override fun rememberStageHandle(): StageHandle {
        val ctrl = rememberStageController()
        // Keyed on the controller, so the same Handle survives recomposition and is rebuilt only
        // when the controller instance changes.
        return remember(ctrl) { Handle(ctrl) }
    }

    /**
     * The cast means the handle must come from this backend's rememberStageHandle; any other
     * StageHandle throws ClassCastException.
     */
    @Composable
    override fun Stage(stage: StageState, handle: StageHandle, modifier: Modifier) =
        StageCanvas(stage, cache, modifier, (handle as Handle).controller)

    /**
     * Each call builds a fresh AudioEngine, so no audio state is shared between sinks.
     */
    override fun createAudio(): AudioSink = EngineAudio(AudioEngine(context, engine.assets))

    @Composable
    override fun Movie(file: String, onFinished: () -> Unit, modifier: Modifier) =
        MoviePlayer(file, engine.assets, onFinished, modifier)

    override fun trimMemory() = cache.trim()
    override fun release() = cache.close()

    private class Handle(val controller: StageController) : StageHandle {
        override fun captureThumbnail(): Bitmap? = controller.captureThumbnail()
    }
}
