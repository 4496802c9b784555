/*
 * Checks that release tags parse into SemanticVersion, that they sort in order, and which tags
 * count as newer.
 */
package com.syvotia.core.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SemanticVersionTest {

    @Test
    fun parsesAndOrdersReleaseTags() {
        assertEquals(SemanticVersion(1, 2, 3), SemanticVersion.parse(" v1.2.3 "))
        // A missing patch becomes 0, and build metadata after + is dropped.
        assertEquals(SemanticVersion(1, 2, 0, "beta.2"), SemanticVersion.parse("V1.2-beta.2+build7"))
        val ordered = listOf("1.2.3-alpha", "1.2.3-alpha.1", "1.2.3-beta.2", "1.2.3-beta.10", "1.2.3", "1.10.0", "2.0.0")
        // Pre-releases sort before their release, and numeric identifiers compare as numbers
        // (beta.2 < beta.10). Where all shared identifiers are equal, the shorter list sorts
        // first.
        assertEquals(ordered, ordered.reversed().sortedBy { SemanticVersion.parse(it)!! })
        assertTrue(SemanticVersion.isNewerVersion("1.4.15", "v1.4.16"))
        // A pre-release of the same version is not newer, nor is the unparsable tag nightly.
        assertFalse(SemanticVersion.isNewerVersion("1.4.15", "v1.4.15-rc.1"))
        assertFalse(SemanticVersion.isNewerVersion("1.4.15", "nightly"))
    }

    @Test
    fun rejectsMalformedVersions() {
        for (bad in listOf("", "v", "1", "1.2.3-", "1.2.3-a..b", "1.2.x")) assertNull(bad, SemanticVersion.parse(bad))
        assertNull(SemanticVersion.parse(null))
    }
}
