// Stands in for androidx.core.content.pm.PackageInfoCompat (androidx.core's Android AAR).
package androidx.core.content.pm

import android.content.pm.PackageInfo
import android.os.Build

object PackageInfoCompat {
    /** The full version code: versionCodeMajor in the high 32 bits from API 28 on. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getLongVersionCode(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
}
