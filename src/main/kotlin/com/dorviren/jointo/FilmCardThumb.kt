package com.dorviren.jointo

import androidx.compose.ui.graphics.ImageBitmap

/** Thumbnail for a film's gallery card; null if rendering fails. */
fun filmCardThumb(segs: List<Seg>, f: Film, projects: Map<String, Project>): ImageBitmap? =
    runCatching {
        val w = 320
        // Keeps the film's aspect ratio: 1920×1080 scales to 320×180.
        val h = (320f * f.height / f.width).toInt()
        FilmPlayer.bitmap(segs, 1f, w, h, f, projects).asImageBitmap()
    }.getOrNull()
