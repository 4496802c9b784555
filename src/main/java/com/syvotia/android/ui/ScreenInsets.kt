package com.syvotia.android.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.max

/**
 * 시스템 차단 영역의 dp 환산값.
 *
 *  - [top]    display cutout (상단)
 *  - [bottom] mandatory system gestures (하단)
 *  - [left]   display cutout (좌측)
 *  - [right]  display cutout (우측)
 */
@Immutable
data class ScreenInsets(
    val top: Dp = 0.dp,
    val bottom: Dp = 0.dp,
    val left: Dp = 0.dp,
    val right: Dp = 0.dp,
) {
    /**
     * The constructor applies no floors; only of() clamps. Example: of(0f, 24f, -2f, 30f) gives
     * top 8, bottom 24, left 0 and right 30 dp.
     */
    companion object {
        // 상단/하단은 최소 여백을 보장하고, 좌/우는 음수만 0 으로 막는다.
        const val MIN_BOTTOM_DP: Float = 16f
        const val MIN_TOP_DP: Float = 8f

        /** dp 값들로부터 하한을 적용한 [ScreenInsets] 생성. */
        fun of(
            cutoutTopDp: Float,
            gestureBottomDp: Float,
            cutoutLeftDp: Float,
            cutoutRightDp: Float,
        ): ScreenInsets = ScreenInsets(
            top = max(cutoutTopDp, MIN_TOP_DP).dp,
            bottom = max(gestureBottomDp, MIN_BOTTOM_DP).dp,
            left = max(cutoutLeftDp, 0f).dp,
            right = max(cutoutRightDp, 0f).dp,
        )
    }
}
