package com.syvotia.core.update

/**
 * 反馈邮件一次发送的结构化 intent 参数。
 */
data class FeedbackSendIntentSpec(
    val action: String,
    val packageName: String,
    val className: String?,
    val mimeType: String,
    val recipients: List<String>,
    val subject: String,
    val text: String,
    /** 附件的 content URI. */
    val streamUri: String,
    val clipLabel: String,
    val grantReadUriPermission: Boolean,
    val hasSelector: Boolean,
)
