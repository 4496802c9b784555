package com.syvotia.android.ai

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.syvotia.android.ui.Wa2Colors
import com.syvotia.core.ai.RubyBuilder
import com.syvotia.core.ai.StarredVocab

// (FlowRowScope, Composer, Int) -> Unit
internal class NotebookVocabCardLemmaContent(
  private val v: StarredVocab,
) : Function3<FlowRowScope, Composer, Int, Unit> {
  override fun invoke(
    flowRowScope: FlowRowScope,
    composer: Composer,
    changed: Int,
  ) {
    // The body runs unless the flags under mask 0x11 equal 16 and the composer is skipping.
    if (changed and 0x11 != 16 || !composer.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(1428722124, changed, -1, "com.syvotia.android.ai.NotebookVocabCard.<anonymous>.<anonymous>.<anonymous>.<anonymous> (NotebookScreen.kt:418)")
      }
      // The lemma is always drawn; the reading, when shown, follows it in the same flow row.
      Text(
        text = v.lemma,
        color = Wa2Colors.Text,
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
        style = NB_JP_STYLE,
        composer = composer,
      )
      val reading = v.reading
      // The reading is shown in brackets only when it adds something to the lemma
      val display = if (RubyBuilder.cleanReading(reading, v.lemma) != null) "【${v.reading}】" else null
      if (display != null) {
        Text(
          text = display,
          color = Wa2Colors.Text,
          fontSize = 16.sp,
          fontWeight = FontWeight.Medium,
          style = NB_JP_STYLE,
          composer = composer,
        )
      }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
