/*
 * Holds a rectangle's edges as floats and derives its width and height.
 */
package com.syvotia.android.game

data class DpRect(val left: Float, val top: Float, val right: Float, val bottom: Float) {
	val width: Float get() = right - left
	val height: Float get() = bottom - top
}
