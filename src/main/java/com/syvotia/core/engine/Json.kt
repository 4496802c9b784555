package com.syvotia.core.engine

import kotlinx.serialization.json.Json

/**
 * JSON format of save data and system data. The VM can leave NaN or infinite floats in globals
 * (asin, acos, sqrt), so special floating-point values are written as-is instead of throwing.
 */
val JSON = Json { allowSpecialFloatingPointValues = true }
