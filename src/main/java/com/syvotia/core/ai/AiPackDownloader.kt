package com.syvotia.core.ai

/** Identifies this client to the pack host. */
private const val USER_AGENT = "syvotia-android-aipack"
