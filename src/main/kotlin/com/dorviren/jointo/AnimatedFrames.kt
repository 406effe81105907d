package com.dorviren.jointo

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.delay

/** Plays [frames] in a loop, one every [frameMs] milliseconds, fitted into [modifier]'s box. */
@Composable
fun AnimatedFrames(frames: List<ImageBitmap>, modifier: Modifier, frameMs: Long) {
    if (frames.isEmpty()) return
    val index = remember { mutableIntStateOf(0) }
    // Restarts from the first frame when a new list arrives.
    LaunchedEffect(frames, frameMs) {
        index.intValue = 0
        while (true) {
            delay(frameMs)
            index.intValue = (index.intValue + 1) % frames.size
        }
    }
    Image(
        frames[index.intValue % frames.size], contentDescription = null,
        modifier = modifier, contentScale = ContentScale.Fit,
    )
}
