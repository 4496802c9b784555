/*
 * Holds one text chunk with its reading, textbook form, role, meaning and RawVocab list;
 * spokenEvolution and nuance may be null.
 */
package com.syvotia.core.ai

data class RawChunk(
    val surface: String,
    val reading: String,
    val textbookForm: String,
    val spokenEvolution: RawSpokenEvolution?,
    val role: String,
    val meaning: String,
    val nuance: String?,
    val vocab: List<RawVocab>,
)
