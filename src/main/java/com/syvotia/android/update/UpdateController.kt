package com.syvotia.android.update

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.net.Uri
import android.provider.Settings
import android.widget.Toast

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat

import com.syvotia.core.ai.CancelToken
import com.syvotia.core.update.AppUpdater
import com.syvotia.core.update.DirectInstallAction
import com.syvotia.core.update.DirectInstallCoordinator
import com.syvotia.core.update.ReleaseInfo
import com.syvotia.core.update.SemanticVersion
import com.syvotia.core.update.UpdateEndpointConfig
import com.syvotia.core.update.UpdateErrorCode
import com.syvotia.core.update.UpdateException

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * In-app update flow: check, download, verify and install. HTTP via [AppUpdater];
 * install-permission decisions via [DirectInstallCoordinator].
 */
class UpdateController(
    private val app: Application,
    private val scope: CoroutineScope,
    private val updater: AppUpdater = AppUpdater(),
    /** The settings' update address (a release API URL or a proxy prefix ending in "/"); blank = default. */
    private val customUpdateUrl: () -> String = { "" },
) {
    /**
     * `getPackageInfo` throws when the package cannot be found, so failure becomes null and the
     * fallbacks below apply.
     */
    private val installed: PackageInfo? =
        runCatching { app.packageManager.getPackageInfo(app.packageName, 0) }.getOrNull()

    /** Installed version name, or "0.0.0" when it cannot be read. */
    val currentVersion: String = installed?.versionName ?: "0.0.0"

    /**
     * Stays 0 when package info cannot be read, so any archive with a positive version code counts
     * as newer.
     */
    private val currentVersionCode: Long =
        installed?.let { PackageInfoCompat.getLongVersionCode(it) } ?: 0L

    var state: UpdateState by mutableStateOf(UpdateState.Idle)
        private set

    /**
     * Whether the "new version found" dialog is shown (separate from [state]).
     * Not reset by cancel here — only by the host.
     */
    var dialogOpen: Boolean by mutableStateOf(false)

    private val updatesDir = File(app.cacheDir, "updates")
    private var cancel: CancelToken? = null
    private val coordinator = DirectInstallCoordinator()
    private val prefs: SharedPreferences =
        app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /** Bumped when a check or download starts and on each cancel; stale ticks/completions check it and no-op. */
    private var generation = 0
    /** The Downloaded state before a check, restored on cancel if its file still exists. */
    private var lastReady: UpdateState.Downloaded? = null
    /** Latest check/download job; the next one waits for it first. */
    private var job: Job? = null

    init {
        job = scope.launch { restoreDownloaded() }
    }

    val latest: ReleaseInfo?
        get() = when (val s = state) {
            is UpdateState.UpToDate -> s.latest
            is UpdateState.Available -> s.latest
            is UpdateState.Downloading -> s.latest
            is UpdateState.Downloaded -> s.latest
            is UpdateState.Error -> s.lastRelease
            UpdateState.Idle, UpdateState.Checking -> null
        }

    val busy: Boolean get() = state is UpdateState.Checking || state is UpdateState.Downloading
    val pendingInstallAfterPermission: Boolean
        get() = coordinator.pendingInstallAfterSettings

    fun checkForUpdates(silent: Boolean = false) {
        // `busy` blocks overlapping checks and downloads, and only `cancelDownload` can interrupt
        // one.
        if (busy) return
        // Start a new exclusive generation.
        generation++
        val myGen = generation
        val token = CancelToken()
        cancel = token
        val endpoint = UpdateEndpointConfig(customUpdateUrl())
        // A ready download is remembered so a failed or cancelled check can fall back to it.
        val durable = state as? UpdateState.Downloaded
        lastReady = durable
        state = UpdateState.Checking
        val prevJob = job
        job = scope.launch {
            try {
                // Waits for the previous job, including the startup restore, so two jobs never
                // write state out of order.
                prevJob?.join() // the previous job stops first
                val result = withContext(Dispatchers.IO) {
                    updater.checkLatestRelease(currentVersion, endpoint, token)
                }
                val latest = result.latest
                val newState = if (!result.updateAvailable) UpdateState.UpToDate(latest) else {
                    val cached = withContext(Dispatchers.IO) { existingDownload(latest) }
                    if (cached != null) UpdateState.Downloaded(latest, cached) else UpdateState.Available(latest)
                }
                // A cancel during the check bumps `generation`, so the result is dropped and the
                // state set by the cancel stands.
                if (myGen == generation) state = newState
            } catch (e: UpdateException) {
                if (myGen != generation) return@launch
                // Silent checks and user cancels never show an error.
                val report = !silent && e.code != UpdateErrorCode.CANCELLED
                // A previously verified package that still exists is kept despite the failed check.
                state = when {
                    durable != null && durable.apkFile.isFile -> {
                        if (report) toast("检查更新失败 Check failed: ${e.message ?: e.code.name}")
                        durable
                    }
                    report -> UpdateState.Error(e.message ?: e.code.name)
                    else -> UpdateState.Idle
                }
            }
        }
    }

    /** Download the release APK, verify it (package + version code), then hand off to the install flow. */
    fun downloadUpdate(context: Context = app) {
        if (busy) return
        val rel = latest ?: return
        val asset = rel.apkAsset ?: return
        // Clears any older Settings round-trip so returning to the app cannot install a stale file
        // while a new download runs.
        clearPendingInstall()
        generation++                                   // new exclusive generation
        val myGen = generation
        val token = CancelToken()
        cancel = token
        val out = apkFileFor(rel)
        state = UpdateState.Downloading(rel, 0, asset.sizeBytes)
        val prevJob = job
        job = scope.launch {
            try {
                prevJob?.join()
                val file = withContext(Dispatchers.IO) {
                    updater.downloadApk(
                        url = asset.downloadUrl,
                        destFile = out,
                        cancelToken = token,
                        expectedSize = asset.sizeBytes,
                        onProgress = { done, total ->
                            scope.launch {
                                // Ticks arrive from the IO thread and are relaunched on the scope.
                                // A late tick after completion or cancel must not turn the state
                                // back into Downloading.
                                if (myGen == generation && state is UpdateState.Downloading)
                                    state = UpdateState.Downloading(rel, done, total)
                            }
                        },
                    )
                }
                // Verification runs on the IO dispatcher; state is updated back on the scope's dispatcher.
                val verifyError = withContext(Dispatchers.IO) {
                    // A package that fails verification is deleted so neither `existingDownload`
                    // nor the startup restore can pick it up.
                    validateApk(file).also { if (it != null) file.delete() }
                }
                if (myGen != generation || state !is UpdateState.Downloading) return@launch
                if (verifyError != null) {
                    state = UpdateState.Error(verifyError, rel)
                } else {
                    state = UpdateState.Downloaded(rel, file)
                    openInstaller(context, rel, file)
                }
            } catch (e: UpdateException) {
                // A cancelled download returns to Available so it can be retried.
                if (myGen != generation || state !is UpdateState.Downloading) return@launch
                state = if (e.code == UpdateErrorCode.CANCELLED) {
                    UpdateState.Available(rel)
                } else {
                    UpdateState.Error(e.message ?: e.code.name, rel)
                }
            }
        }
    }

    /**
     * Cancel the in-flight operation: downloads stop as [UpdateState.Available];
     * checks stop and revert to the [lastReady] state if its file still exists.
     */
    fun cancelDownload() {
        val before = state
        clearPendingInstall()
        // The token stops the updater, the job cancel stops the coroutine, and the generation bump
        // voids anything already past both.
        generation++                 // stale ticks/completions now no-op
        cancel?.cancel()
        job?.cancel()
        state = when (before) {
            is UpdateState.Downloading -> UpdateState.Available(before.latest)
            is UpdateState.Checking -> lastReady?.takeIf { it.apkFile.isFile } ?: UpdateState.Idle
            else -> before
        }
    }

    /** Validate again, then re-launch the installer (e.g. user retained a downloaded APK). */
    fun installApk(context: Context) {
        val cur = state
        if (cur !is UpdateState.Downloaded) return
        val myGen = generation
        scope.launch {
            val verifyError = withContext(Dispatchers.IO) {
                validateApk(cur.apkFile).also { if (it != null) cur.apkFile.delete() }
            }
            // If a cancel or a new check changed the state while the package was being validated,
            // the result is dropped.
            if (myGen != generation || state != cur) return@launch
            if (verifyError != null) {
                clearPendingInstall()
                state = UpdateState.Error(
                    verifyError,
                    cur.latest.takeIf { it.apkAsset != null },
                )
                return@launch
            }
            openInstaller(context, cur.latest, cur.apkFile)
        }
    }

    /**
     * Re-check the install permission when the host resumes. The pending flag is cleared
     * before launch so a failed installer does not loop through Settings.
     */
    fun onHostResume(context: Context) {
        val cur = state as? UpdateState.Downloaded ?: return
        if (!coordinator.pendingInstallAfterSettings) return
        val action = coordinator.onAppForegrounded(context.packageManager.canRequestPackageInstalls())
        if (action is DirectInstallAction.LaunchInstaller) {
            // Cleared before launching so a failed installer does not send the user through
            // Settings again.
            persistPending(false)
            // The same file goes through `installApk` to be validated again. A different file from
            // the coordinator is launched directly.
            if (action.apkFile == cur.apkFile) {
                installApk(context)
            } else {
                launchInstaller(context, cur.latest, action.apkFile)
            }
        } else if (!coordinator.pendingInstallAfterSettings) {
            persistPending(false)
        }
    }

    /** See coordinator for decisions. */
    internal fun openInstaller(context: Context, release: ReleaseInfo, apkFile: File) {
        when (val action = coordinator.onApkVerified(apkFile, context.packageManager.canRequestPackageInstalls())) {
            is DirectInstallAction.LaunchInstaller -> {
                persistPending(false)
                launchInstaller(context, release, action.apkFile)
            }
            is DirectInstallAction.RequestInstallPermission -> {
                persistPending(true)
                Toast.makeText(context,
                    "请允许「安装未知应用」，返回后将自动开始安装\n" +
                        "Allow \"Install unknown apps\" to continue installation",
                    Toast.LENGTH_LONG).show()
                // packageName URI targets this app's special access directly.
                val intent = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    context.startActivity(intent)
                } catch (e: Exception) {
                    // Some devices have no per-app screen, so this falls back to the generic
                    // unknown-sources list.
                    runCatching { context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                        .onFailure { toast("无法打开权限设置 Cannot open settings: ${e.message ?: e.javaClass.simpleName}") }
                }
            }
            DirectInstallAction.None -> Unit
        }
    }

    private fun launchInstaller(context: Context, release: ReleaseInfo, apkFile: File) {
        try {
            // The authority must match a FileProvider declared as packageName + ".fileprovider". A
            // file outside its paths throws and becomes an Error state.
            val uri = FileProvider.getUriForFile(
                context, "${context.packageName}.fileprovider", apkFile,
            )
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, APK_MIME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(intent)
        } catch (e: Exception) {
            state = UpdateState.Error(
                "无法启动安装程序 Cannot start installer: ${e.message ?: e.javaClass.simpleName}",
                release,
            )
        }
    }

    internal fun clearPendingInstall() {
        coordinator.clearPending()
        persistPending(false)
    }

    private fun persistPending(pending: Boolean) {
        // `apply` writes asynchronously, and the flag is only read again at the next startup.
        prefs.edit().putBoolean(KEY_PENDING_INSTALL, pending).apply()
    }

    /**
     * Open [url] in the device browser. Defaults to the release page, falling back to the
     * latest-releases page when no [latest] or no page URL is known. Surfaces failures via Toast.
     */
    fun openInBrowser(
        context: Context,
        url: String = latest?.htmlUrl ?: "https://github.com/example/syvotia/releases/latest",
    ) {
        try {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(i)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "没有可用的浏览器 No browser: $url", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Toast.makeText(context, "无法打开 Cannot open: $url", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Uses the application context so toasts still work after the calling activity is gone.
     */
    internal fun toast(msg: String) {
        Toast.makeText(app, msg, Toast.LENGTH_LONG).show()
    }

    /** File name for a release, with characters unsafe in file names replaced by `_`. */
    private fun apkFileFor(rel: ReleaseInfo): File {
        // For example, version "v1.2.0+b/3" becomes "v1.2.0_b_3", giving the file
        // "syvotia-v1.2.0_b_3.apk".
        val safe = rel.version.replace(UNSAFE_CHARS, "_")
        return File(updatesDir, "syvotia-$safe.apk")
    }

    /** A previously downloaded APK only if it still verifies; else null. */
    internal fun existingDownload(rel: ReleaseInfo): File? {
        val f = apkFileFor(rel)
        if (!f.isFile) return null
        // -1 stands for an unknown size, and the length check runs only when a positive size is
        // known.
        val expected = rel.apkAsset?.sizeBytes ?: -1L
        if (expected > 0 && f.length() != expected) return null     // truncated/short
        return if (validateApk(f) == null) f else null              // same package + newer version?
    }

    /**
     * Return null only if [apk] parses as a package archive, has this app's package name
     * AND a version code greater than the installed build; otherwise an error message.
     */
    internal fun validateApk(apk: File): String? {
        if (!apk.isFile) return "安装包不存在 APK file missing"
        val info = runCatching {
            app.packageManager.getPackageArchiveInfo(apk.path, 0)
        }.getOrNull() ?: return "安装包无效或已损坏 Invalid or corrupt APK"
        if (info.packageName != app.packageName) {
            return "安装包无效：包名不符 Wrong package (${info.packageName})"
        }
        val candidateVersionCode = PackageInfoCompat.getLongVersionCode(info)
        // An equal version code is rejected, so the installed build is never offered again.
        if (candidateVersionCode <= currentVersionCode) {
            return "安装包版本不高于当前版本 APK is not newer " +
                "(v${info.versionName ?: "?"} / $candidateVersionCode ≤ v$currentVersion / $currentVersionCode)"
        }
        return null
    }

    /**
     * Only the newest verified package may survive startup. Stale `.tmp` files are deleted;
     * every `.apk` must pass [validateApk], and only the one with the highest version code is kept.
     */
    private suspend fun restoreDownloaded() {
        val restored = withContext(Dispatchers.IO) {
            // `listFiles` returns null when the directory does not exist yet, which is treated as
            // empty.
            val files = updatesDir.listFiles().orEmpty()
            files.filter { it.name.endsWith(".tmp") }.forEach(File::delete)
            val apkFiles = files.filter { it.isFile && it.name.endsWith(".apk") }
            var best: Pair<File, PackageInfo>? = null
            for (file in apkFiles) {
                if (validateApk(file) != null) {
                    file.delete()
                    continue
                }
                // Parsed again to get the version code. If it now returns null, the file is
                // skipped but not deleted.
                val info = app.packageManager.getPackageArchiveInfo(file.path, 0) ?: continue
                val current = best
                // Ties keep the earlier file and delete the later one, so with version codes 5, 7,
                // 6 only the 7 survives and the other two are deleted.
                if (current != null &&
                    PackageInfoCompat.getLongVersionCode(info) <= PackageInfoCompat.getLongVersionCode(current.second)
                ) {
                    file.delete()
                    continue
                }
                // Deleting the previous best as soon as a newer one passes keeps at most one
                // `.apk` on disk.
                current?.first?.delete()
                best = file to info
            }
            best?.let { (file, info) ->
                val versionName = info.versionName?.let { SemanticVersion.parse(it)?.toString() ?: it }
                    ?: file.name.removePrefix("syvotia-").removeSuffix(".apk")
                file to versionName
            }
        }
        if (restored == null) {
            persistPending(false)
            return
        }
        val (file, version) = restored
        // A check started before this point has already set Checking, so the restored file is not
        // shown. It stays on disk, and `existingDownload` can still find it by name.
        if (state != UpdateState.Idle) {
            persistPending(false)
            return
        }
        // With `apkAsset` null, `downloadUpdate` returns early for this release, so a restored
        // package can only be installed, never downloaded again.
        val cacheOnlyRelease = ReleaseInfo(
            tagName = "v$version",
            version = version,
            title = "v$version",
            body = "",
            apkAsset = null,
            htmlUrl = "https://github.com/example/syvotia/releases/latest",
            publishedAt = null,
        )
        state = UpdateState.Downloaded(cacheOnlyRelease, file)
        coordinator.restorePending(
            apkFile = file,
            wasPending = prefs.getBoolean(KEY_PENDING_INSTALL, false),
        )
        // Resumes a pending install at startup with the application context, which is why both
        // launch intents carry `FLAG_ACTIVITY_NEW_TASK`.
        if (coordinator.pendingInstallAfterSettings) onHostResume(app) else persistPending(false)
    }

    private companion object {
        const val PREFS_NAME = "syvotia_update"
        const val KEY_PENDING_INSTALL = "pending_install_after_permission"
        const val APK_MIME = "application/vnd.android.package-archive"
        val UNSAFE_CHARS = Regex("[^0-9A-Za-z._-]")
    }
}
