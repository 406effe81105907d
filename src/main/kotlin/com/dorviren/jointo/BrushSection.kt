package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The drawing tools' brush settings in the tool panel: one [BrushRowItem] tile per [Brush], the
 * colour swatches (the last opens [pickColor]) and the size and opacity sliders. They set
 * [EditorState.brush], [EditorState.color], [EditorState.size] and [EditorState.opacity], which
 * the next stroke takes. The fill tool only takes the colour; with the picker the tiles show the colour it took.
 */
@Composable
fun BrushSection(state: EditorState, pickColor: (Int, (Int) -> Unit) -> Unit) {
    val fill = state.tool == Tool.FILL
    if (!fill) {
        val brushes = remember { Brush.entries.toList() }
        val scheme = MaterialTheme.colorScheme
        val item = remember(state, scheme) { BrushRowItem(brushes, state, scheme) }
        LazyRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(
                brushes.size,
                key = BrushRowItemKey({ _, b -> b.name }, brushes),
                contentType = BrushRowContentType(brushes),
            ) { i -> item(this, i) }
        }
    }
    StudioCaption(tr("Renk"))
    FxSwatches(state.color, { state.color = it }) { pickColor(state.color) { state.color = it } }
    if (!fill) {
        StudioSlider(tr("Kalınlık"), state.size, 1f..120f, { "${it.toInt()} px" }, step = 1f) { state.size = it }
        StudioSlider(tr("Opaklık"), state.opacity, 0.05f..1f, ::pct) { state.opacity = it }
    }
}
