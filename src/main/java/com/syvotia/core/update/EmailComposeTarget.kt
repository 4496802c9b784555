/*
 * A chosen mail activity and the MIME type for its SEND intent.
 */
package com.syvotia.core.update

data class EmailComposeTarget(
    val packageName: String,
    val activityName: String,
    val mimeType: String,
)
