package com.syvotia.android.ui

import com.syvotia.core.archive.Wa2Assets
import com.syvotia.core.gallery.CgGallery

/** Load the CG gallery from the archive. */
internal suspend fun loadCgGallery(assets: Wa2Assets): CgGallery = CgGallery.fromAssets(assets)
