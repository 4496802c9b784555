/*
 * Serializable capture of VM state: the script and program counter, call and switch stacks,
 * globals, nested integer-keyed locals and an optional wait state.
 */
package com.syvotia.core.script

import kotlinx.serialization.Serializable

@Serializable
data class VmSnapshot(
    val script: String,
    val pc: Int,
    val callStack: List<CallFrame>,
    val switchStack: List<SwitchFrame>,
    val globals: List<Value>,
    val locals: Map<Int, Map<Int, Value>>,
    val wait: WaitState?,
)
