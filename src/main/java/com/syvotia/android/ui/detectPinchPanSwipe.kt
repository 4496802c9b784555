/*
 * Runs one gesture per press, from the first down until every pointer is lifted, and writes zoom
 * and pan straight into the shared scale and offset states. Each frame goes to one of three
 * branches: pinch, pan while zoomed, or swipe accumulation. Pixel distance from every branch adds
 * to the same travel total. Only after release does it decide whether the gesture was a swipe and
 * call stepNext or stepPrev.
 */
package com.syvotia.android.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.unit.IntSize
import com.syvotia.core.gallery.CgGroup
import kotlin.math.abs

/**
 * CG viewer 的指针事件 coroutine。
 *
 * 处理两类手势：
 * - 2 指 pinch 或已放大 (scale > 1.05) 拖拽：缩放 + 平移，并 consume 发生位移的 change
 * - 1 指未放大：累积 dx，抬手时判定横滑切下一张 / 上一张
 */
internal suspend fun AwaitPointerEventScope.detectPinchPanSwipe(
    variantUnlocked: Boolean,
    touchSlop: Float,
    swipeThreshold: Float,
    scale: MutableFloatState,
    offset: MutableState<Offset>,
    containerSize: MutableState<IntSize>,
    safeVarIdx: Int,
    currentGroup: CgGroup,
    groups: List<CgGroup>,
    variationIndex: MutableIntState,
    groupIndex: MutableIntState,
) {
    // A down that another handler has already consumed still starts tracking here.
    awaitFirstDown(requireUnconsumed = false)
    var dragX = 0f
    var dragY = 0f
    var travel = 0f
    var isPinching = false
    do {
        // A consumed event skips the branches, but `continue` in a do-while still checks the
        // pressed condition, so releasing a finger still ends the loop.
        val event = awaitPointerEvent()
        // 已被其他手势消费过的事件，本层不要再处理
        if (event.changes.any { it.isConsumed }) continue
        val zoom = event.calculateZoom()
        val pan = event.calculatePan()
        when {
            // 解锁 + 双指 或 正在缩放：按缩放 / 平移走，并 consume
            variantUnlocked && (event.changes.size >= 2 || zoom != 1f) -> {
                // Once set, this flag blocks the swipe check at release, even if the scale returns
                // to 1.
                isPinching = true
                // Scale is kept between 1 and 4; for example, 3.5 × 1.2 = 4.2 is clamped to 4.
                val newScale = (scale.floatValue * zoom).coerceIn(1f, 4f)
                scale.floatValue = newScale
                // At scale 1.01 or below the offset snaps to zero, so the image sits centred
                // again.
                offset.value = if (newScale > 1.01f) {
                    clampPanOffset(offset.value + pan, newScale, containerSize.value.width.toFloat(), containerSize.value.height.toFloat())
                } else Offset.Zero
                event.changes.forEach { c -> if (c.positionChanged()) c.consume() }
            }
            // 解锁 + 已放大：单指拖拽平移
            variantUnlocked && scale.floatValue > 1.05f -> {
                travel += pan.getDistance()
                if (travel > touchSlop) {
                    offset.value = clampPanOffset(offset.value + pan, scale.floatValue, containerSize.value.width.toFloat(), containerSize.value.height.toFloat())
                    event.changes.forEach { c -> if (c.positionChanged()) c.consume() }
                }
            }
            // 未放大：作为横滑手势累积
            else -> {
                dragX += pan.x
                dragY += pan.y
                travel += pan.getDistance()
                if (travel > touchSlop) {
                    // 累积超过 touchSlop 后 consume
                    event.changes.forEach { c -> if (c.positionChanged()) c.consume() }
                }
            }
        }
    } while (event.changes.any { it.pressed })
    // 未缩放且横向位移足够、明显大于纵向位移 → 切换变体 / 章节。
    if (!isPinching && scale.floatValue <= 1.05f && abs(dragX) >= swipeThreshold && abs(dragX) > abs(dragY) * 1.2f) {
        // Leftward drag (negative dragX) calls stepNext. For example, with dragX = -150, dragY =
        // 100 and a threshold of 100, the drag passes both tests because 150 > 120.
        if (dragX < 0) stepNext(safeVarIdx, currentGroup, groups, scale, offset, groupIndex, variationIndex)
        else stepPrev(safeVarIdx, groups, scale, offset, groupIndex, variationIndex)
    }
}
