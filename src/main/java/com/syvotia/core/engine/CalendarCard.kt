package com.syvotia.core.engine

import kotlinx.serialization.Serializable

/**
 * カレンダーカードの日付（年・月・日）。
 */
@Serializable
data class CalendarCard(
    val year: Int,
    val month: Int,
    val day: Int
)
