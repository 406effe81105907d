/*
 * Lets the user open one image, mark a region on it for each named part, and then hand those
 * regions to edit.applyCuts. While no image is loaded, it shows only a drop-or-click target and
 * returns early. Once an image is loaded, chips choose the current slot and the box or polygon
 * mode. Taps and drags on a letterboxed canvas write image-pixel points into edit.pending. Closing
 * a polygon moves those points into edit.cuts under the current slot, and the canvas redraws both
 * lists on every draw.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.icons.filled.AddPhotoAlternate
import com.dorviren.jointo.icons.filled.CropFree
import com.dorviren.jointo.icons.filled.Polyline
import kotlin.math.abs

/**
 * Panel that cuts a single mascot image into parts, each selected with a box or a polygon.
 */
@Composable
fun CutPanel(edit: SkinEdit) {
    val cs = MaterialTheme.colorScheme

    Text(
        tr(
            "Maskotunun tek görselini aç, her parçayı kutu ya da çokgenle seç. " +
                "Parçalar saydam görsel olarak kesilir ve iskelete oturur."
        ),
        color = cs.onSurfaceVariant,
        fontSize = 12.sp,
        lineHeight = 16.sp,
    )

    val img = edit.cutImage
    // Nothing below this branch is composed while edit.cutImage is null, so the rest of the
    // function can rely on img being non-null.
    if (img == null) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(220.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(cs.surfaceVariant)
                .externalFileDrop(true) { edit.loadCutImage(it.firstOrNull() ?: return@externalFileDrop) }
                .clickable {
                    // The same dialog call is used by the "another image" button below, and both
                    // pass the chosen file to edit.loadCutImage.
                    FileDialogs.open(tr("Tek görselden"), FileDialogs.IMAGES)?.let(edit::loadCutImage)
                },
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Default.AddPhotoAlternate, null, Modifier.size(36.dp), tint = JointoPurple)
                Text(tr("Görseli bırak ya da seç"), fontWeight = FontWeight.Bold)
            }
        }
        return
    }

    // Bölüm seçimi
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each MASKOT_PARTS entry is a key and label pair. Picking a slot clears pending so that
        // points placed for one part do not carry over to the next.
        MASKOT_PARTS.forEach { (key, label) ->
            JChip(label = label, selected = edit.slot == key, onClick = { edit.slot = key; edit.pending.clear() })
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The mode switch clears pending because the two modes read it differently: four box
        // corners versus a free list of polygon vertices.
        JChip(label = tr("Kutu"), selected = !edit.polygon, onClick = { edit.polygon = false; edit.pending.clear() })
        JChip(label = tr("Çokgen"), selected = edit.polygon, onClick = { edit.polygon = true; edit.pending.clear() })
    }

    // Seçim yüzeyi — görselin letterbox alanına çizilir, köşeler görsel % olarak tutulur
    val imgColor = Color(0xFFECE8F5)
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .height(400.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(imgColor),
    ) {
        val cw = constraints.maxWidth.toFloat()
        val ch = constraints.maxHeight.toFloat()
        // Uniform fit, for example: a 800x400 px canvas and a 1000x1000 image give scale =
        // min(0.8, 0.4) = 0.4, dw = dh = 400, offX = 200 and offY = 0. The image is centred, with
        // bars on the sides.
        val scale = minOf(cw / img.width, ch / img.height)
        val dw = img.width * scale
        val dh = img.height * scale
        val offX = (cw - dw) / 2f
        val offY = (ch - dh) / 2f

        // Points are stored in image pixels (what Skins.cut reads), so they still line up after the
        // canvas is resized. Taps in the letterbox bars are clamped to the nearest image edge.
        fun toImagePx(p: Offset) = floatArrayOf(
            ((p.x - offX) / dw).coerceIn(0f, 1f) * img.width,
            ((p.y - offY) / dh).coerceIn(0f, 1f) * img.height,
        )
        // This is the inverse of toImagePx for points inside the image. With the numbers above,
        // image pixel (500, 500) maps to screen (400, 200).
        fun toScreen(n: FloatArray) = Offset(offX + n[0] * scale, offY + n[1] * scale)

        Canvas(
            Modifier
                .fillMaxSize()
                .pointerInput(edit.polygon, edit.slot, img, cw, ch) {
                    detectTapGestures { p ->
                        val n = toImagePx(p)
                        if (edit.polygon) edit.pending.add(n)
                        else edit.pending.add(n)
                    }
                }
                .pointerInput(edit.polygon, edit.slot, img, cw, ch) {
                    // The drag detector is only installed in box mode. In polygon mode this block
                    // ends at once and only taps add points.
                    if (!edit.polygon) {
                        // The drag start is kept here because onDrag only reports the current
                        // position.
                        var start = Offset.Zero
                        detectDragGestures(
                            onDragStart = { start = it; edit.pending.clear(); edit.pending.add(toImagePx(it)) },
                            onDrag = { change, _ ->
                                edit.pending.clear()
                                val a = toImagePx(start); val b = toImagePx(change.position)
                                edit.pending.add(floatArrayOf(minOf(a[0], b[0]), minOf(a[1], b[1])))
                                edit.pending.add(floatArrayOf(maxOf(a[0], b[0]), minOf(a[1], b[1])))
                                edit.pending.add(floatArrayOf(maxOf(a[0], b[0]), maxOf(a[1], b[1])))
                                edit.pending.add(floatArrayOf(minOf(a[0], b[0]), maxOf(a[1], b[1])))
                            },
                        )
                    }
                },
        ) {
            // The offset and size are truncated to whole pixels, so the bitmap can sit up to a
            // pixel away from the float positions computed by toScreen.
            drawImage(
                img,
                dstOffset = IntOffset(offX.toInt(), offY.toInt()),
                dstSize = IntSize(dw.toInt(), dh.toInt()),
            )
            val line = 2.dp.toPx()
            // Biten parçalar
            edit.cuts.forEach { (_, pts) ->
                if (pts.size >= 3) {
                    val path = Path().apply {
                        toScreen(pts[0]).let { moveTo(it.x, it.y) }
                        pts.drop(1).forEach { toScreen(it).let { o -> lineTo(o.x, o.y) } }
                        close()
                    }
                    drawPath(path, JointoPurple.copy(alpha = .25f))
                }
            }
            // Bekleyen seçim
            val pts = edit.pending
            if (edit.polygon && pts.isNotEmpty()) {
                val path = Path().apply {
                    toScreen(pts[0]).let { moveTo(it.x, it.y) }
                    // The pending polygon is drawn as an open polyline without close(), so the
                    // last edge only appears once the region is stored as a cut.
                    pts.drop(1).forEach { toScreen(it).let { o -> lineTo(o.x, o.y) } }
                }
                drawPath(path, JointoPurple, style = Stroke(line))
            } else if (!edit.polygon && pts.size == 4) {
                // The two opposite corners are enough for the rectangle. minOf and abs keep it
                // valid whichever corner is which.
                val a = toScreen(pts[0]); val b = toScreen(pts[2])
                drawRect(
                    JointoPurple,
                    topLeft = Offset(minOf(a.x, b.x), minOf(a.y, b.y)),
                    size = Size(abs(b.x - a.x), abs(b.y - a.y)),
                    style = Stroke(line),
                )
            }
            // Every pending point gets a dot, including the single point added at the start of a
            // drag or by a tap.
            pts.forEach { toScreen(it).let { o -> drawCircle(JointoPurple, 4.dp.toPx(), o) } }
        }
    }

    // The close and clear buttons exist only in polygon mode.
    if (edit.polygon) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            DeskSmallButton(tr("Çokgeni kapat"), Icons.Default.Polyline, Modifier.weight(1f)) {
                // With fewer than three points the press does nothing and leaves pending as it is.
                if (edit.pending.size >= 3) {
                    // Any earlier region for this slot is removed first, so closing again for the
                    // same slot replaces it. toList copies pending, so the clear below does not
                    // empty the stored cut.
                    edit.cuts.removeAll { it.first == edit.slot }
                    edit.cuts.add(edit.slot to edit.pending.toList())
                    edit.pending.clear()
                }
            }
            DeskSmallButton(
                tr("Noktaları sil"), Icons.Default.Delete, Modifier.weight(1f),
                cs.onSurfaceVariant, cs.surfaceVariant,
            ) { edit.pending.clear() }
        }
    }

    if (edit.cuts.isNotEmpty()) {
        Text(
            edit.cuts.joinToString(" · ") { (s, _) -> MASKOT_PARTS.firstOrNull { it.first == s }?.second ?: s },
            fontSize = 12.sp, fontWeight = FontWeight.Bold,
        )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        DeskSmallButton(tr("Parçaları kes"), Icons.Default.CropFree, Modifier.weight(1f)) {
            // applyCuts returns the number of parts cut. Zero sets a prompt to select a part
            // first, and any other count is formatted into the note.
            val n = edit.applyCuts()
            edit.note = if (n == 0) tr("Önce görselde en az bir parça seç") else trf("%d parça kesildi", n)
        }
        DeskSmallButton(
            tr("Başka görsel"), Icons.Default.AddPhotoAlternate, Modifier.weight(1f),
            cs.onSurfaceVariant, cs.surfaceVariant,
        ) {
            FileDialogs.open(tr("Tek görselden"), FileDialogs.IMAGES)?.let(edit::loadCutImage)
        }
    }
}
