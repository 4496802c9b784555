/*
 * Defines the items ScenarioTextParser emits: text runs, ruby pairs, line and page breaks, and
 * waits. Run and Ruby override equality so their IntArray fields compare by content, not identity.
 */
package com.syvotia.core.text

/** 单条富文本元素。剧情正文由序列组成。 */
sealed class TextItem {
    /** 一段连续文本，使用同一字号 + 同一风格。*/
    data class Run(val codes: IntArray, val size: Int = 0, val style: Char = ' ') : TextItem() {
        override fun equals(other: Any?): Boolean =
            other is Run && codes.contentEquals(other.codes) && size == other.size && style == other.style
        /**
         * Style is left out of the hash; equal runs still share codes and size, so hashes agree.
         */
        override fun hashCode(): Int = codes.contentHashCode() * 31 + size
    }

    /** 注音文本。base 是汉字，reading 是假名。size 同 Run。*/
    data class Ruby(val base: IntArray, val reading: IntArray, val size: Int = 0) : TextItem() {
        /**
         * Size is ignored, so rubies differing only in size are equal.
         */
        override fun equals(other: Any?): Boolean =
            other is Ruby && base.contentEquals(other.base) && reading.contentEquals(other.reading)
        override fun hashCode(): Int = base.contentHashCode() * 31 + reading.contentHashCode()
    }

    /** 换行 [\n]。*/
    data object NewLine : TextItem()

    /** 分页 [\k]。*/
    data object PageBreak : TextItem()

    /** 等待（控制码 `<W30>` / `<w30>`；小写时 lower 为 true）。*/
    data class Wait(val value: Int, val lower: Boolean) : TextItem()
}
