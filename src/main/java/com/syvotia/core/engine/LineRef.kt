package com.syvotia.core.engine

import kotlinx.serialization.Serializable

/** 台词 ID：场景、脚本 token 位置与行序号。 */
@Serializable
data class LineRef(
    val scene: String,      // 场景文件名，如 "bnch01"
    /** 原始脚本 token 位置。 */
    val token: Int,
    /** 在本场景剧本文本中的行序号。 */
    val lineNo: Int,
    val speakerToken: Int = -1,
    val voice: VoiceRef? = null,
)
