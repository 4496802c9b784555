package com.syvotia.core.engine

/**
 * Each RGB channel is 0x80 (128), the same as SpriteState's default bright.
 */
const val NEUTRAL_TINT = 0x808080

/** 効果音の単発再生用チャンネル。 */
const val SE_ONESHOT_CHANNEL = 8
