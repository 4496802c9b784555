package com.syvotia.android.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import kotlin.math.min

/**
 * 下拉关闭面板的收起判定及入场/scrim 计算，纯数学、自包含。
 *
 * 距离阈值取 `min(120dp, 0.22 * 面板高度)`：短面板按比例、长面板卡在 120dp 固定值。
 */
internal object PullDismissLogic {
    /** 下拉超过面板高度这个比例就关。 */
    internal const val DISTANCE_FRAC: Float = 0.22f

    /** 下拉距离关闭阈值硬顶（dp）。 */
    internal const val MAX_DISTANCE_DP: Float = 120f

    /** 手指松手时下滑速度（正值 = 向关闭方向）超过这个值就当"快速甩下去"。 */
    internal const val VELOCITY_DP_S: Float = 1000f

    /**
     * 速度触发收起时的最小拖动距离（dp）。
     *
     * 速度触发要求 `offsetPx >= 24dp`，避免小幅拖动伴随高速度被当成 dismiss。
     */
    internal const val MIN_TRAVEL_FOR_VELOCITY_DP: Float = 24f

    internal const val IME_HIDE_PULL_DP: Float = 24f

    /**
     * 进入动画时长（ms），曲线用 standard easing `(0.05, 0.7, 0.1, 1)`。
     */
    internal const val ENTER_DURATION_MS = 260

    /** 进入动画曲线（standard easing）。 */
    val EnterEasing: Easing = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1f)

    /**
     * 进入动画 t（ms，从 0 起）时刻的进度 progress（0 = 未进入 → 1 = 完全到位）。
     * t 超过 [ENTER_DURATION_MS] 时固定为 1。
     */
    fun enterProgressAt(elapsedMs: Long): Float =
        (elapsedMs.toFloat() / ENTER_DURATION_MS).coerceIn(0f, 1f).let { t ->
            if (t >= 1f) 1f else EnterEasing.transform(t)
        }

    /**
     * 入场偏移（px）= `(1 - progress) * 高度`，progress 夹在 [0, 1]，高度不小于 0。
     */
    fun entranceOffsetPx(enterProgress: Float, heightPx: Float): Float =
        (1f - enterProgress.coerceIn(0f, 1f)) * heightPx.coerceAtLeast(0f)

    /**
     * 将入场偏移与下拉累计拖量（负值按 0 计）合成最终 sheet Y 偏移。
     */
    fun sheetTranslationPx(
        enterProgress: Float,
        heightPx: Float,
        pullOffsetPx: Float,
    ): Float = entranceOffsetPx(enterProgress, heightPx) + pullOffsetPx.coerceAtLeast(0f)

    /**
     * scrim 透明度：
     * - `heightPx <= 0` 时退回 [enterProgress]（夹在 [0, 1]）。
     * - 否则按 [sheetTranslationPx] 算出的 sheet 偏移走 [scrimAlpha]。
     */
    fun overlayScrimAlpha(enterProgress: Float, heightPx: Float, pullOffsetPx: Float): Float {
        // With no usable height, the offset cannot become a fraction, so the entrance progress is
        // used directly.
        if (heightPx <= 0f) return enterProgress.coerceIn(0f, 1f)
        // Example: height 1000, progress 1, pull 300 gives translation 300 and alpha 0.7.
        return scrimAlpha(sheetTranslationPx(enterProgress, heightPx, pullOffsetPx), heightPx)
    }

    /**
     * 入场动画是否仍在进行：未在关闭且入场进度尚未到 1。
     */
    fun entranceRuns(
        dismissing: Boolean,
        enterProgress: Float,
    ): Boolean = !dismissing && enterProgress < 1f

    /**
     * 首帧前初始 enterProgress：slideIn=true → 0f（从头播放入场），否则 1f（直接完全到位）。
     */
    fun initialEnterProgress(slideIn: Boolean): Float = if (slideIn) 0f else 1f

    /**
     * pre-scroll：仅在用户输入且面板已被下拉（`offsetPx > 0`）时消费。
     * 上拖（`availableY < 0`）最多消费到 `-offsetPx`，其余情况原样返回 [availableY]；
     * 否则不消费。
     */
    fun preScroll(
        offsetPx: Float,
        availableY: Float,
        userInput: Boolean,
    ): Float {
        // The sheet takes scroll only while it is already pulled down. Otherwise the content
        // scrolls normally.
        if (!userInput || offsetPx <= 0f) return 0f
        // Example: offset 30, available -50 consumes -30, returning the sheet exactly to 0 and
        // leaving the rest to the content. Downward drags are consumed entirely.
        return if (availableY < 0f) maxOf(availableY, -offsetPx) else availableY
    }

    /** post-scroll：只在用户输入且下拉（`availableY > 0`）时消费剩余量。 */
    fun postScroll(
        availableY: Float,
        userInput: Boolean,
    ): Float = if (!userInput || availableY <= 0f) 0f else availableY

    /**
     * @param offsetPx 当前累积像素偏移
     * @param sheetHeightPx sheet 高度，用于 `0.22` 相对比例
     * @param density 屏幕 density（dp → px 倍率）
     * @param velocityPxS 手指松手时的竖向速度，正值 = 向关闭方向
     */
    fun shouldDismiss(
        offsetPx: Float,
        velocityPxS: Float,
        sheetHeightPx: Float,
        density: Float,
    ): Boolean {
        // A zero or negative offset never dismisses, whatever the velocity.
        if (offsetPx <= 0f) return false
        val distanceThresholdPx = distanceThresholdPx(sheetHeightPx, density)
        val minTravelPx = MIN_TRAVEL_FOR_VELOCITY_DP * density
        // Example: density 2.5 gives a velocity path of at least 60px travel and 2500 px/s.
        return offsetPx >= distanceThresholdPx ||
            (offsetPx >= minTravelPx && velocityPxS >= VELOCITY_DP_S * density)
    }

    /**
     * 返回距离阈值本身（px）：`min(MAX_DISTANCE_DP * density, DISTANCE_FRAC * sheetHeightPx)`，
     * sheet 高度未知（<= 0）时只取前者。
     */
    fun distanceThresholdPx(
        sheetHeightPx: Float,
        density: Float,
    ): Float {
        val maxPx = MAX_DISTANCE_DP * density
        if (sheetHeightPx <= 0f) return maxPx
        // Example: at density 3, maxPx is 360. A 1000px sheet gives 220, and a 3000px sheet gives
        // 360.
        return min(maxPx, sheetHeightPx * DISTANCE_FRAC)
    }

    /**
     * scrim 的透明度：offset=0 时为 1，越拖越透明，`offset >= sheetHeightPx` 时为 0。
     * sheet 高度未知（<= 0）时为 1。
     */
    fun scrimAlpha(offsetPx: Float, sheetHeightPx: Float): Float {
        if (sheetHeightPx <= 0f) return 1f
        // Example: offset 250 on height 1000 gives 0.75. Negative offsets are clamped to 1.
        return (1f - (offsetPx / sheetHeightPx)).coerceIn(0f, 1f)
    }
}
