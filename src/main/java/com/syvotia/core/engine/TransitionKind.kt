/*
 * Serializable set of three transition styles; kotlinx serialization encodes each by its constant
 * name.
 */
package com.syvotia.core.engine

import kotlinx.serialization.Serializable

@Serializable
enum class TransitionKind { CUT, FADE, MASK }
