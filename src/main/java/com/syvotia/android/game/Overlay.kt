package com.syvotia.android.game

/** The panel shown over the game screen. */
enum class Overlay { NONE, MENU, BACKLOG, SAVE, LOAD, CONFIG, AI }
