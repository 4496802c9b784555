/*
 * Runs the notebook's import from cacheDir, turning any throw into a failed Result instead of
 * propagating it.
 */
package com.syvotia.android.ai

import java.io.File

@Suppress("TooGenericExceptionCaught")
internal fun importCacheIfEmpty(
    controller: AiLearningController,
    cacheDir: File,
): Result<Unit> =
    runCatching {
        controller.notebook.importFromCacheIfEmpty(cacheDir)
        Unit
    }
