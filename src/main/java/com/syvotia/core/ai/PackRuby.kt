/*
 * Holds one reading annotation spanning the range from start to end.
 */
package com.syvotia.core.ai

data class PackRuby(val start: Int, val end: Int, val reading: String)
