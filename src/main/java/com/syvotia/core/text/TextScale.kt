/*
 * Keeps the story text scale percentage in 70..150 and moves it by preset or by 5-point steps,
 * with results passing through clamp.
 */
package com.syvotia.core.text

/**
 * 全局剧情文字缩放百分比，范围 70%~150%，默认 100%。
 * 预设 5 档。
 */
object TextScale {
    const val MIN: Int = 70
    const val MAX: Int = 150
    const val STEP: Int = 5
    const val DEFAULT: Int = 100

    val PRESETS: List<Pair<Int, String>> = listOf(
        85 to "小",
        100 to "标准",
        115 to "大",
        130 to "特大",
        145 to "超大",
    )

    fun clamp(percent: Int): Int = percent.coerceIn(MIN, MAX)

    fun factor(percent: Int): Float = clamp(percent) / 100f

    fun presetLabel(percent: Int): String? = PRESETS.firstOrNull { it.first == percent }?.second

    fun nextPreset(percent: Int): Int {
        // Wraps to 85 after the largest preset: 145 gives 85, 90 gives 100.
        return PRESETS.firstOrNull { it.first > percent }?.first ?: PRESETS.first().first
    }

    /** 应用一次 +/- STEP（对齐到 STEP 的倍数）并 clamp 到合法范围。*/
    fun step(percent: Int, up: Boolean): Int {
        val cur = clamp(percent)
        // Up: 103 gives 105; down rounds up first: 103 gives 100, 100 gives 95; 150 up clamps back
        // to 150.
        val next = if (up) cur / STEP + 1 else (cur + (STEP - 1)) / STEP - 1
        return clamp(next * STEP)
    }
}
