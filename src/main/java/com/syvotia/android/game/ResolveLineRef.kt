/*
 * Lets code that takes a plain function type turn each LineRef into a DialogueLine through one
 * session.
 */
package com.syvotia.android.game

import com.syvotia.core.engine.DialogueLine
import com.syvotia.core.engine.LineRef

/** Function form of [GameSession.resolve]. */
internal class ResolveLineRef(private val session: GameSession) : (LineRef) -> DialogueLine {
    override fun invoke(ref: LineRef): DialogueLine = session.resolve(ref)
}
