package com.syvotia.core.ai

/** Counts of what the corpus extractor touched. */
data class CorpusAudit(
    val scenes: Int,
    val tokens: Int,
    val messageCalls: Int,
    val nonLiteralMessageCalls: Int,
    val messageTokens: Int,
    val speakerOnlyTokens: Int,
    /** Tokens that are choice options. */
    val choiceTokens: Int,
    val otherTextTokens: Int,
    /** Japanese tokens not referenced by the extracted paths, with their counts. */
    val unreferencedJapaneseTokens: List<Pair<String, Int>>,
    val otherJapaneseTokens: List<String> = emptyList(),
)
