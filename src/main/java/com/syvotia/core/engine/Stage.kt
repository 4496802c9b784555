/*
 * Holds stage constants shared by the engine: frame timing at 60 fps, the sprite X offsets per
 * position index that SpriteState.centerX reads, and a table from character id to sprite prefix.
 */
package com.syvotia.core.engine

/** 1280×720 ステージの既定値。 */
object Stage {
    const val WIDTH = 1280
    const val HEIGHT = 720

    /** 1 フレームの時間（60fps 想定）。 */
    const val FRAME_MS = 1000.0 / 60.0

    /**
     * スプライト位置インデックス(0..10) → 中心からの X オフセット(px)。
     */
    val POSITION_X = intArrayOf(-288, 0, 288, -384, 384, -480, 480, -480, -160, 160, 480)

    /**
     * キャラ id → 立ち絵プレフィクス。
     */
    val CHAR_PREFIX = mapOf(
        0 to "har", 1 to "kaz", 2 to "set", 3 to "koh", 4 to "izu", 5 to "mar",
        10 to "tak", 11 to "ioo", 12 to "chi", 13 to "pap", 14 to "mam", 15 to "oto",
        16 to "you", 17 to "tan", 18 to "shi", 19 to "tom", 20 to "sat", 21 to "hon",
        22 to "nak", 23 to "say", 24 to "aco", 25 to "mih", 26 to "mhh", 27 to "ueh",
        28 to "yos", 29 to "tan", 30 to "ham", 31 to "mat", 32 to "kiz", 33 to "suz",
        34 to "saw", 35 to "miy", 36 to "yan", 37 to "mas",
    )

    /**
     * Negative frame counts clamp to 0 and the product is truncated, so 1 frame gives 16 ms.
     */
    fun framesToMs(frames: Int): Long = (frames.coerceAtLeast(0) * FRAME_MS).toLong()
}
