package com.dorviren.jointo

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

// Chip rows for the world and background controls, plus the label formatting and
// value-change handlers used by the world, background tile and layer depth sliders.

@Composable
private fun FlowRowScope.worldPresetItems(
    cur: WorldPreset?,
    state: EditorState,
    wm: Float,
    hm: Float,
) {
    // Keying on state and ordinal keeps each chip's handler stable across recompositions.
    WorldPreset.entries.forEach { pr ->
        JChip(pr.label, cur == pr, onClick = remember(state, pr.ordinal) {
            { state.setWorldMult(pr.wm, pr.hm) }
        })
    }
    // Switching from a preset to custom widens the world to at least 3x.
    JChip(tr("Özel"), cur == null, onClick = remember(cur?.ordinal ?: -1, state, wm, hm) {
        { if (cur != null) state.setWorldMult(max(wm, 3f), hm) }
    })
}

private fun worldMultLabel(it: Float): String = fmt("%.1f×", it)

private fun worldWidthChanged(state: EditorState, hm: Float, v: Float) {
    state.setWorldMult(v, hm)
}

private fun worldHeightChanged(state: EditorState, wm: Float, v: Float) {
    state.setWorldMult(wm, v)
}

@Composable
private fun FlowRowScope.bgModeItems(project: Project, state: EditorState) {
    // Modes match project.bgMode by exact string, so an unlisted mode selects no chip.
    listOf(
        "cover" to tr("Çerçeveyi doldur"),
        "pano" to tr("Panorama"),
        "tile" to tr("Döşe"),
    ).forEach { (m, l) ->
        JChip(l, project.bgMode == m, onClick = remember(state, m) { { state.setBgMode(m) } })
    }
}

private fun bgTileWidthLabel(it: Float): String = "${it.roundToInt()} px"

// A width within 2% of the automatic width is stored as 0 (automatic).
private fun bgTileWidthChanged(state: EditorState, project: Project, auto: Float, v: Float) {
    state.studioEdit("bgTileW") {
        // With an automatic width of 400, values strictly between 392 and 408 become 0. When auto
        // is 0, nothing snaps and v is stored as given.
        project.bgTileW = if (abs(v - auto) < auto * 0.02f) 0f else v
    }
    state.touchAll()
}

/**
 * Cutoff at 0.995 because "%.2f" would print 1.00 from there; 0.996 shows "normal", 0.994 shows
 * "0.99".
 */
private fun depthLabel(it: Float): String =
    if (it >= 0.995f) tr("normal") else fmt("%.2f", it)

private fun layerDepthChanged(state: EditorState, key: String, it: Float) {
    state.setLayerDepth(key, it)
}
