/*
 * Shows the cutting panel of a skin editor, where the user marks parts of the cut image that are
 * added to the currently selected slot. The cut bitmap is scaled to the panel width with its
 * proportions kept. Pointer positions are converted back to image coordinates and passed to the
 * SkinEdit, either as a dragged rectangle (applyRegion) or as tapped polygon points (addPoly).
 * Saved cuts are drawn as filled, outlined polygons coloured by slot, along with the rectangle
 * being dragged and any pending polygon points. All state except the transient drag rectangle
 * lives in the SkinEdit.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

private val SLOT_ORDER = listOf("helmet", "chest", "boots", "sword", "axe", "shield", "bow", "pickaxe")
private val CUT_COLORS = listOf(
    0xFFE53935L, 0xFF1E88E5L, 0xFF43A047L, 0xFFFB8C00L,
    0xFF8E24AAL, 0xFF00ACC1L, 0xFFFDD835L, 0xFF6D4C41L
)

/** Nupjovimų panelė — PABRĖŽTI srityje arba daugiakampiu apeiti kontūrą → papildys pasirinktą slotą. */
@Composable
private fun CutPanel(edit: SkinEdit) {
    // Keyed on cutBitmap, so displayImage runs again only when a different bitmap object is
    // assigned.
    val img = remember(edit.cutBitmap) { edit.cutBitmap.displayImage() }

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
        modifier = Modifier.fillMaxWidth()
    ) {
        // The regex drops everything from the first " (" of the slot label onward, so any
        // parenthesised suffix is left out of the heading.
        Text("Nupjovimai — pabraukite sritį arba apeikite kontūrą: papildo „${SkinSlots.label(edit.slot).replace(Regex(" \\(.*"), "")}“",
            fontWeight = FontWeight.SemiBold, fontSize = 13.sp, modifier = Modifier.weight(1f))
        // Undo appears only while undoCutsLeft is positive, and Clear only while at least one cut
        // exists.
        if (edit.undoCutsLeft > 0)
            TextButton(onClick = { edit.undoCut() }) { Text("Atšaukti") }
        if (edit.cuts.isNotEmpty())
            TextButton(onClick = { edit.clearCuts() }) { Text("Valyti") }
    }

    val shape = RoundedCornerShape(10.dp)
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Mastelis ir poslinkis, kad nupjovimo paveikslėlis tilptų drobėje išlaikydamas proporcijas.
        val canvasW = constraints.maxWidth.toFloat()
        // The height comes from the image aspect ratio, so both ratios in k are equal and ox, oy
        // are zero apart from float rounding; e.g. a width of 640 with a 64x32 image gives canvasH
        // 320 and k 10.
        val canvasH = canvasW * edit.cutSize.height / edit.cutSize.width
        val k = minOf(canvasW / edit.cutSize.width, canvasH / edit.cutSize.height)
        val ox = (canvasW - edit.cutSize.width * k) / 2f
        val oy = (canvasH - edit.cutSize.height * k) / 2f
        // Holds the drag start and current corner in image coordinates; keyed on the slot, so
        // switching slots discards an unfinished drag.
        var drag by remember(edit.slot) { mutableStateOf<Pair<FloatArray, FloatArray>?>(null) }

        // Inverts the drawing transform and clamps to the image; with k 10 and ox 0, a touch at x
        // 655 gives 65.5, clamped to 64.
        fun toImg(o: Offset): FloatArray =
            floatArrayOf(((o.x - ox) / k).coerceIn(0f, edit.cutSize.width.toFloat()),
                ((o.y - oy) / k).coerceIn(0f, edit.cutSize.height.toFloat()))

        Canvas(modifier = Modifier.fillMaxWidth().aspectRatio(edit.cutSize.width.toFloat() / edit.cutSize.height)
            .border(1.dp, if (edit.drawMode != DrawMode.NONE) JointoPurple else MaterialTheme.colorScheme.outline, shape)
            .pointerInput(edit, edit.drawMode, edit.cutSize, edit.mask, k, ox, oy) {
                // Perbraukimas (pabrėžimas). Daugiakampyje taškus deda bakstelėjimai žemiau.
                if (edit.drawMode == DrawMode.POLY) return@pointerInput
                // Drag start sets both corners to the same point, and each move replaces only the
                // end corner. On release applyRegion gets the two corners and the drag is cleared.
                // A cancel clears it without applying anything.
                detectDragGestures(
                    onDragStart = { o -> drag = toImg(o).let { it to it } },
                    onDrag = { change, _ ->
                        change.consume()
                        drag?.let { (s, _) -> drag = s to toImg(change.position) }
                    },
                    onDragEnd = { drag?.let { (s, e) -> edit.applyRegion(s, e); drag = null } },
                    onDragCancel = { drag = null }
                )
            }
            .then(
                if (edit.drawMode == DrawMode.POLY) Modifier.pointerInput(edit, k, ox, oy) {
                    // In POLY mode each tap adds one vertex, already in image coordinates.
                    detectTapGestures { o -> edit.addPoly(toImg(o)) }
                } else Modifier
            )) {
            // Draws at the same offset and scale that toImg inverts, so the marks line up with the
            // pixels.
            drawImage(img, dstOffset = IntOffset(ox.toInt(), oy.toInt()),
                dstSize = IntSize((edit.cutSize.width * k).toInt(), (edit.cutSize.height * k).toInt()))

            // Forward transform from image to canvas coordinates, the inverse of toImg.
            fun FloatArray.toOffset(): Offset = Offset(ox + this[0] * k, oy + this[1] * k)

            edit.cuts.forEach { (slot, poly) ->
                val color = Color(CUT_COLORS[SLOT_ORDER.indexOf(slot).coerceAtLeast(0) % CUT_COLORS.size])
                val p = Path()
                // Each cut is a slot and polygon pair; the path is closed, filled at 18% alpha,
                // then stroked in full colour.
                poly.forEachIndexed { i, v -> if (i == 0) p.moveTo(v.toOffset().x, v.toOffset().y) else p.lineTo(v.toOffset().x, v.toOffset().y) }
                p.close()
                drawPath(p, color.copy(alpha = 0.18f))
                drawPath(p, color, style = Stroke(2.5f.dp.toPx()))
            }
            // min and abs normalise the corners, so a drag in any direction gives a rectangle with
            // positive size.
            drag?.let { (a, b) ->
                val ax = a.toOffset(); val bx = b.toOffset()
                drawRect(color = JointoPurple, topLeft = Offset(minOf(ax.x, bx.x), minOf(ax.y, bx.y)),
                    size = Size(abs(ax.x - bx.x), abs(ax.y - bx.y)),
                    style = Stroke(2.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 8f))))
            }
            // Pending points are drawn as an open polyline, without close, with a dot on every
            // vertex.
            if (edit.pending.isNotEmpty()) {
                val p = Path()
                edit.pending.forEachIndexed { i, v -> val o = v.toOffset()
                    if (i == 0) p.moveTo(o.x, o.y) else p.lineTo(o.x, o.y) }
                drawPath(p, JointoPurple, style = Stroke(2.dp.toPx()))
                edit.pending.forEach { v -> drawCircle(JointoPurple, 4.dp.toPx(), v.toOffset()) }
            }
        }
    }
    if (edit.cuts.isNotEmpty()) {
        // Counts only the cuts of the current slot, while the list names the slot of every cut,
        // repeating a slot for each of its cuts.
        val own = edit.cuts.count { it.first == edit.slot }
        Text("Šiam slotui: $own · visi: ${edit.cuts.joinToString { SkinSlots.label(it.first) }}",
            fontSize = 11.sp, color = jointoMuted)
    }
    // Only POLY has its own hint; every other mode, NONE included, shows the drag hint.
    Text(when (edit.drawMode) {
        DrawMode.POLY -> "Bakstelėkite kontūro taškus — apvalkite slotą (min. 3 taškai), po to „Baigti“."
        else -> "Pabraukite pelytės klavišu sritį, kurią nupjausti (papildo kontūrą). Per „Polis“ — apeikite tiksliai."
    }, fontSize = 11.sp, color = jointoMuted)
}
