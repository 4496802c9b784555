package com.syvotia.android.game

import androidx.compose.ui.geometry.Offset

/**
 * ステージキャンバスのジェスチャデリゲート。タップ判定などは呼び出し側が
 * 行い、ここには応答だけをまとめる。
 */
class StageGestureHandler(
    val onTap: (Offset) -> Unit,
    val onLongPressStart: () -> Unit,
    val onLongPressEnd: () -> Unit,
    val onSwipeUp: () -> Unit,
    val onTwoFingerTap: () -> Unit,
    // 指定位置でのドラッグを窓スクロールに使えるかの判定と、そのスクロール量の通知
    val canScrollWindow: (Offset) -> Boolean = { false },
    val onScrollWindow: (deltaPx: Float) -> Unit = {},
)
