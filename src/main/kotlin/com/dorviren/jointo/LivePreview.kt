package com.dorviren.jointo

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * A template playing in a small box: the project [kind] makes ([Templates.create]) is drawn frame
 * by frame at [px] pixels, off the UI thread, at the project's frame rate, over and over.
 */
@Composable
fun LivePreview(kind: TemplateKind, modifier: Modifier = Modifier, px: Int) {
    val p = remember(kind) { Templates.create(kind, kind.label, Aspect.SQUARE, 12, -1, null) }
    var img by remember(kind) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(p, px) {
        // Frames are drawn once and kept, so later loops only swap pictures.
        val frames = HashMap<Int, ImageBitmap>()
        var i = 0
        while (isActive && p.frames.isNotEmpty()) {
            val f = i % p.frames.size
            img = frames.getOrPut(f) {
                withContext(Dispatchers.Default) { Renderer.bitmap(p, f, px, px, RenderOpts()).asImageBitmap() }
            }
            delay((1000L / p.fps.coerceAtLeast(1)))
            i++
        }
    }
    img?.let { Image(it, kind.label, modifier, contentScale = ContentScale.Crop) }
}
