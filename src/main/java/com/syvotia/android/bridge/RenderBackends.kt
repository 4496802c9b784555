package com.syvotia.android.bridge

import android.content.Context
import com.syvotia.core.engine.Wa2Engine

/** Selects the render backend: the stub when [useStub] is set, otherwise [Wa2RenderBackend]. */
object RenderBackends {
    /** Forces the stub backend. */
    var useStub: Boolean = false

    fun create(
        context: Context,
        engine: Wa2Engine,
    ): RenderBackend =
        if (useStub) {
            StubRenderBackend(engine.decoder)
        } else {
            Wa2RenderBackend(context.applicationContext, engine)
        }
}
