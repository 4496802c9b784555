/*
 * Declares what a host supplies to the VM: a clock, token-to-string lookup, call dispatch with an
 * optional resume value, program loading, and logging, which does nothing by default.
 */
package com.syvotia.core.script

interface VmHost {
    val nowMs: Long
    fun tokenString(script: String, token: Int): String
    fun call(vm: LscrVm, op: Int, spec: FuncSpec?, args: List<Value>, resume: Value?): CallOutcome
    fun loadProgram(name: String): LscrProgram?
    fun log(msg: String) {}
}
