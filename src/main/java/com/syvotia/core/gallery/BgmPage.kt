package com.syvotia.core.gallery

/**
 * Two-page split of the music room.
 */
enum class BgmPage(val pageIndex: Int, val label: String) {
    /**
     * pageIndex is zero-based, so PAGE_1 is 0 and PAGE_2 is 1.
     */
    PAGE_1(0, "Page 1 · IC"),
    PAGE_2(1, "Page 2 · CC / Coda"),
}
