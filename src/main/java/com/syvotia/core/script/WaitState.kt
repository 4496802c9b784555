package com.syvotia.core.script

import kotlinx.serialization.Serializable

/**
 * Describes what the VM is waiting for.
 */
@Serializable
sealed class WaitState {
    @Serializable data object Click : WaitState()
    /**
     * Timed waits count as skippable unless the caller explicitly passes false.
     */
    @Serializable data class Until(val untilMs: Long, val skippable: Boolean = true) : WaitState()
    @Serializable data object Frame : WaitState()
    @Serializable data class Movie(val name: String) : WaitState()
    @Serializable data object Choice : WaitState()
    /** The VM's program has fully run to completion; no more instructions. */
    @Serializable data object Ended : WaitState()
}
