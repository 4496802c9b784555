package com.syvotia.core.ai

/** 口语自然度 改写. */
data class RawSpokenEvolution(
    val kind: String,
    val derivation: String,
    val formality: Float?,
)
