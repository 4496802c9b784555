package com.syvotia.android.ai

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.syvotia.android.ui.Wa2Colors
import com.syvotia.core.ai.RubyBuilder
import com.syvotia.core.ai.StarredVocab

/** The lemma row of a [NotebookVocabCard]: the lemma, then its reading in the same flow row. */
internal class NotebookVocabCardLemmaContent(
  private val v: StarredVocab,
) {
  @Composable
  operator fun invoke(flowRowScope: FlowRowScope) {
    // The lemma is always drawn; the reading, when shown, follows it in the same flow row.
    Text(
      text = v.lemma,
      color = Wa2Colors.Text,
      fontSize = 16.sp,
      fontWeight = FontWeight.Medium,
      style = NB_JP_STYLE,
    )
    // The reading is shown in brackets only when it adds something to the lemma
    val display = RubyBuilder.cleanReading(v.reading, v.lemma)?.let { "【$it】" }
    if (display != null) {
      Text(
        text = display,
        color = Wa2Colors.Text,
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
        style = NB_JP_STYLE,
      )
    }
  }
}
