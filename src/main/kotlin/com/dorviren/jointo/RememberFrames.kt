package com.dorviren.jointo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap

/**
 * The frames [render] produces for [key], rendered again whenever the key changes. Until the
 * first render ends the list is empty; on a key change the previous frames stay shown until the
 * new ones are ready.
 */
@Composable
internal fun rememberFrames(key: String, render: suspend () -> List<ImageBitmap>): List<ImageBitmap> {
    val frames = remember { mutableStateOf<List<ImageBitmap>>(emptyList()) }
    LaunchedEffect(key) { frames.value = render() }
    return frames.value
}
