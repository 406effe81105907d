package com.dorviren.jointo

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.dorviren.jointo.icons.filled.Movie
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The small picture of a recent or trashed item: a project's first frame, rendered off the UI
 * thread; a film (or a project that cannot be drawn) shows an icon on a tinted square.
 */
@Composable
fun RecentThumb(e: RecentEntry, modifier: Modifier = Modifier) {
    val p = e.project
    val img by produceState<ImageBitmap?>(null, p?.id, p?.updatedAt) {
        value = p?.let { withContext(Dispatchers.Default) { renderProjectThumb(it, 160) } }
    }
    Box(modifier.background(HomeColors.navSel), contentAlignment = Alignment.Center) {
        val b = img
        if (b != null) Image(b, null, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        else Icon(Icons.Filled.Movie, null, Modifier.size(20.dp), tint = JointoPurple)
    }
}
