package com.syvotia.testing

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Runs the main looper until [done] holds, for tests without a screen; fails after [timeoutMs]. */
fun waitOnMainLooper(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        Thread.sleep(5)
    }
}

/**
 * A package archive of [packageName] at [versionName]/[versionCode] in [dir], packaged by aapt as
 * the build does.
 */
fun packageArchive(dir: File, packageName: String, versionName: String, versionCode: Int): File {
    val work = File(dir, "apk-$versionCode").apply { mkdirs() }
    val manifest = File(work, "AndroidManifest.xml")
    manifest.writeText(
        """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$packageName"
          |  android:versionCode="$versionCode" android:versionName="$versionName"><application/></manifest>""".trimMargin(),
    )
    val out = File(work, "syvotia-$versionName-release.apk")
    val p = ProcessBuilder(
        "aapt", "package", "-f", "-M", manifest.path,
        "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.path,
    ).redirectErrorStream(true).start()
    val log = p.inputStream.bufferedReader().readText()
    check(p.waitFor() == 0) { log }
    return out
}
