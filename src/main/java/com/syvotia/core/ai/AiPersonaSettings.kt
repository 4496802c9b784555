/*
 * Holds serializable AI persona records, each an id, a display name and a soul description, plus
 * fixed presets and a lookup. resolve returns one of two fixed presets by id; null or any other id
 * builds a custom persona from trimmed name and soul, with defaults used when either is blank.
 */
package com.syvotia.core.ai

import kotlinx.serialization.Serializable

@Serializable
data class AiPersonaSettings(
    val id: String,
    val name: String,
    val soul: String,
) {
    /** 显示用短名：去掉从全角或半角括号开始的补充说明。 */
    val shortName: String
        get() = name.substringBefore('（').substringBefore('(')

    companion object {
        const val ID_CUSTOM = "custom"
        const val DEFAULT_CUSTOM_NAME = "小鳥"
        const val DEFAULT_CUSTOM_SOUL =
            "温柔耐心的日语家教。语气亲切、鼓励学习者，常用「〜ですね」「一緒に見てみましょう」这类表达。解释先给结论再给例句，简洁。"

        val KAZUSA = AiPersonaSettings(
            id = "kazusa",
            name = "冬马和纱",
            soul = "冬马和纱。口吻直率、略带傲娇、话少，偶尔用钢琴/音乐作比喻，会说「…別に」「ちゃんと聞いてる？」。讲解虽冷淡但一针见血、准确。",
        )
        val SETSUNA = AiPersonaSettings(
            id = "setsuna",
            name = "小木曾雪菜",
            soul = "小木曾雪菜。开朗体贴、爱笑，会鼓励人、偶尔提到唱歌和社团；用词温和，像学姐在旁边陪着学习。",
        )
        val CUSTOM = AiPersonaSettings(
            id = ID_CUSTOM,
            name = DEFAULT_CUSTOM_NAME,
            soul = DEFAULT_CUSTOM_SOUL,
        )
        /** 与 [CUSTOM] 为同一实例（自定义槽）。 */
        val KOTORI: AiPersonaSettings = CUSTOM

        val PRESETS: List<AiPersonaSettings> = listOf(KAZUSA, SETSUNA, KOTORI)

        // Blank or whitespace-only input falls back to the defaults, e.g. custom("  ", "x") gives
        // name DEFAULT_CUSTOM_NAME and soul "x".
        fun custom(name: String, soul: String): AiPersonaSettings =
            AiPersonaSettings(
                id = ID_CUSTOM,
                name = name.trim().ifEmpty { DEFAULT_CUSTOM_NAME },
                soul = soul.trim().ifEmpty { DEFAULT_CUSTOM_SOUL },
            )

        // Only the kazusa and setsuna ids are matched, so "custom" and unknown ids both reach
        // custom(...).
        fun resolve(
            id: String?,
            customName: String = "",
            customSoul: String = "",
        ): AiPersonaSettings = when (id) {
            KAZUSA.id -> KAZUSA
            SETSUNA.id -> SETSUNA
            else -> custom(customName, customSoul)
        }

        // With empty custom fields, any id other than the two fixed presets yields a value equal
        // to CUSTOM.
        fun byId(id: String?): AiPersonaSettings = resolve(id)

        /** 所有人设共用的准确性要求。 */
        const val ACCURACY_CLAUSE =
            "无论何种人设，日语语法与词汇解释必须准确；用简体中文回答；日文原文逐字引用。"
    }
}
