package com.syvotia.core.update

/**
 * Prepared Agent feedback mail载荷。
 */
data class AgentFeedbackMail(
    val toEmail: String,
    val subject: String,
    val body: String,
    val mailtoUri: String,
    val attachmentName: String? = null
)
