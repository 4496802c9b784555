/*
 * Top-level entry point, emitted as class AiPackToolKt, that passes its arguments unchanged to
 * AiPackTool.main and lets IOException or NoSuchAlgorithmException propagate.
 */
@file:JvmName("AiPackToolKt")

package com.syvotia.core.ai

import java.io.IOException
import java.security.NoSuchAlgorithmException

@Throws(IOException::class, NoSuchAlgorithmException::class)
fun main(argv: Array<String>) {
    AiPackTool.main(argv)
}
