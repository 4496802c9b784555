package com.syvotia.core.script

/** One function definition. `types` are the per-arg type bytes; `defaults[i]` is the static
 *  default (null if none). */
data class FuncSpec(
    val id: Int,
    val name: String,
    val argc: Int,
    val retType: Int,
    val types: IntArray,
    val defaults: List<Value?>,
)
