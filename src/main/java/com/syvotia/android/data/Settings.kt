/*
 * Holds the player's persisted preferences as one immutable serializable value, and every property
 * has a default so saved data missing a field still decodes. Changes are made by copying:
 * withTextScale runs the new percent through TextScale.clamp before storing it, while
 * nextTextScale only returns the next preset and leaves the caller to apply it, typically through
 * withTextScale. instantText and textScaleFactor are getters without backing fields, so they are
 * recomputed on each read from textSpeed and textScale and are not written to the serialized form.
 */
package com.syvotia.android.data

import com.syvotia.core.ai.AiPersonaSettings
import com.syvotia.core.ai.AiProviderSettings
import com.syvotia.core.text.TextScale
import kotlinx.serialization.Serializable

/**
 * 玩家可调设置（可序列化，全部持久化）。
 */
@Serializable
data class Settings(
    val textSpeed: Int = 45,      // >= TEXT_SPEED_INSTANT 视为瞬显
    val autoDelayMs: Int = 1500,  // 自动前进每条停留 ms
    val bgmVolume: Int = 70,
    val seVolume: Int = 80,
    // 语音音量.
    val voiceVolume: Int = 100,
    val skipAll: Boolean = false,
    val lang: DisplayLang = DisplayLang.BOTH,
    val windowMode: WindowMode = WindowMode.ADV,
    val windowOpacity: Int = 70,
    // 剧情字号缩放 %（100=标准）.
    val textScale: Int = 100,
    // 资源目录 path.
    val assetPath: String? = null,
    // 导入用 tree URI.
    val importTreeUri: String? = null,
    // AI 提供商配置.
    val ai: AiProviderSettings = AiProviderSettings(),
    // AI 人设 id，默认自创.
    val aiPersonaId: String = AiPersonaSettings.CUSTOM.id,
    val aiCustomPersonaName: String = "\u5c0f\u9ce5",
    val aiCustomPersonaSoul: String = "\u6e29\u67d4\u8010\u5fc3\u7684\u65e5\u8bed\u5bb6\u6559\u3002\u8bed\u6c14\u4eb2\u5207\u3001\u9f13\u52b1\u5b66\u4e60\u8005\uff0c\u5e38\u7528\u300c\u301c\u3067\u3059\u306d\u300d\u300c\u4e00\u7dd2\u306b\u898b\u3066\u307f\u307e\u3057\u3087\u3046\u300d\u8fd9\u7c7b\u8868\u8fbe\u3002\u89e3\u91ca\u5148\u7ed9\u7ed3\u8bba\u518d\u7ed9\u4f8b\u53e5\uff0c\u7b80\u6d01\u3002",
    val aiTapToAnalyze: Boolean = false,
    // 相簿是否显示全部.
    val galleryShowAll: Boolean = false,
    val viewedMovies: Set<String> = emptySet(),
    // AI 预生成，默认关；每日上限默认 300.
    val aiPrefetchEnabled: Boolean = false,
    val aiPrefetchDailyLimit: Int = 300,
    // agent 反馈邮箱.
    val agentFeedbackEmail: String = "",
    // 自定义更新地址（release API 地址，或以 / 结尾的代理前缀；空 = 默认）.
    val customUpdateUrl: String = "",
    // 方向锁，默认竖屏.
    val orientation: OrientationMode = OrientationMode.PORTRAIT,
    // 竖屏默认的一次性迁移标记，默认 true.
    val portraitDefaultMigrated: Boolean = true,
) {
    /** 瞬显模式：textSpeed 达到 TEXT_SPEED_INSTANT 时文字秒显. */
    val instantText: Boolean get() = textSpeed >= TEXT_SPEED_INSTANT

    /** 剧情字号倍率（由 TextScale 换算）. */
    val textScaleFactor: Float get() = TextScale.factor(textScale)

    /** 设剧情字号（经 TextScale 夹取）.
     */
    fun withTextScale(percent: Int): Settings = copy(textScale = TextScale.clamp(percent))

    /** 下一档字号预设.
     */
    fun nextTextScale(): Int = TextScale.nextPreset(textScale)

    /**
     * TEXT_SPEED_INSTANT is the threshold for instantText. A textSpeed of 120 or anything above it
     * means instant display, while the default of 45 still reveals text gradually.
     */
    companion object {
        /** 瞬显阈值. */
        const val TEXT_SPEED_INSTANT = 120
    }
}
