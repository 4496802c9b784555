package com.syvotia.core.ai

import kotlinx.serialization.Serializable

/**
 * Register (敬語/丁寧体 axis) — how the speaker positions the listener.
 * [wire] is the stored string form of the tag.
 */
@Serializable
enum class RegisterTag(val wire: String, val labelCn: String) {

    POLITE("polite", "丁宁体"),

    PLAIN("plain", "常体"),

    CASUAL("casual", "随意"),

    ROUGH("rough", "粗野"),

    HONORIFIC("honorific", "尊敬语"),

    HUMBLE("humble", "谦让语"),

    DIALECT("dialect", "方言"),

    LITERARY("literary", "书面语");

    companion object {
        /** The stored wire (or enum name) → tag; unknown/blank/null → null. */
        fun parse(s: String?): RegisterTag? {
            if (s == null) return null
            // Case and surrounding whitespace are ignored, so " POLITE " parses as POLITE.
            val key = s.trim().lowercase()
            // Every wire here equals its lowercased name, so both checks pick the same entry.
            return entries.firstOrNull { it.wire == key || it.name.lowercase() == key }
        }
    }
}
