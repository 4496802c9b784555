package com.syvotia.core.ai

import kotlinx.serialization.Serializable

/**
 * 完整句子解释。
 *
 * 字段大多可选。
 *
 * - **[ruby]** 注音 token 列表。
 * - **[chunks]** 以意群为单位的语义切分。
 * - **[literalTranslation]** 紧贴日文语序的直译。
 * - **[officialCnTranslation]** / **[officialTranslationNote]** 官方简中译文及其注释；没有时为 null。
 * - **[register]** / **[tone]** / **[speakerJp]** / **[speakerCn]** 语体、语气及说话人（日/中）；没有时为 null。
 * - **[fromCache]** 本次解释取自缓存时为 true。
 * - **[usage]** 本次生成消耗的 token 用量；没有时为 null。
 */
@Serializable
data class SentenceExplanation(
    val id: String,
    val sentence: String,
    val ruby: List<RubyToken>,
    val translation: String,
    val literalTranslation: String? = null,
    val officialCnTranslation: String? = null,
    val officialTranslationNote: String? = null,
    val chunks: List<SemanticChunk> = emptyList(),
    val vocab: List<VocabEntry> = emptyList(),
    val grammar: List<GrammarPoint> = emptyList(),
    val register: RegisterTag? = null,
    val tone: String? = null,
    val speakerJp: String? = null,
    val speakerCn: String? = null,
    val model: String,
    val promptVersion: String,
    val createdAt: Long,
    val fromCache: Boolean = false,
    val usage: TokenUsage? = null,
)
