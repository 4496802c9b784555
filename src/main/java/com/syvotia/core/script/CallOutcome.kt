package com.syvotia.core.script

/**
 * Result of a call into a bytecode function: it either [Block]s on a [WaitState]
 * or [Ret]urns its value.
 */
sealed class CallOutcome {
    /**
     * A blocked call carries no value, only what it waits on.
     */
    data class Block(val wait: WaitState) : CallOutcome()
    data class Ret(val value: Value) : CallOutcome()
}
