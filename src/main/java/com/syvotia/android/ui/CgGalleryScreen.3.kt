/*
 * Renders one gallery card for a CG group: a 16:9 cover area, a variation-count badge and the
 * group id, drawn dimmed and inert when the group is locked. The cover bitmap is read from the
 * LruCache during composition when possible; otherwise a coroutine decodes it through
 * AssetImageCache on the IO dispatcher and writes the result into both the LRU and the card's
 * state. Locked cards never touch either cache.
 */
package com.syvotia.android.ui

import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvotia.android.render.AssetImageCache
import com.syvotia.core.gallery.CgGroup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
private fun CgGroupCard(
    group: CgGroup,
    coverName: String,
    unlocked: Boolean,
    imageCache: AssetImageCache,
    thumbCache: LruCache<String, ImageBitmap>,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(8.dp)
    // 仅解锁的组才解码缩略图。
    val bmpState = remember(coverName, unlocked) {
        // The state is keyed on both coverName and unlocked, so a new cover or a change in lock
        // status starts from a fresh lookup. A cache hit here lets the thumbnail appear on the
        // first frame with no placeholder.
        mutableStateOf<ImageBitmap?>(if (unlocked) thumbCache.get(coverName) else null)
    }

    // The effect restarts with the same keys as the state above, so a pending decode for an old
    // cover is cancelled rather than written into the new card.
    LaunchedEffect(coverName, unlocked) {
        // This skips the work when the initial lookup already hit, so a cached cover is never
        // decoded twice for the same key pair.
        if (!unlocked || bmpState.value != null) return@LaunchedEffect
        // The LRU is checked again inside the coroutine because an entry may have been added after
        // composition read it. If cgThumb returns null, nothing is cached.
        val bmp = withContext(Dispatchers.IO) {
            // 先查 LRU，未命中再解码并写入缓存
            thumbCache.get(coverName)
                ?: imageCache.cgThumb(coverName)?.also { thumbCache.put(coverName, it) }
        }
        // A null result leaves the placeholder in place. No retry happens until coverName or
        // unlocked changes.
        bmpState.value = bmp
    }

    // Clicks are disabled for locked cards, so onClick fires only for unlocked groups.
    Column(
        modifier = Modifier
            .clip(shape)
            .background(if (unlocked) Color(0x55203050) else Color(0x33141A28))
            .border(1.dp, if (unlocked) Wa2Colors.AccentDim else Color(0x33FFFFFF), shape)
            .clickable(enabled = unlocked, onClick = onClick)
            .padding(6.dp),
    ) {
        // 16:9 image area
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(4.dp))
                .background(Color(0xFF0A0E18)),
            contentAlignment = Alignment.Center,
        ) {
            if (unlocked) {
                val bmp = bmpState.value
                if (bmp != null) {
                    Image(
                        bitmap = bmp,
                        contentDescription = group.id,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    // Shown while the decode is pending, and also permanently when no thumbnail
                    // could be produced.
                    Text("…", color = Wa2Colors.TextDim, fontSize = 13.sp)
                }
            } else {
                // Locked cards show only text and never request an image.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("LOCKED", color = Wa2Colors.TextDim, fontSize = 13.sp,
                         fontWeight = FontWeight.Medium)
                    Text("未解锁", color = Wa2Colors.TextDim, fontSize = 11.sp)
                }
            }
            // 变体数角标
            Text(
                text = "1/${group.variations.size}",
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(0xAA000000))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
            )
            // ID
            Text(
                text = group.id,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(4.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(0xAA000000))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                color = Wa2Colors.Accent,
                fontSize = 11.sp,
            )
        }
    }
}
