package com.syvotia.android.ui

/**
 * 配置项的分类。
 *
 * 每个 category 对应一个 label，label 形如 "中文 English"。
 */
enum class ConfigCategory(val label: String) {
    /**
     * Declaration order defines ordinal and values() order. Reordering changes both.
     */
    ALL("全部 All"),
    TEXT_DISPLAY("文字与显示 Text & Display"),
    AUDIO("音频 Audio"),
    AI("✨ AI 学习"),
    UPDATE("版本与反馈 Update"),
}
