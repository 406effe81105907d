/*
 * Builds the inspector controls for a text element's speech bubble: a grid of shape tiles, then
 * sliders, toggles and swatches that appear only when the chosen shape supports them. Values are
 * read from the element and from the computed layout size, and changes are written through setters
 * that take the editor state.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.min

// ══════════════════════════════════════════════════════════════════════
// § KONUŞMA BALONU INSPECTOR'U
// ══════════════════════════════════════════════════════════════════════

@Composable
private fun ColumnScope.BubbleInspectorSection(
    e: TextEl, state: EditorState, lay: BubbleLayout,
    scale: Float, pickColor: (Int, (Int) -> Unit) -> Unit,
) {
    // Şekil — 3 sütunlu mozaik kutular.
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Shapes are split into rows of three. If the shape count is not a multiple of three, the
        // last row holds fewer tiles, and since each tile has weight 1 they widen to fill that
        // row.
        Bubble.entries.chunked(3).forEach { row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { b ->
                    ShapeTile(
                        bubble = b, selected = e.bubble == b,
                        modifier = Modifier.weight(1f), onClick = { selectBubble(b, state) },
                    )
                }
            }
        }
    }

    // Like the other sliders here, onChange is an empty lambda, so the state changes only when the
    // drag is committed.
    if (e.bubble.cornered) StudioSlider(tr("Köşe yuvarlaklığı"), Bubbles.corner(e), 0f..1f, {},
        onCommit = { setCorner(state, it) })

    if (e.bubble.tailed) {
        DeskToggle(tr("Kuyruk"), e.tail, tr("Ucunu tuvalde karakterin ağzına sürükle.")) { setTail(state, it) }
        if (e.tail) {
            // The upper bound is 60% of the shorter side, with a floor of 10. A 200×80 bubble
            // gives 0..48, and a 12×12 bubble gives 7.2, which is raised to 10.
            StudioSlider(tr("Kuyruk genişliği"), Bubbles.tailWidth(e, lay.w, lay.h),
                0f..(min(lay.w, lay.h) * 0.60f).coerceAtLeast(10f), {},
                onCommit = { setTailWidth(state, it) })
            StudioSlider(tr("Kuyruk kıvrımı"), e.tailCurve, -1f..1f, {},
                onCommit = { setTailCurve(state, it) })
        }
    }

    // ── Renk & kenar ──
    if (e.bubble != Bubble.NONE) {
        // The scale is floored at 0.5, so the maximum stroke is never below 12. A scale of 2 gives
        // 0..48.
        StudioSlider(tr("Kenar kalınlığı"), Bubbles.stroke(e), 0f..(24f * scale.coerceAtLeast(0.5f)), {},
            onCommit = { setStroke(state, it) })
        StudioCaption(tr("Kenar rengi"))
        Swatches(StrokeSwatches, e.strokeColor,
            onSelect = { setStrokeColor(state, it) },
            onPick = { pickColor(e.strokeColor) { c -> onStrokeColorPicked(state, c) } })
        StudioCaption(tr("Dolgu rengi"))
        Swatches(FillSwatches, e.bubbleColor,
            onSelect = { setBubbleColor(state, it) },
            onPick = { pickColor(e.bubbleColor) { c -> onBubbleColorPicked(state, c) } })
        DeskToggle(tr("Gölge"), e.shadow) { setShadow(state, it) }
    }

    // ── Boşluk & boyut ──
    StudioSlider(tr("İç boşluk"), Bubbles.padX(e), 0f..(80f * scale.coerceAtLeast(0.5f)), {},
        onCommit = { setPadX(state, it) })
    StudioSlider(tr("Genişlik"), lay.w, (40f * scale)..(state.project.width * 1.2f), {},
        onCommit = { setWidth(state, it) })
    // The height slider is hidden when the fit is GROW.
    if (e.fit != TextFit.GROW) StudioSlider(tr("Yükseklik"), lay.h, (30f * scale)..(state.project.height * 1.2f), {},
        onCommit = { setHeight(state, it) })
    StudioSlider(tr("Açı"), e.rot, -180f..180f, {},
        onCommit = { setRot(state, it) })
}
