package com.syvotia.core.archive

import com.syvotia.core.script.ScenarioStore
import java.io.Closeable
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.readBytes
import kotlin.io.use

/**
 * The asset root: flat loose files, KCAP pak archives, and LAC audio archives,
 * with file-first resolution — a loose file overrides the same-named archive
 * member.
 */
class Wa2Assets(val root: File) : Closeable {

    /**
     * Listed once at construction and keyed by lowercased name, so lookups ignore case. Names
     * differing only by case collapse to one entry.
     */
    private val rootListing: Map<String, File> = listing(root)
    /** The movie (ic/) asset directory, if present. */
    private val icDir: File? = rootListing["ic"]?.takeIf { it.isDirectory }
    private val icListing: Map<String, File> = icDir?.let { listing(it) } ?: emptyMap()

    /**
     * Null results are cached too, so a missing or non-matching pak is probed only once.
     * `containsKey` tells a cached null from an unseen key.
     */
    private val kcapCache = HashMap<String, KcapArchive?>()
    private val lacCache = HashMap<String, LacArchive?>()
    private val looseCache = ConcurrentHashMap<String, Map<String, File>>()

    /** A valid dataset has at least one boot archive. */
    val isValid: Boolean
        get() = file("script.pak") != null || file("ck-gal.pak") != null

    fun file(name: String): File? = rootListing[name.lowercase()]

    /** A loose file inside the movie directory. */
    fun icFile(name: String): File? = icListing[name.lowercase()]

    /** Every *.pak in the asset tree (root + the movie directory), sorted by path. */
    fun allPakFiles(): List<File> =
            (rootListing.values + icListing.values)
                    .filter { it.isFile && it.name.lowercase().endsWith(".pak") }
                    .sortedBy { it.path }

    @Synchronized
    fun kcap(name: String, ic: Boolean = false): KcapArchive? {
        // The "ic/" prefix keeps root and movie-directory archives of the same name apart.
        val key = (if (ic) "ic/" else "") + name.lowercase()
        if (kcapCache.containsKey(key)) return kcapCache[key]
        val pak = if (ic) icFile("$name.pak") else file("$name.pak")
        return (if (pak != null && KcapArchive.isKcap(pak)) KcapArchive(pak) else null)
                .also { kcapCache[key] = it }
    }

    @Synchronized
    fun lac(name: String, ic: Boolean = false): LacArchive? {
        val key = (if (ic) "ic/" else "") + name.lowercase()
        if (lacCache.containsKey(key)) return lacCache[key]
        val pak = if (ic) icFile("$name.pak") else file("$name.pak")
        return (if (pak != null && LacArchive.isLac(pak)) LacArchive(pak) else null)
                .also { lacCache[key] = it }
    }

    // MARK: Resource reads — loose override → patch KCAP → group KCAP → movie KCAP

    private fun looseDir(dir: String): Map<String, File> {
        val key = dir.lowercase()
        looseCache[key]?.let { return it }
        val sub = rootListing[dir.lowercase()]?.takeIf { it.isDirectory }
        val map = sub?.let { listing(it) } ?: emptyMap()
        // Two threads may build the same listing; `putIfAbsent` makes both return whichever map
        // landed first.
        return looseCache.putIfAbsent(key, map) ?: map
    }

    fun read(dir: String, name: String): ByteArray? {
        looseDir(dir)[name.lowercase()]?.let { return it.readBytes() }
        // Order sets precedence: loose file, then patch, then the group archive, then the
        // movie-directory archive.
        kcap("patch")?.let { archive -> archive.find(name)?.let { return archive.read(it) } }
        kcap(dir)?.let { archive -> archive.find(name)?.let { return archive.read(it) } }
        kcap(dir, ic = true)?.let { archive -> archive.find(name)?.let { return archive.read(it) } }
        return null
    }

    fun exists(dir: String, name: String): Boolean {
        if (looseDir(dir).containsKey(name.lowercase())) return true
        if (kcap("patch")?.contains(name) == true) return true
        if (kcap(dir)?.contains(name) == true) return true
        return kcap(dir, ic = true)?.contains(name) == true
    }

    /**
     * Locates a LAC (or loose) audio entry: loose override → main LAC →
     * movie (`ic/`) LAC.
     */
    fun audio(group: String, name: String): FileSlice? {
        // A loose file is returned as a slice covering the whole file.
        looseDir(group)[name.lowercase()]?.let { return FileSlice(it, 0, it.length(), it.name) }
        for (ic in listOf(false, true)) {
            val archive = lac(group, ic = ic) ?: continue
            archive.find(name)?.let { return FileSlice(archive.file, it.offset, it.size.toLong(), it.name) }
        }
        return null
    }

    /**
     * True when BGM [track] has a loop part `BGM_<NNN>_B.OGG` or a single `BGM_<NNN>.OGG`, the
     * files BgmGallery.resolvePlayBgm plays.
     */
    fun hasBgm(track: Int): Boolean =
        audio("BGM", String.format(Locale.ROOT, "BGM_%03d_B.OGG", track)) != null ||
            audio("BGM", String.format(Locale.ROOT, "BGM_%03d.OGG", track)) != null

    /** Scene names of the scenario archives (see [ScenarioStore.sceneNames]). */
    val scenes: List<String> by lazy { ScenarioStore(this).sceneNames }

    fun readAudio(group: String, name: String): ByteArray? {
        val slice = audio(group, name) ?: return null
        // Opens a fresh reader per call and closes it afterwards.
        return PositionalFile(slice.file).use { it.read(slice.offset, slice.length.toInt()) }
    }

    /** A movie archive — main asset root first, then the movie (ic/) directory. */
    fun movie(stem: String, variant: Int = 0): File? =
        file("$stem$variant.pak") ?: icFile("$stem$variant.pak")

    @Synchronized
    override fun close() {
        // Only archives actually opened are closed; cached nulls are skipped.
        kcapCache.values.forEach { it?.close() }
        lacCache.values.forEach { it?.close() }
    }

    private companion object {
        /**
         * `listFiles` gives null for a non-directory or unreadable one, which is treated as empty.
         */
        fun listing(dir: File): Map<String, File> =
                (dir.listFiles() ?: emptyArray()).associateBy { it.name.lowercase() }
    }
}
