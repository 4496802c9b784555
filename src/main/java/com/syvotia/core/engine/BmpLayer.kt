package com.syvotia.core.engine

import kotlinx.serialization.Serializable

/**
 * BMP画像レイヤ指定。
 */
@Serializable
data class BmpLayer(
    val slot: Int,
    val image: String,
    val dir: String = "grp",
    val layer: Int = 0,
    val visible: Boolean = true,
    val alpha: Int = 255,
    val x: Int = 0,
    val y: Int = 0,
    val zoom: Float = 1.0f,
    val params: Map<Int, Int> = emptyMap()
)
