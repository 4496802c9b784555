package com.syvotia.android.ui

import androidx.compose.animation.core.Animatable

/**
 * 오버레이 입장 애니메이션 진행도를 보관.
 *
 * [initialProgress] — 애니메이션 시작 진행도.
 */
class SheetEntrance(initialProgress: Float) {
    /**
     * Internal so module code can animate it; progress reads its current value.
     */
    internal val anim = Animatable(initialProgress)
    val progress: Float get() = anim.value
}
