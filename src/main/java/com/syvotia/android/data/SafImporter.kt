package com.syvotia.android.data

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.DocumentsContract
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Copies a user-picked folder into app storage via SAF (a content Uri).
 *
 * Supports per-file RESUME (we persist `name.part` and continue from its length on retry), a
 * cancellable coroutine `Job`, and only writes a file under its final name once it's byte-complete.
 */
class SafImporter(private val context: Context) {

    /** Import [treeUri] into [dest], reporting via [onProgress]. Errors are returned as a FAILED progress; cancellation is rethrown. */
    suspend fun import(treeUri: Uri, dest: File, onProgress: (ImportProgress) -> Unit): ImportProgress = withContext(Dispatchers.IO) {
        try {
            onProgress(ImportProgress(ImportProgress.Phase.SCANNING))
            val entries = mutableListOf<Entry>()
            val rootId = DocumentsContract.getTreeDocumentId(treeUri)
            walk(treeUri, rootId, "", entries)
            val totalBytes = entries.sumOf { it.size }

            // Only count bytes not already on disk, and fail fast if they can't possibly fit
            // rather than churning on I/O errors.
            val needBytes = totalBytes - entries.sumOf { e -> existingBytes(File(dest, e.relPath), e.size) }
            dest.mkdirs()
            val usable = dest.usableSpace
            // A usableSpace of 0 skips this check, and so does needBytes <= 0. Example: total 10
            // GB with 6 GB already on disk gives need 4 GB; 3 GB free fails here, 5 GB proceeds.
            if (usable in 1 until needBytes) {
                val noSpace = ImportProgress(ImportProgress.Phase.FAILED, 0, entries.size, 0, totalBytes,
                    message = "空间不足 Not enough space: need %.1f GB, free %.1f GB".format(Locale.ROOT, needBytes / 1e9, dest.usableSpace / 1e9))
                onProgress(noSpace)
                return@withContext noSpace
            }

            var done = 0L
            var lastTick = 0L
            entries.forEachIndexed { i, entry ->
                coroutineContext.ensureActive()
                val out = File(dest, entry.relPath)
                // A file counts as complete on a length match alone; its content is not compared.
                if (out.isFile && out.length() == entry.size) { done += entry.size; return@forEachIndexed } // already complete
                out.parentFile?.mkdirs()
                val part = File(out.parentFile, out.name + ".part")
                // Resume from an existing .part only if it's plausibly ours (not longer than source).
                var offset = if (part.isFile && part.length() <= entry.size) part.length() else 0L
                // A .part longer than its source is discarded, and copying restarts from byte 0.
                if (offset == 0L) part.delete()
                // Resumed bytes count toward progress, so the bar does not jump back after a
                // pause.
                done += offset

                // Stream from the resume offset to EOF, then verify the final length.
                openAt(entry.uri, offset).use { input ->
                    FileOutputStream(part, /* append = */ offset > 0).use { output ->
                        val buf = ByteArray(1 shl 20)
                        while (true) {
                            coroutineContext.ensureActive()
                            val n = input.read(buf)
                            if (n < 0) break
                            output.write(buf, 0, n)
                            offset += n
                            done += n
                            val now = SystemClock.uptimeMillis()
                            // Reports at most about every 100 ms. Because lastTick starts at 0,
                            // the first chunk reports at once.
                            if (now - lastTick > 100) {
                                lastTick = now
                                onProgress(ImportProgress(ImportProgress.Phase.COPYING, i, entries.size, done, totalBytes, entry.relPath))
                            }
                        }
                    }
                }
                // The expected size comes from COLUMN_SIZE, and a null size is read as 0. A
                // non-empty source with an unknown size therefore fails here, and its .part stays
                // on disk.
                if (part.length() != entry.size) throw IOException("size mismatch for ${entry.relPath}: ${part.length()} != ${entry.size}")
                // Removes any file already under the final name so it cannot block the rename,
                // since File.renameTo behaviour on an existing target is platform-dependent.
                out.delete()
                if (!part.renameTo(out)) throw IOException("rename failed: ${out.path}")
            }
            val finished = ImportProgress(ImportProgress.Phase.DONE, entries.size, entries.size, totalBytes, totalBytes)
            onProgress(finished)
            return@withContext finished
        } catch (e: CancellationException) {
            // User paused: keep all .part files on disk so the next fetch resumes where it left off.
            onProgress(ImportProgress(ImportProgress.Phase.CANCELLED, message = "已暂停，可继续 Paused — resume later"))
            throw e  // rethrow so the coroutine actually cancels
        } catch (e: Throwable) {
            val msg = e.message ?: e::class.java.simpleName
            val failed = ImportProgress(ImportProgress.Phase.FAILED, message = msg)
            onProgress(failed)
            return@withContext failed
        }
    }

    private data class Entry(val uri: Uri, val relPath: String, val size: Long)

    /** Bytes already accounted for so we don't space-fail a resume of a nearly-finished import. */
    private fun existingBytes(target: File, size: Long): Long =
        if (target.isFile && target.length() == size) size
        else { val p = File(target.parentFile, target.name + ".part"); if (p.isFile && p.length() <= size) p.length() else 0L }

    /** Open a stream for [uri] positioned at [offset]: seek via ParcelFileDescriptor when possible, else skip. */
    private fun openAt(uri: Uri, offset: Long): InputStream {
        if (offset > 0) {
            val pfd = context.contentResolver.openFileDescriptor(uri, "r")
            if (pfd != null) {
                val fis = ParcelInput(pfd)            // owns (and closes) the Fd
                // FileInputStream reads from the channel position, so the first read starts at
                // offset.
                fis.channel.position(offset)
                return fis
            }
        }
        val s = context.contentResolver.openInputStream(uri) ?: throw IOException("cannot open $uri")
        var skipped = 0L
        // skip may move fewer bytes than asked, so it loops. A return of 0 or less means the
        // stream cannot advance.
        while (skipped < offset) {
            val n = s.skip(offset - skipped)
            if (n <= 0) throw IOException("cannot seek $uri")
            skipped += n
        }
        return s
    }

    /** FileInputStream that also closes the underlying ParcelFileDescriptor. */
    private class ParcelInput(private val pfd: ParcelFileDescriptor) : FileInputStream(pfd.fileDescriptor) {
        /**
         * The stream closes first, then the descriptor it reads from.
         */
        override fun close() { super.close(); pfd.close() }
    }

    private fun walk(tree: Uri, docId: String, prefix: String, out: MutableList<Entry>) {
        val childUri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId)
        val cols = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE,
        )
        val subdirs = mutableListOf<Pair<String, String>>()
        context.contentResolver.query(childUri, cols, null, null, null)?.use { c ->
            while (c.moveToNext()) {
                val childId = c.getString(0)
                // Rows without a display name are dropped, directories included.
                val name = c.getString(1) ?: continue
                val mime = c.getString(2)
                val size = if (c.isNull(3)) 0L else c.getLong(3)
                if (mime == DocumentsContract.Document.MIME_TYPE_DIR) subdirs += childId to name
                else if (!isSkippable(name)) {
                    out += Entry(DocumentsContract.buildDocumentUriUsingTree(tree, childId), prefix + name, size)
                }
            }
        }
        // Recursion runs after the cursor is closed, so only one cursor is open at a time.
        for ((id, name) in subdirs) walk(tree, id, "$prefix$name/", out)
    }

    private fun isSkippable(name: String): Boolean {
        val n = name.lowercase(Locale.ROOT)
        // Source .part files are left out so they cannot collide with resume files.
        return n.endsWith(".exe") || n.endsWith(".chm") || n.endsWith(".dll") || n.endsWith(".part")
    }
}
