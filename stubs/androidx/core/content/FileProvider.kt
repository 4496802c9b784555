// Stands in for androidx.core.content.FileProvider (androidx.core's Android AAR): the provider the
// manifest declares, with the roots of its FILE_PROVIDER_PATHS meta-data (res/xml/file_paths.xml),
// giving content:// URIs for files under those roots.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import org.xmlpull.v1.XmlPullParser
import java.io.File

open class FileProvider : ContentProvider() {

    private val roots: Map<String, File> by lazy { readRoots(context!!, authority!!) }
    private var authority: String? = null

    override fun onCreate(): Boolean = true

    /**
     * Keeps only the first authority; the library's attachInfo also throws SecurityException when
     * the provider is exported or does not grant URI permissions, which this does not check.
     */
    override fun attachInfo(context: Context, info: android.content.pm.ProviderInfo) {
        super.attachInfo(context, info)
        authority = info.authority.split(';').first()
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val file = fileFor(roots, uri)
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val cursor = MatrixCursor(columns, 1)
        // Unknown projection columns get a null value here, while the library leaves them out of
        // the cursor.
        cursor.addRow(columns.map { column ->
            when (column) {
                OpenableColumns.DISPLAY_NAME -> file.name
                OpenableColumns.SIZE -> file.length()
                else -> null
            }
        })
        return cursor
    }

    override fun getType(uri: Uri): String {
        val extension = fileFor(roots, uri).extension.lowercase()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "application/octet-stream"
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri = throw UnsupportedOperationException("No external inserts")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("No external updates")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        if (fileFor(roots, uri).delete()) 1 else 0

    companion object {
        private const val META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS"

        /** content://[authority]/<root name>/<path below the root> for [file], which must lie under a root. */
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalFile
            val (name, root) = readRoots(context, authority).entries
                .filter { (_, root) -> path.path == root.path || path.path.startsWith(root.path + File.separator) }
                .maxByOrNull { (_, root) -> root.path.length }
                ?.toPair()
                ?: throw IllegalArgumentException("Failed to find configured root that contains $path")
            val relative = path.path.removePrefix(root.path).trimStart(File.separatorChar)
            return Uri.Builder().scheme("content").authority(authority)
                .encodedPath(Uri.encode(name) + "/" + Uri.encode(relative, "/"))
                .build()
        }

        private fun fileFor(roots: Map<String, File>, uri: Uri): File {
            val segments = uri.pathSegments
            val root = roots[segments.firstOrNull()] ?: throw IllegalArgumentException("Unable to find configured root for $uri")
            // Segments are joined under the root as they are; the library canonicalizes the result
            // and throws SecurityException when it lies outside the root.
            return File(root, segments.drop(1).joinToString(File.separator))
        }

        /** Root name → directory, from the provider's paths XML. */
        private fun readRoots(context: Context, authority: String): Map<String, File> {
            val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("Couldn't find meta-data for provider with authority $authority")
            val parser = info.loadXmlMetaData(context.packageManager, META_DATA_FILE_PROVIDER_PATHS)
                ?: throw IllegalArgumentException("Missing $META_DATA_FILE_PROVIDER_PATHS meta-data")
            val roots = LinkedHashMap<String, File>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                // The app's paths XML names cache-path roots only.
                val base = if (parser.name == "cache-path") context.cacheDir else continue
                val name = parser.getAttributeValue(null, "name") ?: continue
                val path = parser.getAttributeValue(null, "path").orEmpty()
                roots[name] = File(base, path).canonicalFile
            }
            return roots
        }
    }
}
