package com.syvotia.core.ai

/**
 * One chunk in the AI pack; readingMode is one of the READING_* constants.
 */
data class PackChunk(
    val start: Int,
    val end: Int,
    val alignment: SpanAlignment,
    val unalignedSurface: String,
    val readingMode: Int,
    val reading: String,
    val textbookDiff: String,
    val spokenEvolution: SpokenEvolution? = null,
    val role: String,
    val meaning: String,
    val nuance: String? = null,
    val vocab: List<PackVocab> = emptyList(),
) {
    /**
     * The constructor does not check readingMode, so values outside these three constants are
     * accepted unchanged.
     */
    companion object {
        const val READING_EXPLICIT = 0
        const val READING_SURFACE = 1
        const val READING_HIRAGANA = 2
    }
}
