package com.syvotia.core.text

/** 文本语言。*/
enum class TextLang { JP, CN }
