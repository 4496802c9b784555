package com.syvotia.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvotia.android.data.DisplayLang
import com.syvotia.core.text.MessageLayout
import com.syvotia.core.text.TextScale

@Composable
private fun PortraitFontPreviewCard(percent: Int, lang: DisplayLang) {
    val f = TextScale.factor(percent)
    val density = LocalDensity.current
    // Scale applied to the design-page dimensions so the preview is shown at real size
    val sc = 0.57222223f

    Column(
        Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Text("实时预览 Preview · 实际大小 1:1", color = Wa2Colors.TextDim, fontSize = 12.sp,
            modifier = Modifier.padding(bottom = 4.dp))
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Dividing by the density's font scale makes each size render at exactly this many dp,
            // so the preview ignores the system font-size setting.
            fun spOfDp(v: Float): TextUnit = with(density) { v.dp.toSp() }

            val isBoth = lang == DisplayLang.BOTH
            val pedge = 22f * sc
            // Subtracts the box's side padding on both edges. At sc it is 22 × 0.5722 ≈ 12.6 dp
            // per side.
            val availW = maxWidth.value - 2 * pedge
            // Both languages use a slightly smaller base size. At f = 1, one language gives 30 ×
            // 0.5722 ≈ 17.2 dp per character.
            val textPreviewDp = (if (isBoth) 28f else 30f) * sc * f
            val innerGapPreview = MessageLayout.advColumnGap(f) * sc
            // Side-by-side columns only when each column still fits 19 characters
            val isAdv = isBoth && (availW - innerGapPreview) / 2f >= textPreviewDp * 19f
            val capPreview = (if (isAdv) {
                MessageLayout.lineCap((availW - innerGapPreview) / 2f, textPreviewDp, 19f)
            } else {
                // Width for a single column: the width between paddings, less any amount by which
                // one character exceeds the side padding. At most 34 characters per line.
                MessageLayout.lineCap(availW - maxOf(0f, textPreviewDp - pedge), textPreviewDp, 34f)
            }).toInt()
            val textSp = spOfDp(textPreviewDp)
            val lineHeightSp = spOfDp(textPreviewDp * 1.5f)
            // Emblem height is 1.4 times the name's font size. At f = 1 that is 0.5722 × 25 × 1.4
            // ≈ 20.0 dp, so the box starts about 11.0 dp lower.
            val embDp = sc * 25f * f * 1.4f
            // The message box is pushed down so the emblem overlaps its top edge
            val boxTop = 0.55f * embDp
            val boxShape = RoundedCornerShape((sc * 14f).dp)

            Column(
                Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Later children of a Box draw on top, so the emblem, declared after the message
                // box, covers its upper border.
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    Column(
                        Modifier.fillMaxWidth().padding(top = boxTop.dp)
                            .clip(boxShape)
                            .background(Color(0xFF0A1428))
                            .border(1.dp, Wa2Colors.AccentDim, shape = boxShape)
                            .padding(start = pedge.dp, end = pedge.dp, top = (1.25f * pedge).dp, bottom = (0.6f * pedge).dp),
                        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
                    ) {
                        if (isAdv) {
                            // IntrinsicSize.Min lets the divider's fillMaxHeight stretch to the
                            // taller of the two texts instead of the full available height.
                            Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), verticalAlignment = Alignment.Top) {
                                Text("「……啊，下雪了呢。今年的冬天，好像也会很冷吧。」", color = Wa2Colors.Text, fontSize = textSp, lineHeight = lineHeightSp, modifier = Modifier.weight(1f))
                                // The gap's width is the scaled column gap, with a 1 dp line
                                // centred in it.
                                Box(Modifier.width(innerGapPreview.dp).fillMaxHeight(), contentAlignment = Alignment.TopCenter) {
                                    Box(Modifier.width(1.dp).fillMaxHeight().background(Wa2Colors.AccentDim.copy(alpha = 0.45f)))
                                }
                                Text("「……あ、雪だね。今年の冬も、きっと寒くなるね」", color = Wa2Colors.Text, fontSize = textSp, lineHeight = lineHeightSp, modifier = Modifier.weight(1f))
                            }
                        } else if (isBoth) {
                            // Chinese above, Japanese below, separated by a thin line
                            Text("「……啊，下雪了呢。今年的冬天，好像也会很冷吧。」", color = Wa2Colors.Text, fontSize = textSp, lineHeight = lineHeightSp)
                            Box(Modifier.fillMaxWidth().height(18.dp), contentAlignment = Alignment.Center) {
                                Box(Modifier.fillMaxWidth().height(1.dp).background(Wa2Colors.AccentDim.copy(alpha = 0.45f)))
                            }
                            Text("「……あ、雪だね。今年の冬も、きっと寒くなるね」", color = Wa2Colors.Text, fontSize = textSp, lineHeight = lineHeightSp)
                        } else {
                            Text(if (lang == DisplayLang.JP) "「……あ、雪だね。今年の冬も、きっと寒くなるね」" else "「……啊，下雪了呢。今年的冬天，好像也会很冷吧。」", color = Wa2Colors.Text, fontSize = textSp, lineHeight = lineHeightSp)
                        }
                    }

                    // Emblem box with the speaker name
                    Box(
                        Modifier.padding(start = pedge.dp).height(embDp.dp)
                            .clip(RoundedCornerShape((sc * 8f).dp)).background(Color(0xFF16284A))
                            .border(1.dp, Wa2Colors.AccentDim, shape = RoundedCornerShape((sc * 8f).dp))
                            .padding(horizontal = pedge.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("雪菜", color = Wa2Colors.Name, fontSize = spOfDp(sc * 25f * f))
                    }
                }
                // Caption: size label (with named preset if any), layout mode and characters per line
                val presetName = TextScale.presetLabel(percent)
                // When no preset is named, only the percentage is shown.
                val sizeLabel = "$percent%" + (if (presetName != null) " · $presetName" else "")
                val layoutLabel = when {
                    isAdv -> "双栏"
                    isBoth -> "中日上下排"
                    else -> "单语"
                }
                Text("$sizeLabel · $layoutLabel · ≤${capPreview}字/行", color = Wa2Colors.TextDim, fontSize = 12.sp,
                    modifier = Modifier.padding(top = 4.dp))
            }
        }
    }
}
