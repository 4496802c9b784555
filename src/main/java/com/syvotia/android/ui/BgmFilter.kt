/*
 * Pairs each BGM filter choice with a display label and an optional BgmPage.
 */
package com.syvotia.android.ui

import com.syvotia.core.gallery.BgmPage

enum class BgmFilter(val label: String, val page: BgmPage?) {
    /**
     * ALL is the only entry whose page is null.
     */
    ALL("全部 All (63)", null),
    PAGE_1("Page 1 · IC (31)", BgmPage.PAGE_1),
    PAGE_2("Page 2 · CC/Coda (32)", BgmPage.PAGE_2),
}
