package com.syvotia.android.ui

/**
 * 下拉关闭面板的动画驱动。
 *
 * 参数：
 * - [from]/[to]：动画起止像素值。
 * - [initialVelocity]：手指松手时的拖拽速度（px/s）。
 * - [dismiss]：true 表示离场，false 表示回弹。
 * - [onFrame]：每帧回调，feed 插值后的偏移量。
 */
internal fun interface PullDismissAnimator {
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
