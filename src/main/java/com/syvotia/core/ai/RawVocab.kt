package com.syvotia.core.ai

/** 词汇投影. */
data class RawVocab(
    val surface: String,
    val lemma: String,
    /** 词典形读音 (kana) — may be empty for kanji-less lemmas. */
    val lemmaReading: String,
    /**
     * Dictionary-form reading aligned to the lemma string; segments with
     * ruby = null take no furigana.
     */
    val lemmaRuby: List<RawRuby>,
    val partOfSpeech: String,
    val meaning: String,
    /** Conjugation vs the dictionary form, described in target lang; null = 基本形. */
    val conjugation: String?,
    val jlpt: String?,
    val pitchAccent: Float?,
    val notes: String?,
)
