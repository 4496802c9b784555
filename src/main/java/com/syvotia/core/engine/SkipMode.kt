package com.syvotia.core.engine

import kotlinx.serialization.Serializable

/** skip 跳过模式。 */
@Serializable
enum class SkipMode {
    /**
     * Serialized by constant name, so renaming an entry breaks saved values.
     */
    OFF,
    /** 只跳已读行。 */
    READ_ONLY,
    /** 不限已读。 */
    ALL,
}
