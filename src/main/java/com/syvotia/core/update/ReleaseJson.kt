/*
 * Turns GitHub release JSON text into a ReleaseInfo. The text may be a single release object or an
 * array of releases. For an array, drafts are dropped and the first stable release is chosen. A
 * release without a tag_name is rejected, and missing optional fields get defaults. Its assets are
 * reduced to the well-formed ones, and pickApk then chooses the APK to download.
 */
package com.syvotia.core.update

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/** Parses GitHub release JSON (a single release or a list of releases) into [ReleaseInfo]. */
object ReleaseJson {

    /**
     * Unknown keys are ignored so the full GitHub payload parses, and lenient mode tolerates
     * loosely formatted JSON.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    private val SYVOTIA_APK = Regex("^syvotia-.*-release\\.apk$", RegexOption.IGNORE_CASE)

    fun parse(text: String): ReleaseInfo {
        val parsed = try {
            json.parseToJsonElement(text)
        } catch (e: Exception) {
            throw UpdateException(
                UpdateErrorCode.INVALID_RESPONSE,
                "更新信息不是有效的 JSON Invalid release JSON",
                e,
            )
        }

        val obj: JsonObject = when (parsed) {
            is JsonObject -> parsed
            is JsonArray -> {
                val releases = parsed
                    .filterIsInstance<JsonObject>()
                    .filter { !it.bool("draft") }
                // Takes the first non-prerelease entry, else the first remaining one, so a list
                // with only prereleases still yields a result.
                releases.firstOrNull { !it.bool("prerelease") }
                    ?: releases.firstOrNull()
                    ?: throw UpdateException(
                        UpdateErrorCode.INVALID_RESPONSE,
                        "没有找到发布版本 No release found",
                    )
            }
            else -> throw UpdateException(
                UpdateErrorCode.INVALID_RESPONSE,
                "更新信息格式错误 Release JSON is not an object",
            )
        }

        // A tag that is blank after trimming counts as missing.
        val tag = obj.str("tag_name")?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw UpdateException(
                UpdateErrorCode.INVALID_RESPONSE,
                "更新信息缺少版本号 Release JSON has no tag_name",
            )

        // A missing or non-array "assets" gives an empty list, and entries lacking a name or
        // download URL are skipped.
        val assets = (obj["assets"] as? JsonArray)
            .orEmpty()
            .mapNotNull { el ->
                val a = el as? JsonObject ?: return@mapNotNull null
                val name = a.str("name") ?: return@mapNotNull null
                val url = a.str("browser_download_url") ?: return@mapNotNull null
                // A missing or non-numeric size becomes -1.
                ReleaseAsset(
                    name = name,
                    downloadUrl = url,
                    sizeBytes = (a["size"] as? JsonPrimitive)?.longOrNull ?: -1L,
                    contentType = a.str("content_type").orEmpty(),
                )
            }

        // Strips one "v" and then one "V", so "v2.3.0" becomes "2.3.0".
        val version = tag.removePrefix("v").removePrefix("V")
        return ReleaseInfo(
            tagName = tag,
            version = version,
            title = obj.str("name")?.takeIf { it.isNotBlank() } ?: tag,
            body = obj.str("body").orEmpty(),
            publishedAt = obj.str("published_at"),
            htmlUrl = obj.str("html_url")?.takeIf { it.isNotBlank() }
                ?: "https://github.example/example-dev/syvotia/releases/latest",
            apkAsset = pickApk(assets),
            isPreRelease = obj.bool("prerelease"),
        )
    }

    /** Find the project Release APK, falling back to `app-release.apk`, then to any `.apk`. */
    fun pickApk(assets: List<ReleaseAsset>): ReleaseAsset? =
        assets.firstOrNull { SYVOTIA_APK.matches(it.name) }
            ?: assets.firstOrNull { it.name.equals("app-release.apk", ignoreCase = true) }
            ?: assets.firstOrNull { it.name.endsWith(".apk", ignoreCase = true) }

    /**
     * A missing key or non-boolean value reads as false.
     */
    private fun JsonObject.bool(key: String): Boolean =
        (this[key] as? JsonPrimitive)?.booleanOrNull == true

    /**
     * Returns null for a missing key, a JSON null or a non-primitive, and the raw text for numbers
     * and booleans.
     */
    private fun JsonObject.str(key: String): String? {
        val el = this[key] ?: return null
        if (el is JsonNull) return null
        return (el as? JsonPrimitive)?.contentOrNull
    }
}
