package com.dorviren.jointo

import androidx.compose.ui.graphics.ImageBitmap

/** Projenin ilk pankartından ufak önizleme üretir; hata → null. */
fun renderProjectThumb(project: Project, widthPx: Int): ImageBitmap? = runCatching {
    // A widthPx of 200 on a 1000×500 project gives a height of 100, and on a 4000×100 project it
    // is raised to 60.
    Renderer.bitmap(
        project,
        frameIndex = 0,
        w = widthPx,
        // Yükseklik projenin oranından hesaplanır ve 60–720 arasına sınırlanır.
        h = (widthPx * project.height).toFloat().div(project.width).toInt().coerceIn(60, 720),
        o = RenderOpts(),
    ).asImageBitmap()
}.getOrNull()
