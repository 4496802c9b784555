package com.syvotia.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvotia.android.data.DisplayLang
import com.syvotia.core.text.MessageLayout
import com.syvotia.core.text.TextScale
import kotlin.math.roundToInt

// Font preview card of the config screen: a live sample of the message window at the
// chosen font scale, as two columns or a single column, with a caption summarising the
// resulting layout. The portrait layout is handled by PortraitFontPreviewCard.
@Composable
private fun FontPreviewCard(percent: Int, lang: DisplayLang, portrait: Boolean = false) {
    // Portrait gets its own card; everything below assumes the landscape stage.
    if (portrait) {
        PortraitFontPreviewCard(percent, lang)
        return
    }
    val t = TextScale.factor(percent)
    val density = LocalDensity.current
    val twoCol = lang == DisplayLang.BOTH
    // Stage text size: 28 in two columns, 30 in one, times the scale factor. At t = 1.2 a single
    // column gets 36.
    val textStage = (if (twoCol) 28f else 30f) * t
    // toInt truncates, so a fractional capacity rounds down and the caption never overstates it.
    val maxChars = (if (twoCol) MessageLayout.lineCap(MessageLayout.advColumnWidth(t), textStage, 19f)
                    else MessageLayout.lineCap(MessageLayout.advSingleWidth(), textStage, 34f)).toInt()
    val lines = if (twoCol) 4 else 3
    // Share of the 720-high stage left for the window down to 0.975. If advTop returned 0.7, this
    // gives 0.275, captioned as 28%.
    val windowFrac = 0.975f - MessageLayout.advTop(t, twoCol)

    Column(Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 8.dp)) {
        Text("实时预览 Preview", modifier = Modifier.padding(bottom = 4.dp),
            color = Wa2Colors.TextDim, fontSize = 12.sp)
        BoxWithConstraints(Modifier.fillMaxWidth().widthIn(max = 720.dp)) {
            // Stage coordinates are laid out on a 1152-px wide reference; scale them to the available width.
            val scale = with(density) { maxWidth.toPx() } / 1152f
            fun dpOf(v: Float): Dp = with(density) { (v * scale).toDp() }
            fun spOf(v: Float): TextUnit = with(density) { (v * scale).toSp() }

            val shape = RoundedCornerShape(dpOf(14f))
            // The plate is 1.5 times the name's font size, which is t * 25.
            val nameBarHeight = t * 25f * 1.5f
            // The name plate overlaps the top edge of the window frame by this much.
            val nameOverlap = 0.55f * nameBarHeight
            val fontSize = spOf(textStage)
            val lineHeight = spOf(textStage * 1.5f)

            // Adds the overlap to the window height so the plate's top half fits inside the card.
            Box(Modifier.fillMaxWidth().height(dpOf(windowFrac * 720f + nameOverlap))) {
                // The top padding lowers the frame so the plate can straddle its top edge.
                Box(
                    Modifier.fillMaxSize().padding(top = dpOf(nameOverlap))
                        .clip(shape)
                        .background(Color(0xFF0A1428))
                        .border(1.dp, Wa2Colors.AccentDim, shape)
                        .padding(start = dpOf(22f), top = dpOf(27.5f), end = dpOf(22f))
                ) {
                    if (twoCol) {
                        // Both texts get weight 1f, so the columns split the width left after the
                        // gap equally.
                        Row(Modifier.fillMaxSize()) {
                            Text("「……啊，下雪了呢。今年的冬天，好像也会很冷吧。」",
                                modifier = Modifier.weight(1f), color = Wa2Colors.Text,
                                fontSize = fontSize, lineHeight = lineHeight)
                            // Fixed-width gap with a 1.dp divider centred in it.
                            Box(
                                Modifier.width(dpOf(MessageLayout.advColumnGap(t))).fillMaxHeight(),
                                contentAlignment = Alignment.TopCenter,
                            ) {
                                Box(Modifier.width(1.dp).fillMaxHeight()
                                    .background(Wa2Colors.AccentDim.copy(alpha = 0.45f)))
                            }
                            Text("「……あ、雪だね。今年の冬も、きっと寒くなるね」",
                                modifier = Modifier.weight(1f), color = Wa2Colors.Text,
                                fontSize = fontSize, lineHeight = lineHeight)
                        }
                    } else {
                        Text(
                            if (lang == DisplayLang.JP) "「……あ、雪だね。今年の冬も、きっと寒くなるね」"
                            else "「……啊，下雪了呢。今年的冬天，好像也会很冷吧。」",
                            color = Wa2Colors.Text, fontSize = fontSize, lineHeight = lineHeight,
                        )
                    }
                }
                // Declared after the frame, so the Box draws it on top.
                Box(
                    Modifier.padding(start = dpOf(22f))
                        .height(dpOf(nameBarHeight))
                        .clip(RoundedCornerShape(dpOf(8f)))
                        .background(Color(0xFF16284A))
                        .padding(horizontal = dpOf(22f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("雪菜", color = Wa2Colors.Name, fontSize = spOf(t * 25f))
                }
            }
        }
        // No preset label leaves the suffix empty.
        val suffix = TextScale.presetLabel(percent)?.let { " · $it" } ?: ""
        Text(
            "$percent%$suffix · ${lines}行 × ≤${maxChars}字/行 · 窗口 Window ${(windowFrac * 100).roundToInt()}%",
            modifier = Modifier.padding(top = 4.dp), color = Wa2Colors.TextDim, fontSize = 12.sp,
        )
    }
}
