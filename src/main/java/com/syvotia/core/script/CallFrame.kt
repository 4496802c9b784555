package com.syvotia.core.script

import kotlinx.serialization.Serializable

/** A call frame: the script to return to and the pc to resume at. */
@Serializable
data class CallFrame(val script: String, val returnPc: Int)
