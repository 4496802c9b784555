package com.syvotia.core.script

/** A declared global variable: its type, name and init value. */
data class GlobalVar(val type: Int, val name: String, val init: Int)
