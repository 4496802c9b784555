package com.syvotia.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val PanelSpacing = Arrangement.spacedBy(8.dp)

@Composable
fun OptionRow(label: String, content: @Composable () -> Unit) {
    // Compact: a stacked layout — label on its own line, control in a full-width row below.
    // Otherwise: a side-by-side row with a minimum-width label column.
    if (LocalCompact.current) {
        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            Text(
                label, color = Wa2Colors.Text, fontSize = 14.sp,
                modifier = Modifier.padding(bottom = 4.dp),
            )
            // Several controls passed in sit side by side.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                content()
            }
        }
    } else {
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                label, color = Wa2Colors.Text, fontSize = 14.sp,
                modifier = Modifier.widthIn(min = 150.dp).padding(end = 12.dp),
            )
            content()
        }
    }
}

@Composable
fun CloseButton(onClose: () -> Unit) {
    // The 48dp minimum keeps the tap area usable even though the glyph is smaller; clickable comes
    // after sizing, so the whole box responds.
    Box(modifier = Modifier.heightIn(min = 48.dp).widthIn(min = 48.dp).clickable(onClick = onClose),
        contentAlignment = Alignment.Center) {
        Text("✕", color = Wa2Colors.Text, fontSize = 22.sp)
    }
}
