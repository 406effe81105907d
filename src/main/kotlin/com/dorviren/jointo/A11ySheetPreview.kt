/*
 * Renders one frame at the project size times previewScale, applies the chosen color-blindness
 * filter when one is set, and returns null if any step throws.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

/** Denetim sekmesinin önizlemesi (seçili renk körlüğü süzgeciyle). */
internal suspend fun a11ySheetPreview(
    project: Project,
    frame: Int,
    previewScale: Float,
    filter: MutableState<ColorBlind?>,
): ImageBitmap? = runCatching {
    val copy = Json.fromJson(Json.toJson(project))
    val raw = Renderer.bitmap(
        copy, frame, (project.width * previewScale).toInt(),
        (project.height * previewScale).toInt(), RenderOpts())
    // With no filter selected, the unfiltered render is shown.
    val cb = filter.value
    (cb?.apply(raw) ?: raw).asImageBitmap()
}.getOrNull()
