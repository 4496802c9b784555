package com.syvotia.android.render

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.syvotia.core.engine.StageState

/** Remember a controller for [StageCanvas]; survives recompositions. */
@Composable
fun rememberStageController(): StageController = remember { StageController() }

/**
 * The canvas composable: hosts a [StageView] that draws [stage] using [cache],
 * and binds it to [controller].
 */
@Composable
fun StageCanvas(
    stage: StageState,
    cache: AssetImageCache,
    modifier: Modifier = Modifier,
    controller: StageController = rememberStageController(),
) {
    // The factory runs once per view. Update runs on every recomposition, pushing the new stage
    // and rebinding the controller to whichever view is current.
    AndroidView(
        factory = { ctx ->
            StageView(ctx).also { view ->
                view.cache = cache
                // Binding here lets the controller reach the view as soon as it exists.
                controller.view = view
            }
        },
        modifier = modifier,
        update = { view ->
            if (view.cache !== cache) view.cache = cache
            controller.view = view
            view.setStage(stage)
        },
        onReset = null,
        onRelease = { view ->
            // Only drop the controller link if it still points at this view,
            // since the controller may already be bound to another instance.
            if (controller.view === view) controller.view = null
            view.release()
        },
    )
}
