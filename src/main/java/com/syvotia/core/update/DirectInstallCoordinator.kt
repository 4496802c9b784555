/*
 * Turns APK verification and app foreground events into a DirectInstallAction, and keeps a
 * verified APK pending while install permission is missing; each call takes the current permission
 * state.
 */
package com.syvotia.core.update

import java.io.File

/**
 * Coordinates APK install after verification: launch immediately when permission is granted,
 * otherwise remember the verified APK and install after returning from Settings.
 */
class DirectInstallCoordinator {
    /**
     * Volatile makes a write visible to reads on other threads; only this class can change the
     * value.
     */
    @Volatile
    var pendingInstallApkFile: File? = null
        private set

    val pendingInstallAfterSettings: Boolean
        get() = pendingInstallApkFile != null

    fun onApkVerified(apkFile: File, canRequestPackageInstalls: Boolean): DirectInstallAction =
        if (canRequestPackageInstalls) {
            pendingInstallApkFile = null
            DirectInstallAction.LaunchInstaller(apkFile)
        } else {
            pendingInstallApkFile = apkFile
            DirectInstallAction.RequestInstallPermission(apkFile)
        }

    fun onAppForegrounded(canRequestPackageInstalls: Boolean): DirectInstallAction {
        val pending = pendingInstallApkFile ?: return DirectInstallAction.None
        // Without permission the APK stays pending, so every later foreground event tries again.
        if (!canRequestPackageInstalls) return DirectInstallAction.None
        pendingInstallApkFile = null
        // Pending is cleared before the file check, so a file that has vanished yields None once
        // and is not retried.
        return if (pending.isFile) DirectInstallAction.LaunchInstaller(pending) else DirectInstallAction.None
    }

    fun restorePending(apkFile: File?, wasPending: Boolean) {
        pendingInstallApkFile = if (wasPending && apkFile?.isFile == true) apkFile else null
    }

    fun clearPending() {
        pendingInstallApkFile = null
    }
}
