package com.dorviren.jointo

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

import com.dorviren.jointo.scene3d.Catalog3D
import com.dorviren.jointo.scene3d.Thumbs3D

import kotlinx.coroutines.CoroutineScope

import org.jetbrains.skia.Image

import kotlin.io.readBytes

/** Loads the 256px 3D thumbnail of [item] from [Thumbs3D] as an ImageBitmap; null when there is none or it fails. */
suspend fun CoroutineScope.thumb3dImage(item: Catalog3D.Item): ImageBitmap? = runCatching {
    // Any exception from ensure, reading or decoding is caught by runCatching and yields null.
    val path = Thumbs3D.ensure(item, 256)
    if (path != null) Image.makeFromEncoded(path.readBytes()).toComposeImageBitmap() else null
}.getOrNull()
