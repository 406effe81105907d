package com.dorviren.jointo

import androidx.compose.ui.graphics.ImageBitmap
import com.dorviren.jointo.gfx.Bitmap
import java.io.File

/** The brand logo stored at [path] as a picture; null when the file is missing or not an image. */
fun loadLogo(path: String): ImageBitmap? =
    runCatching { Bitmap.decode(File(path).readBytes())?.asImageBitmap() }.getOrNull()
