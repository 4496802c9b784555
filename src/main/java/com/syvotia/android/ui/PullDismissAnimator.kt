package com.syvotia.android.ui

import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

/**
 * 下拉关闭面板的动画驱动。
 *
 * 参数：
 * - [from]/[to]：动画起止像素值。
 * - [initialVelocity]：手指松手时的拖拽速度（px/s）。
 * - [dismiss]：true 表示离场，false 表示回弹。
 * - [onFrame]：每帧回调，feed 插值后的偏移量。
 */
fun interface PullDismissAnimator {
    /**
     * This has one abstract method, so it can be implemented by a lambda.
     */
    suspend fun run(
        from: Float,
        to: Float,
        initialVelocity: Float,
        dismiss: Boolean,
        onFrame: (Float) -> Unit,
    )
}

/**
 * Dismissal slides out on a short tween; the snap back is a spring that starts from the release
 * velocity. Both run on the composition's frame clock.
 */
internal val DefaultPullDismissAnimator = PullDismissAnimator { from, to, initialVelocity, dismiss, onFrame ->
    animate(
        initialValue = from,
        targetValue = to,
        initialVelocity = initialVelocity,
        animationSpec = if (dismiss) tween(durationMillis = 200, easing = FastOutLinearInEasing) else spring(),
    ) { value, _ -> onFrame(value) }
}
