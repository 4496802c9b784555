/*
 * Lays out one sentence inside a FlowRow, one flow item per group. A group with an echo becomes a
 * dim text column. Any other group becomes a column with an optional reading above a row of
 * single-character boxes. Each box is tinted when its index falls in the active chunk and
 * underlined when it matches focus. Tapping a box sends its index to ai.selectChar. The class
 * holds only its constructor values, so every render draws from those.
 */
package com.syvotia.android.game

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.paddingFromBaseline
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syvotia.android.ai.AiLearningController
import com.syvotia.android.ui.Wa2Colors
import com.syvotia.core.ai.SemanticChunk

/**
 * The starts in groups are indices into text. The chunk span, focus and selectChar all work with
 * those same indices.
 */
class SentenceHeaderFlowContent(
    private val groups: List<RubyFlow.SentenceGroup>,
    private val rubyPad: Dp,
    private val hasAnyRuby: Boolean,
    private val rubyBoxH: Dp,
    private val text: String,
    private val chunk: SemanticChunk?,
    private val focus: Int?,
    private val baseBoxH: Dp,
    private val ai: AiLearningController
) {
    /**
     * Content is an extension on FlowRowScope, so it can only run inside a FlowRow. Each group's
     * Column is a separate flow item, so lines wrap between groups and never inside one.
     */
    @Composable
    fun FlowRowScope.Content() {
        groups.forEach { group ->
            val ruby = group.ruby
            // Each start is where a character begins in text, and each start yields one tappable
            // box.
            val starts = group.starts

            val echo = group.echo
            // An echo group is drawn as plain text, and its ruby and starts are not used.
            if (echo != null) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Keep baseline alignment with the sibling kanji groups.
                    if (hasAnyRuby) {
                        // The spacer is as tall as the ruby box, so the echo text begins at the
                        // same height as the base characters beside it.
                        Spacer(modifier = Modifier.height(rubyBoxH))
                    }

                    Text(
                        text = echo,
                        color = Wa2Colors.TextDim,
                        fontSize = 14.sp,
                        lineHeight = 18.sp,
                        style = JP_TEXT_STYLE,
                        modifier = Modifier.paddingFromBaseline(top = 24.sp)
                    )
                }

                // This ends only the current group's lambda, and the loop goes on to the next
                // group.
                return@forEach
            }

            Column(
                verticalArrangement = Arrangement.spacedBy(0.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier.padding(horizontal = if (!ruby.isNullOrBlank()) rubyPad else 0.dp, vertical = 0.dp)
            ) {
                // Always keep ruby space if any word in sentence has ruby.
                if (hasAnyRuby) {
                    // The box keeps its height even when this group's ruby is blank, so every
                    // group's base row sits at the same offset. BottomCenter places the reading
                    // just above the base.
                    Box(
                        modifier = Modifier.height(rubyBoxH),
                        contentAlignment = Alignment.BottomCenter
                    ) {
                        if (!ruby.isNullOrBlank()) {
                            Text(
                                text = ruby,
                                color = Wa2Colors.TextDim,
                                fontSize = 9.sp,
                                lineHeight = 10.sp,
                                softWrap = false,
                                maxLines = 1,
                                style = TIGHT_JP_TEXT_STYLE,
                                modifier = Modifier.paddingFromBaseline(top = 10.sp, bottom = 3.sp)
                            )
                        }
                    }
                }

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    starts.forEach { idx ->
                        val cp = text.codePointAt(idx)
                        val sub = String(Character.toChars(cp))

                        // A chunk with an empty span highlights nothing, even if contains would
                        // match.
                        val inActiveChunk = chunk != null && !chunk.span.isEmpty && chunk.span.contains(idx)
                        // A null focus never equals an index, so no box is underlined.
                        val isFocus = (focus == idx)

                        Box(
                            modifier = Modifier
                                .height(baseBoxH)
                                .clip(RoundedCornerShape(4.dp))
                                .background(
                                    if (inActiveChunk) Wa2Colors.Accent.copy(alpha = 0.22f)
                                    else Color.Transparent
                                )
                                .drawBehind {
                                    // The stroke is centred 2px above the bottom with a width of
                                    // 4px. On a 60px-high box it covers 56 to 60, flush with the
                                    // bottom edge.
                                    if (isFocus) {
                                        drawLine(
                                            color = Wa2Colors.Accent,
                                            start = Offset(0f, size.height - 2f),
                                            end = Offset(size.width, size.height - 2f),
                                            strokeWidth = 4f
                                        )
                                    }
                                }
                                .clickable {
                                    // The index passed here is the position in text, not the
                                    // position within the group.
                                    ai.selectChar(idx)
                                }
                                .padding(horizontal = 1.dp, vertical = 0.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // Baseline padding sets the glyph's vertical place, and baseBoxH fixes
                            // the box height, so glyphs line up across boxes.
                            Text(
                                text = sub,
                                color = Wa2Colors.Text,
                                fontSize = 24.sp,
                                lineHeight = 26.sp,
                                softWrap = false,
                                maxLines = 1,
                                style = TIGHT_JP_TEXT_STYLE,
                                modifier = Modifier.paddingFromBaseline(top = 24.sp, bottom = 6.sp)
                            )
                        }
                    }
                }
            }
        }
    }
}
