package com.syvotia.android.data

import com.syvotia.core.update.AgentFeedbackHelper
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Tiny JSON persistence for [Settings] (single file). */
class SettingsStore(private val file: File) {
    private val json = Json {
        ignoreUnknownKeys = true // tolerate fields this version does not know
        encodeDefaults = true    // persist fields even at their default value
    }

    /**
     * Any failure, such as a missing file or bad JSON, yields default Settings. The AI model and
     * feedback email are normalized on every successful load.
     */
    fun load(): Settings {
        return runCatching {
            val text = file.readText()
            val raw = json.parseToJsonElement(text).jsonObject // raw read only for the one-shot migration
            // The same text is parsed twice: the raw tree for the marker check, the typed decode
            // for the values.
            val decoded = json.decodeFromString<Settings>(text)
            val s = decoded
                .copy(
                    ai = decoded.ai.withNormalizedModel(),
                    agentFeedbackEmail = AgentFeedbackHelper.normalizeEmail(
                        decoded.agentFeedbackEmail,
                    ),
                )

            // One-shot portrait-default migration: when the marker `portraitDefaultMigrated`
            // is absent, flip `orientation` and persist it together with the marker, so later
            // loads skip the migration.
            val migrated = raw["portraitDefaultMigrated"]?.jsonPrimitive
                ?.booleanOrNull == true
            // Only an explicit boolean true skips the migration; a missing or non-boolean marker
            // runs it.
            if (migrated) {
                s
            } else {
                val next = migrateOrientation(s)
                // save swallows its own errors, so the migrated settings are still returned. If
                // the write failed, the migration runs again on the next load.
                save(next) // persist migrated orientation + portraitDefaultMigrated marker
                next
            }
        }.getOrElse { Settings() }
    }

    /**
     * One-shot migration: flip the game-view orientation LANDSCAPE→PORTRAIT and mark the
     * migration done. Pure — the caller persists the result.
     */
    private fun migrateOrientation(s: Settings): Settings = s.copy(
        orientation = if (s.orientation == OrientationMode.LANDSCAPE) OrientationMode.PORTRAIT
        else s.orientation,
        portraitDefaultMigrated = true,
    )

    /**
     * Errors are caught here and not reported, so the caller cannot tell whether the file changed.
     */
    fun save(settings: Settings) {
        runCatching {
            // The temp file sits in the same directory as the target, so the rename stays within
            // one filesystem.
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(json.encodeToString(settings))
            tmp.renameTo(file) // write to a temp file first, then replace
        }
    }
}
