package com.syvotia.core.gallery

/** Coarse buckets used for the tabs at the top of the CG browser. */
enum class CgCategory(val labelCn: String, val labelEn: String) {
    IC("IC 序章", "Introductory Chapter"),
    CC("CC 终章·Coda", "Closing Chapter / Coda"),
    OTHER("其他", "Other");

    companion object {
        /**
         * Only the first digit decides: '1' is IC, '2' or '3' is CC, and an empty stem is OTHER.
         */
        fun fromStem(stemDigits: String): CgCategory = when (stemDigits.firstOrNull()) {
            '1' -> IC
            '2', '3' -> CC
            else -> OTHER
        }
    }
}
