package com.syvotia.android.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.absolutePadding
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.mandatorySystemGestures
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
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

/**
 * 화면 전역 인셋/방향 정보 전달용 CompositionLocal.
 *
 *  - [LocalScreenInsets]   시스템 차단 영역 데이터
 *  - [LocalIsPortrait]     화면 방향 (세로 여부)
 *  - [LocalCompact]        좁은 화면 여부
 */
val LocalScreenInsets = compositionLocalOf { ScreenInsets() }
/**
 * Without a provider these read false, so screenSafePadding takes the landscape path and applies
 * only the IME inset.
 */
val LocalIsPortrait = compositionLocalOf { false }
val LocalCompact = compositionLocalOf { false }

/**
 * 현재 윈도우의 display cutout / 제스처 영역을 dp 로 환산해 반환.
 */
@Composable
fun rememberScreenInsets(): ScreenInsets {
    val density = LocalDensity.current
    val layoutDir = LocalLayoutDirection.current
    val cutout = WindowInsets.displayCutout
    val gestures = WindowInsets.mandatorySystemGestures
    // Pixel insets are converted to dp and then floored, so a device with no top cutout still gets
    // 8 dp at the top.
    return ScreenInsets.of(
        cutoutTopDp = with(density) { cutout.getTop(density).toDp() }.value,
        gestureBottomDp = with(density) { gestures.getBottom(density).toDp() }.value,
        cutoutLeftDp = with(density) { cutout.getLeft(density, layoutDir).toDp() }.value,
        cutoutRightDp = with(density) { cutout.getRight(density, layoutDir).toDp() }.value,
    )
}

/**
 * 화면 가장자리 컨텐츠용 safe-area modifier.
 *
 *  - 세로: cutout 기반 좌/상/우 패딩 + IME 와 하단 제스처 인셋 중 큰 쪽을 하단에 적용.
 *  - 가로: IME 인셋만 적용.
 */
fun Modifier.screenSafePadding(): Modifier = composed {
    val insets = LocalScreenInsets.current
    val isPortrait = LocalIsPortrait.current
    if (isPortrait) {
        // union takes the larger value on each side, so an open keyboard replaces the bottom
        // gesture inset instead of adding to it.
        this
            .absolutePadding(
                left = insets.left,
                top = insets.top,
                right = insets.right,
            )
            .windowInsetsPadding(
                WindowInsets.ime.union(WindowInsets(bottom = insets.bottom)),
            )
    } else {
        // Landscape applies no cutout or gesture padding.
        this.windowInsetsPadding(WindowInsets.ime)
    }
}
