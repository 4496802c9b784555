package com.syvotia.core.engine

import kotlinx.serialization.Serializable

/**
 * Each RGB channel is 0x80 (128), the same as SpriteState's default bright.
 */
const val NEUTRAL_TINT = 0x808080

/** 効果音の単発再生用チャンネル。 */
const val SE_ONESHOT_CHANNEL = 8

/**
 * Every field has a default, so StageState() is an empty stage: no pictures, neutral 0x808080
 * tint, instant cut, window hidden. kotlinx.serialization fills any field missing from encoded
 * data with its default, so changing a default changes how older encoded states decode. All fields
 * are vals, so changes need copy().
 */
@Serializable
data class StageState(
    /** Background image currently shown, relative to [bgDir]. Null = none. */
    val bg: String? = null,
    /** Image folder the background loads from. */
    val bgDir: String = "bak",
    /** Basename of the picture sprites are colour-matched against. Null = none. */
    val spriteLut: String? = null,
    /** Full-scene CG picture layered above the background. Null = none. */
    val cg: String? = null,
    /** Sprites currently on stage. */
    val sprites: List<SpriteState> = emptyList(),
    /** Image layers drawn together with [sprites]. */
    val layers: List<BmpLayer> = emptyList(),
    /** Full-frame grading LUT basename. Null = none. */
    val lut: String? = null,
    /** Grading LUT basename applied to sprites. Null = none. */
    val spriteEffectLut: String? = null,
    val chroma: Int = 0,
    val timeMode: Int = 0,
    val weather: Int? = null,
    val overlayColor: Int = 0,
    val overlayFadeMs: Long = 0L,
    val tint: Int = NEUTRAL_TINT,
    val tintFadeMs: Long = 0L,
    /** Counter identifying each flash; a new value means a new flash. */
    val flashSerial: Int = 0,
    val flashColor: Int = NEUTRAL_TINT,
    val flashInMs: Long = 0L,
    val flashOutMs: Long = 0L,
    /** Screen-shake state. */
    val shake: Int = 0,
    /** Wipe effect mode while a wipe runs; 0 = none. */
    val wipe: Int = 0,
    /** Background rotation set by the script. */
    val bgRotation: Int = 0,
    /** Background zoom set by the script. */
    val bgZoom: Int = 0,
    /** Foreground overlay pictures (grp/) in slots 1 and 2. Null = none. */
    val fg1: String? = null,
    val fg2: String? = null,
    val transition: Transition = Transition(TransitionKind.CUT, 0L),
    val serial: Int = 0,
    /** Whether the dialogue window is visible. */
    val windowVisible: Boolean = false,
    /** Whether the script has hidden the message window. */
    val hideMessage: Boolean = false,
    /** Novel (NVL) rendering mode. */
    val novelMode: Boolean = false,
    /** Calendar card currently shown, or null. */
    val calendar: CalendarCard? = null,
)
