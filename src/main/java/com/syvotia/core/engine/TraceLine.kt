package com.syvotia.core.engine

// =========================================================
// 单步轨迹行：场景、行号、说话人与台词（日/中）及当时的语音、背景、CG、立绘、LUT
// =========================================================
data class TraceLine(
    val scene: String,
    val lineNo: Int,
    val speakerJp: String,
    val speakerCn: String,
    val jp: String,
    val cn: String,
    val voice: String?,
    val bg: String?,
    val cg: String?,
    val sprites: List<String>,
    val lut: String?
)
