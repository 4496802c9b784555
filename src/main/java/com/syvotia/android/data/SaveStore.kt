package com.syvotia.android.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.syvotia.core.engine.SaveData
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Save system: 24 manual slots (1..[SLOT_COUNT]) + auto slot ([AUTO_SLOT])
 * + Quick Continue slot ([QUICK_SLOT]) + quick-save backup + undo snapshot ([UNDO_SLOT]).
 *
 * File layout (all JSON, written as `.tmp` then renamed):
 * - Quick Continue slot = `quick.json`.
 * - Quick Continue backup = `quick.prev.json`: the previous quick save's payload. When a
 *   new quick save lands on the Quick Continue slot, the previous one is copied here;
 *   [restoreQuickPrev] copies it back into `quick.json`. It is not part of [CONTINUABLE_SLOTS].
 * - Auto save slot = `auto.json`.
 * - Manual slots 1..24 = `slot_NN.json`.
 * - Undo snapshot = `undo.json` (not part of [CONTINUABLE_SLOTS]).
 *
 * [latestContinuable] = the most recent save across all continuable slots.
 *
 * Save-slot lock: each slot gets a lock flag via an independent flag file `slot_NN.lock`
 * (quick is `quick.lock`); the flag is not part of the SaveData JSON. Locked slots refuse
 * [write] and [delete]. The auto save and undo are not lockable.
 */
class SaveStore(private val dir: File) {

    companion object {
        const val SLOT_COUNT = 24
        /**
         * The negative values mark the non-lockable slots: isLocked, setLocked, write and delete
         * all test `slot >= 0`.
         */
        const val AUTO_SLOT = -1
        const val QUICK_SLOT = 0
        /** Undo snapshot; not part of [CONTINUABLE_SLOTS]. */
        const val UNDO_SLOT = -2
        private const val THUMB_W = 320
        private const val THUMB_H = 180

        /** Auto + Quick Continue + Slot1..[SLOT_COUNT]. The undo snapshot is never included. */
        val CONTINUABLE_SLOTS: List<Int> = buildList {
            add(AUTO_SLOT)
            add(QUICK_SLOT)
            // The order here is the iteration order of listMeta, and maxByOrNull keeps the first
            // maximum. Equal timestamps therefore favour auto, then quick, then the lowest manual
            // slot.
            for (i in 1..SLOT_COUNT) add(i)
        }

        /** File name for a slot. */
        fun fileNameFor(slot: Int): String = when (slot) {
            UNDO_SLOT -> "undo.json"
            AUTO_SLOT -> "auto.json"
            QUICK_SLOT -> "quick.json"
            else -> "slot_%02d.json".format(Locale.ROOT, slot)
        }

        /**
         * Lock flag file for a slot. Uses the extension `.lock` rather than `.json`, so it never
         * collides with a slot's save file.
         */
        fun lockFileNameFor(slot: Int): String =
            if (slot == QUICK_SLOT) "quick.lock" else "slot_%02d.lock".format(Locale.ROOT, slot)

        /** Backup of the previous quick save, the input of [restoreQuickPrev]. */
        private const val QUICK_PREV_NAME = "quick.prev.json"

        /**
         * Choose the latest save among the candidates, excluding the undo snapshot.
         */
        fun latestOf(metas: Collection<SlotMeta>): SlotMeta? =
            metas.filter { it.slot != UNDO_SLOT }.maxByOrNull { it.timestamp }

        /** Bitmap -> Base64 JPEG (null passes through to null, failure -> null). */
        fun encodeThumbnail(bitmap: Bitmap?): String? {
            bitmap ?: return null
            return runCatching {
                // The size is fixed at 320x180 whatever the source's aspect ratio.
                val scaled = Bitmap.createScaledBitmap(bitmap, THUMB_W, THUMB_H, true)
                val bytes = ByteArrayOutputStream().use { out ->
                    scaled.compress(Bitmap.CompressFormat.JPEG, 80, out)
                    // createScaledBitmap returns the source itself when it is already 320x180, and
                    // the caller's bitmap must not be recycled.
                    if (scaled !== bitmap) scaled.recycle()
                    out.toByteArray()
                }
                Base64.encodeToString(bytes, Base64.NO_WRAP)
            }.getOrNull()
        }

        /** Base64 JPEG -> ImageBitmap (null -> null / parse failure -> null). */
        fun decodeThumbnail(b64: String?): androidx.compose.ui.graphics.ImageBitmap? {
            b64 ?: return null
            return runCatching {
                // DEFAULT also accepts wrapped input. Invalid Base64 throws, and runCatching turns
                // that into null.
                val bytes = Base64.decode(b64, Base64.DEFAULT)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }.getOrNull()
        }
    }

    init { dir.mkdirs() }

    fun file(slot: Int): File = File(dir, fileNameFor(slot))
    fun lockFile(slot: Int): File = File(dir, lockFileNameFor(slot))

    fun exists(slot: Int): Boolean = file(slot).isFile

    /** Whether the slot is locked. Non-lockable (auto / undo) is always false. */
    fun isLocked(slot: Int): Boolean = slot >= 0 && lockFile(slot).isFile

    /** Toggle the slot lock (non-lockable slots are no-op). The lock is just a flag file, not a JSON field. */
    fun setLocked(slot: Int, locked: Boolean) {
        // Without this, a negative slot would get a file such as `slot_-1.lock`.
        if (slot < 0) return
        val f = lockFile(slot)
        // Only the file's existence counts. A failed write silently leaves the slot unlocked.
        if (locked) runCatching { f.writeText("1") } else { f.delete() }
    }

    /**
     * Write [data] into [slot] (`.tmp` then rename). Refuses if the slot is locked.
     * Returns true on write, false when blocked by the lock.
     *
     * Overwriting the Quick Continue slot ([QUICK_SLOT]) first copies the existing `quick.json`
     * to `quick.prev.json`; if there is no existing `quick.json`, `quick.prev.json` is deleted.
     * Manual slots / auto writes do not touch `quick.prev.json`.
     */
    suspend fun write(slot: Int, data: SaveData): Boolean = withContext(Dispatchers.IO) {
        if (slot >= 0 && isLocked(slot)) return@withContext false
        val target = file(slot)
        // The existing `quick.json` is copied before it is overwritten, so the backup holds the
        // replaced payload. A failed copy is ignored and the write still goes ahead.
        if (slot == QUICK_SLOT) {
            if (target.isFile) {
                runCatching { target.copyTo(quickPrevFile, overwrite = true) }
            } else {
                // With no earlier quick save, a stale backup must not survive. Restoring then
                // falls into the no-backup branch and empties the slot again.
                quickPrevFile.delete()
            }
        }
        writeAtomic(target, data.toJson())
        true
    }

    /** `.tmp` then rename (shared by [write] / [restoreQuickPrev]). */
    internal fun writeAtomic(f: File, text: String) {
        // The temp file sits in the same directory as the target, e.g. `quick.json` ->
        // `quick.json.tmp`, so the rename never crosses directories.
        val tmp = File(dir, f.name + ".tmp")
        tmp.writeText(text)
        // Between this delete and the rename the slot has no file. An interrupted write leaves
        // only the `.tmp` file, which read and listMeta never look at.
        f.delete()
        tmp.renameTo(f)
    }

    /** Location of the previous quick save backup. */
    internal val quickPrevFile: File
        get() = File(dir, QUICK_PREV_NAME)

    suspend fun read(slot: Int): SaveData? = withContext(Dispatchers.IO) {
        runCatching {
            SaveData.fromJson(file(slot).readText())
        }.getOrNull()
    }

    /** Delete the slot. Locked -> refuse (false). */
    suspend fun delete(slot: Int): Boolean = withContext(Dispatchers.IO) {
        if (slot >= 0 && isLocked(slot)) return@withContext false
        file(slot).delete()
    }

    /**
     * "Return to the previous quick save": one-time restore - writes the backup into the
     * Quick Continue slot `quick.json` (`.tmp` then rename), then deletes the backup. No
     * re-backup, so it can't toggle between prev<->current (single level).
     *
     * Returns the restored SaveData on success. If there is no backup, or it can't be read or
     * decoded, `quick.json` is deleted and null is returned.
     */
    suspend fun restoreQuickPrev(): SaveData? = withContext(Dispatchers.IO) {
        if (isLocked(QUICK_SLOT)) return@withContext null
        val prev = quickPrevFile
        val cur = file(QUICK_SLOT)
        if (!prev.isFile) {
            // No previous quick save: the previous state is an empty Quick Continue slot.
            cur.delete()
            return@withContext null
        }
        val text = runCatching { prev.readText() }.getOrNull()
        // The backup is decoded before it replaces `quick.json`, so a corrupt backup never becomes
        // the Quick Continue save.
        val decoded = text?.let { runCatching { SaveData.fromJson(it) }.getOrNull() }
        if (text != null && decoded != null) {
            writeAtomic(cur, text)
        } else {
            // Unreadable backup: clear the Quick Continue slot as well.
            cur.delete()
        }
        // The backup is removed in every branch, so a second restore finds nothing and clears the
        // slot.
        prev.delete()
        decoded
    }

    private fun metaOf(slot: Int): SlotMeta? {
        if (!exists(slot)) return null
        // An unreadable or undecodable file yields null, so the slot is left out rather than
        // shown.
        val data = runCatching { SaveData.fromJson(file(slot).readText()) }.getOrNull() ?: return null
        return SlotMeta(
            slot,
            data.timestamp,
            data.scene,
            data.previewJp,
            data.previewCn,
            decodeThumbnail(data.thumbnail),
            isLocked(slot)
        )
    }

    /** Metadata of all existing continuable slots (auto/quick/1..[SLOT_COUNT]). Undo snapshot and malformed files skipped. */
    suspend fun listMeta(): Map<Int, SlotMeta> = withContext(Dispatchers.IO) {
        CONTINUABLE_SLOTS.mapNotNull { s -> metaOf(s)?.let { s to it } }.toMap()
    }

    /** Meta of the auto save slot (null if none). */
    suspend fun readAuto(): SlotMeta? = withContext(Dispatchers.IO) { metaOf(AUTO_SLOT) }

    /** Choose the latest save across all continuable slots (undo snapshot excluded). */
    suspend fun latestContinuable(): SlotMeta? = latestOf(listMeta().values)
}
