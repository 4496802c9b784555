/*
 * Gallery CG filters pairing a display label with a category, where null means no category
 * restriction.
 */
package com.syvotia.android.ui

import com.syvotia.core.gallery.CgCategory

enum class CgFilter(val label: String, val category: CgCategory?) {
    ALL("全部 All", null),
    IC("IC 序章", CgCategory.IC),
    CC("CC 终章·Coda", CgCategory.CC),
}
