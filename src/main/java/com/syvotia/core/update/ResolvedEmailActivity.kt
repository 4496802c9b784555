package com.syvotia.core.update

/** Package and activity name of a resolved email app. */
data class ResolvedEmailActivity(
    val packageName: String,
    val activityName: String,
)
