/*
 * Holds the persistent numeric variables, read state, viewed CG names and played BGM numbers, and
 * round-trips them through a JSON snapshot type.
 */
package com.syvotia.core.engine

import kotlinx.serialization.encodeToString

/** 数値変数・既読・CG・BGM の永続状態。JSON にシリアライズして保存/復元する。 */
class SystemData {
    /** 数値変数 @0..@1023。 */
    val gflags = IntArray(1024)

    /** 既読状態。 */
    val read = ReadTracker()

    /** 閲覧済みの CG 名。 */
    val cgFlags = LinkedHashSet<String>()

    /** 再生済みの BGM 番号。 */
    val bgmFlags = LinkedHashSet<Int>()

    fun toJson(): String =
        JSON.encodeToString(
            SystemDataJson(
                gflags.toList(),
                read.export(),
                cgFlags.toList(),
                bgmFlags.toList(),
            ),
        )

    fun loadJson(text: String) {
        val j = JSON.decodeFromString<SystemDataJson>(text)
        // Zeroing first means variables missing from a shorter saved list become 0, and saved
        // entries beyond index 1023 are ignored.
        gflags.fill(0)
        j.gflags.forEachIndexed { i, v -> if (i < gflags.size) gflags[i] = v }
        read.import(j.read)
        // Clearing before adding makes a load replace the current sets rather than merge into
        // them.
        cgFlags.clear()
        cgFlags.addAll(j.cgFlags)
        bgmFlags.clear()
        bgmFlags.addAll(j.bgmFlags)
        // BGM 番号 1..199 を gflags[100 + 番号] に反映する
        bgmFlags.forEach { if (it in 1..199) gflags[100 + it] = 1 }
    }
}
