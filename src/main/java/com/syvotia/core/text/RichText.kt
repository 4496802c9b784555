package com.syvotia.core.text

/** A bilingual rich-text block: an ordered, lossless token stream. */
data class RichText(val items: List<TextItem>) {
    val isEmpty: Boolean get() = items.isEmpty()

    /**
     * All BASE glyph codes in stream order (reading NOT included): run codes verbatim,
     * ruby's base codes, control tokens skipped.
     */
    fun baseCodes(): IntArray {
        val out = ArrayList<Int>()
        for (item in items) when (item) {
            is TextItem.Run -> for (c in item.codes) out.add(c)
            is TextItem.Ruby -> for (c in item.base) out.add(c)
            else -> {}
        }
        return out.toIntArray()
    }

    companion object {
        val EMPTY = RichText(emptyList())
    }
}
