/*
 * Holds a single serializable end value, stored as an entry in the switch stack that VmSnapshot
 * saves.
 */
package com.syvotia.core.script

import kotlinx.serialization.Serializable

@Serializable
data class SwitchFrame(val end: Int)
