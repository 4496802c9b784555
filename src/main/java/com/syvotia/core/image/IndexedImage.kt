package com.syvotia.core.image

/** A decoded 8-bpp indexed image: per-pixel palette indices + the (base 0..255) palette. */
class IndexedImage(
    val width: Int,
    val height: Int,
    /** row-major, top-to-bottom, palette index per pixel (size = width*height). */
    val indices: ByteArray,
    /** base palette as packed ARGB (the file's own colours, indices 0..255). */
    val palette: IntArray,
) {
    /** palette index at (x,y) for the base palette. */
    fun index(x: Int, y: Int): Int = indices[y * width + x].toInt() and 0xFF

    /** Level (0..255), taken from the red channel of the pixel's palette entry. */
    fun level(x: Int, y: Int): Int = (palette[index(x, y)] ushr 16) and 0xFF
}
