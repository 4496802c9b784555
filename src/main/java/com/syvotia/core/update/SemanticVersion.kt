package com.syvotia.core.update

import java.math.BigInteger

data class SemanticVersion(
    val major: Int,
    val minor: Int,
    val patch: Int,
    val preRelease: String? = null,
) : Comparable<SemanticVersion> {

    companion object {
        private val PATTERN =
            Regex("(\\d+)\\.(\\d+)(?:\\.(\\d+))?(?:-([0-9A-Za-z.-]+))?")

        fun parse(text: String?): SemanticVersion? {
            if (text == null) return null
            var s = text.trim()
            if (s.startsWith("v") || s.startsWith("V")) s = s.substring(1)
            s = s.substringBefore('+')
            val match = PATTERN.matchEntire(s) ?: return null
            val major = match.groupValues[1].toIntOrNull() ?: return null
            val minor = match.groupValues[2].toIntOrNull() ?: return null
            val patch = match.groupValues[3].ifEmpty { "0" }.toIntOrNull() ?: return null
            val preRelease = match.groupValues[4].ifEmpty { null }
            preRelease?.split('.')?.forEach { if (it.isEmpty()) return null }
            return SemanticVersion(major, minor, patch, preRelease)
        }

        fun isNewerVersion(currentVersion: String?, latestTag: String?): Boolean {
            val current = parse(currentVersion) ?: return false
            val latest = parse(latestTag) ?: return false
            return latest.compareTo(current) > 0
        }

        private fun comparePreRelease(a: String?, b: String?): Int {
            if (a == b) return 0
            if (a == null) return 1
            if (b == null) return -1
            val ai = a.split('.')
            val bi = b.split('.')
            for (idx in 0 until minOf(ai.size, bi.size)) {
                val av = ai[idx]
                val bv = bi[idx]
                // Numeric identifiers count only when made of digits alone
                val ai2: BigInteger? = av.toBigIntegerOrNull()?.takeIf { av.all(Char::isDigit) }
                val bi2: BigInteger? = bv.toBigIntegerOrNull()?.takeIf { bv.all(Char::isDigit) }
                val cmp = when {
                    ai2 != null && bi2 != null -> ai2.compareTo(bi2)
                    ai2 != null -> -1
                    bi2 != null -> 1
                    else -> av.compareTo(bv)
                }
                if (cmp != 0) return cmp
            }
            return ai.size.compareTo(bi.size)
        }
    }

    override fun compareTo(other: SemanticVersion): Int {
        var c = major.compareTo(other.major)
        if (c != 0) return c
        c = minor.compareTo(other.minor)
        if (c != 0) return c
        c = patch.compareTo(other.patch)
        if (c != 0) return c
        return comparePreRelease(preRelease, other.preRelease)
    }

    override fun toString(): String =
        "$major.$minor.$patch" + (preRelease?.let { "-$it" } ?: "")

    val isPreRelease: Boolean get() = preRelease != null
}
