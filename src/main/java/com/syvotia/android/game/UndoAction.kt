package com.syvotia.android.game

/**
 * スナックバーで取り消せる操作。
 */
class UndoAction(
    val message: String,
    /** 操作を一意に指す目印。 */
    val token: Long,
    /** 取り消し本体。 */
    val perform: suspend () -> Unit,
)
