package com.syvotia.core.ai

import kotlinx.serialization.Serializable

/**
 * One semantic chunk of an analysed text, located by [span] and [alignment].
 *
 * [spokenEvolution] is the pivot field: null ⇒ the chunk IS what its surface
 * says. Non-null ⇒ a reassembly, with [textbookForm] as the parsing base and
 * [spokenEvolution] describing what was actually said.
 *
 * [vocabIds] lists the ids of the vocabulary entries this chunk refers to.
 */
@Serializable
data class SemanticChunk(
    val id: String,
    val span: CharSpan,
    val alignment: SpanAlignment,
    val surface: String,
    val reading: String,
    val ruby: List<RubyToken>,
    val textbookForm: String,
    val spokenEvolution: SpokenEvolution? = null,
    val role: String,
    val meaning: String,
    val nuance: String? = null,
    val vocabIds: List<String> = emptyList(),
) {
    /** True when this chunk carries a [spokenEvolution]. */
    val isEvolved: Boolean get() = spokenEvolution != null
}
