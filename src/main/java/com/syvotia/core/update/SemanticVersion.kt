/*
 * Parses version tags such as "v1.2" or "1.2.3-beta.1" into comparable values and decides whether
 * a release tag is newer than the running version. Ordering compares major, minor and patch first,
 * then pre-release identifiers, where a version with no pre-release ranks above one that has it.
 * Input that cannot be parsed makes isNewerVersion return false instead of throwing.
 */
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
            // Strips one leading v or V and any build metadata after '+', so "v1.4.0+build7"
            // parses as 1.4.0.
            if (s.startsWith("v") || s.startsWith("V")) s = s.substring(1)
            s = s.substringBefore('+')
            val match = PATTERN.matchEntire(s) ?: return null
            val major = match.groupValues[1].toIntOrNull() ?: return null
            val minor = match.groupValues[2].toIntOrNull() ?: return null
            // A missing patch defaults to 0, so "2.5" equals "2.5.0". toIntOrNull also rejects
            // digit runs too large for an Int.
            val patch = match.groupValues[3].ifEmpty { "0" }.toIntOrNull() ?: return null
            val preRelease = match.groupValues[4].ifEmpty { null }
            // The regex accepts consecutive or edge dots, so this return exits parse and rejects
            // empty identifiers such as "1.0.0-rc..1".
            preRelease?.split('.')?.forEach { if (it.isEmpty()) return null }
            return SemanticVersion(major, minor, patch, preRelease)
        }

        fun isNewerVersion(currentVersion: String?, latestTag: String?): Boolean {
            val current = parse(currentVersion) ?: return false
            val latest = parse(latestTag) ?: return false
            // The comparison is strict, so equal versions report no update.
            return latest.compareTo(current) > 0
        }

        private fun comparePreRelease(a: String?, b: String?): Int {
            if (a == b) return 0
            // A missing pre-release ranks higher, so 1.0.0 > 1.0.0-rc.
            if (a == null) return 1
            if (b == null) return -1
            val aParts = a.split('.')
            val bParts = b.split('.')
            for (idx in 0 until minOf(aParts.size, bParts.size)) {
                val av = aParts[idx]
                val bv = bParts[idx]
                // Numeric identifiers count only when made of digits alone
                val aNum: BigInteger? = av.toBigIntegerOrNull()?.takeIf { av.all(Char::isDigit) }
                val bNum: BigInteger? = bv.toBigIntegerOrNull()?.takeIf { bv.all(Char::isDigit) }
                val cmp = when {
                    aNum != null && bNum != null -> aNum.compareTo(bNum)
                    // Numeric identifiers rank below alphanumeric ones, so "1" < "alpha".
                    aNum != null -> -1
                    bNum != null -> 1
                    else -> av.compareTo(bv)
                }
                if (cmp != 0) return cmp
            }
            // When all shared parts are equal, the longer list wins, so "alpha.1" > "alpha".
            return aParts.size.compareTo(bParts.size)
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
