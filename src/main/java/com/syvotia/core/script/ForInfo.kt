package com.syvotia.core.script

/** Pre-scanned FOR-loop jump targets. */
data class ForInfo(val end: Int, val cond: Int, val incr: Int, val body: Int)
