package com.syvotia.core.ai

/** 单句解说请求。 */
data class ExplainRequest(

    /** 待解说的句子原文（日文）。 */
    val sentence: String,

    /** 前文原文（日文，供语境参考）。 */
    val contextBefore: List<String> = emptyList(),

    /** 当前说话人（日文）；null = 旁白。 */
    val speakerJp: String? = null,

    /** 当前说话人中文称呼。 */
    val speakerCn: String? = null,

    /** 官方中文译本。 */
    val officialCnTranslation: String? = null,

    /** 场景线索。 */
    val sceneHint: String? = null,

    /** 焦点字索引。 */
    val focusCharIndex: Int? = null,

    /** 本句注音。 */
    val scriptRuby: List<ScriptRuby> = emptyList(),

    /** 人设。 */
    val persona: AiPersonaSettings = AiPersonaSettings.KOTORI,

    /** 强制重新生成（跳过本句缓存）。 */
    val force: Boolean = false,
)
