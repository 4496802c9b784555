package com.syvotia.android.ui

/** 存档界面模式：SAVE = 存档；LOAD = 读档。 */
enum class SaveLoadMode {
    SAVE,
    LOAD
}
