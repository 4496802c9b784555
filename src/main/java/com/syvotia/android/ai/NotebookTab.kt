/*
 * Enumerates the four notebook tabs, each carrying its bilingual display label.
 */
package com.syvotia.android.ai

/** 四个页签。 */
enum class NotebookTab(val label: String) {
    VOCAB("生词 Vocab"),
    GRAMMAR("语法 Grammar"),
    SENTENCES("句子 Sentences"),
    QA("追问 Q&A"),
}
