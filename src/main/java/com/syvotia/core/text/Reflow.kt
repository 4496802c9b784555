package com.syvotia.core.text

/**
 * Text re-wrap mode.
 *
 * KEEP_ALL — the source line breaks, untouched.
 * SENTENCE — lines are merged, but breaks after a complete sentence may stay.
 * JOIN_ALL — consecutive lines are joined and filled again.
 */
enum class Reflow { KEEP_ALL, SENTENCE, JOIN_ALL }
