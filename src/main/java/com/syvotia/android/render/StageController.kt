package com.syvotia.android.render

import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.RectF

/**
 * A handle a parent composable uses to drive a [StageCanvas] imperatively
 * (capture a frame, read its geometry, settle the transition). The canvas
 * binds itself in its factory/update and unbinds on release. All methods
 * are safe when no view is bound (return null / false).
 */
class StageController {
    /**
     * Internal, so only the canvas in this module binds or unbinds it. While it is null, every
     * call returns null or false, or does nothing.
     */
    internal var view: StageView? = null

    /** Grab the current stage frame. */
    fun captureThumbnail(width: Int = StageView.THUMB_WIDTH, height: Int = StageView.THUMB_HEIGHT): Bitmap? =
        view?.captureThumbnail(width, height)

    /** Screen coordinates → stage coordinates. */
    fun screenToStage(x: Float, y: Float): PointF? = view?.screenToStage(x, y)

    /** Stage coordinates → screen coordinates. */
    fun stageToScreen(x: Float, y: Float): PointF? = view?.stageToScreen(x, y)

    /** Stage bounds on screen as reported by the bound view. */
    val stageBounds: RectF? get() = view?.getStageBoundsOnScreen()

    /** Whether a transition is in flight. */
    fun isTransitioning(): Boolean = view?.isTransitioning() == true

    /** Settle an in-flight transition now. */
    fun finishTransition() {
        // This does nothing when no view is bound.
        view?.finishTransition()
    }
}
