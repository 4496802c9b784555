/*
 * Outcomes the install coordinator returns: launch the installer, ask for install permission, or
 * do nothing.
 */
package com.syvotia.core.update

import java.io.File

sealed interface DirectInstallAction {
    data class LaunchInstaller(val apkFile: File) : DirectInstallAction
    data class RequestInstallPermission(val apkFile: File) : DirectInstallAction
    data object None : DirectInstallAction
}
