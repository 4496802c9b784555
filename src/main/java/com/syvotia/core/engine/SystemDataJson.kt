package com.syvotia.core.engine

import kotlinx.serialization.Serializable

// =========================================================
// 系统数据根结构：gflags / read / cgFlags / bgmFlags 四段，均有空默认值
// =========================================================
@Serializable
data class SystemDataJson(
    /** 全局标记 */
    val gflags: List<Int> = emptyList(),
    /** 已读记录 */
    val read: Map<String, String> = emptyMap(),
    /** 已解锁 CG id */
    val cgFlags: List<String> = emptyList(),
    /** 已解锁 BGM 编号 */
    val bgmFlags: List<Int> = emptyList()
)
