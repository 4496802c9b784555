package com.syvotia.core.script

/**
 * A scene: its [program] (opcodes) from the script archive and the per-language
 * [jp]/[cn] speech views; [cn] is null when no CN text exists for the scene.
 */
class Scene(
    val name: String,
    val program: LscrProgram,
    val jp: TokenStream,
    val cn: TokenStream?,
)
