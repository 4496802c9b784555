package com.syvotia.android.ui

import com.syvotia.core.gallery.ReplayCategory

/** 回放列表的过滤项（全部 / IC 序章 / CC 终章 / Coda）。 */
enum class ReplayFilter(val label: String, val category: ReplayCategory?) {
    /** 无过滤：全量条目 */
    ALL("全部 All (24)", null),
    /**
     * The counts in the labels are fixed text and are never computed from the data.
     */
    IC("IC 序章 (1)", ReplayCategory.IC),
    CC("CC 终章 (13)", ReplayCategory.CC),
    CODA("Coda (10)", ReplayCategory.CODA)
}
