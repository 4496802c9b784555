/*
 * Serializable state of one on-stage sprite, with its screen centre X derived from its position
 * index.
 */
package com.syvotia.core.engine

import kotlinx.serialization.Serializable

/** 立ち絵スプライトの状態 */
@Serializable
data class SpriteState(
    val charId: Int,
    val prefix: String,
    val number: Int,
    val position: Int,          // 0..10
    val image: String,          // アセット名
    val order: Int,             // 表示順
    val scale: Int = 256,
    val bright: Int = 128,
) {
    /**
     * Position 2 gives 640 + 288 = 928, and an index outside POSITION_X gives 640.
     */
    val centerX: Int
        get() = 640 + (Stage.POSITION_X.getOrElse(position) { 0 })
}
