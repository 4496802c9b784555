package com.syvotia.core.ai

import kotlinx.serialization.Serializable

/**
 * One turn of a follow-up chat.
 *
 * @property role one of [ROLE_USER] or [ROLE_MODEL].
 * @property text the message body.
 * @property createdAt creation time of the turn.
 * @property usage token accounting for the turn, if any.
 */
@Serializable
data class FollowUpMessage(
    val id: String,
    val role: String,
    val text: String,
    val createdAt: Long,
    val usage: TokenUsage? = null,
) {
    /**
     * The two allowed role values; role is a plain String, so this class never checks it against
     * them.
     */
    companion object {
        const val ROLE_USER = "user"
        const val ROLE_MODEL = "model"
    }
}
