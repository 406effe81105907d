/*
 * Builds three private composables for bubble-appearance controls: a scrolling row of color
 * swatches ending in a custom-color button, a row of icon toggles, and a tile that previews one
 * bubble shape. The swatches and toggles keep no selection state of their own. The caller passes
 * the selection in and gets picks back through callbacks. ShapeTile builds a throwaway TextEl and
 * asks Bubbles for its path and dots. It then paints them through the project's gfx canvas,
 * wrapped around the Compose native canvas and scaled to fit the tile.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.gfx.Paint
import kotlin.math.min

// ── Bubble appearance UI — shape picker, swatches, toggle buttons

@Composable
private fun Swatches(colors: List<Int>, selected: Int, onPick: (Int) -> Unit, onCustom: () -> Unit) {
    // Each color int is its own item key, so the list must not repeat a color. The custom button's
    // string key cannot clash with those Int keys.
    androidx.compose.foundation.lazy.LazyRow(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 2.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // swatches scroll horizontally;
        // the `+` is just another fixed-size item on the end of the row.
        items(colors, key = { it }) { c ->
            val on = c == selected
            // The 3dp padding sits inside the ring and before the clip, which leaves a gap between
            // the ring and the colored disc. Because clickable comes after the padding, both the
            // ripple and the hit area are the inner disc.
            Box(
                Modifier
                    .size(touchSize(34.dp))
                    .then(if (on) Modifier.border(2.dp, MaterialTheme.colorScheme.onSurface, CircleShape) else Modifier.border(1.dp, Hair, CircleShape))
                    .padding(3.dp)
                    .clip(CircleShape)
                    .background(Color(c))
                    .clickable { onPick(c) },
            )
        }
        // This button has no inner padding, so its ring hugs the edge. A tap calls onCustom with
        // no color, so choosing a color is left to the caller.
        item(key = "custom-color") {
            Box(
                Modifier
                    .size(touchSize(34.dp))
                    .border(1.dp, Hair, CircleShape)
                    .clip(CircleShape)
                    .clickable { onCustom() },
                contentAlignment = Alignment.Center,
            ) { Text("+", fontSize = 20.sp, fontWeight = FontWeight.Light) }
        }
    }
}

/**
 * Each Triple holds an icon, its content description and whether the cell is on. Any number of
 * cells can be on at once, and a tap reports only the cell's index.
 */
@Composable
private fun IconToggleRow(items: List<Triple<ImageVector, String, Boolean>>, onPick: (Int) -> Unit) {
    val cs = MaterialTheme.colorScheme
    // selected cells sit on the shared primary gradient with a white glyph;
    // the others are transparent with an onSurface glyph.
    Row(
        Modifier.wrapContentWidth().clip(RoundedCornerShape(8.dp)),
        horizontalArrangement = Arrangement.spacedBy(4.dp),   // breathing room between cells
    ) {
        // The remember is keyed on onPick and i, so each cell keeps the same click lambda across
        // recompositions until the callback or its position changes.
        items.forEachIndexed { i, (icon, label, on) ->
            val onClick = remember(onPick, i) { { onPick(i) } }
            Box(Modifier.size(touchSize(32.dp), touchSize(30.dp))
                .clip(RoundedCornerShape(8.dp))                // each cell rounded on its own
                .background(if (on) primaryGradient else SolidColor(Color.Transparent))
                .clickable(onClick = onClick),
                contentAlignment = Alignment.Center) {
                Icon(icon, label, Modifier.size(17.dp),
                    tint = if (on) Color.White else cs.onSurface)
            }
        }
    }
}

@Composable
private fun ShapeTile(shape: Bubble, sel: Boolean, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val bg = if (sel) cs.primary.copy(0.10f) else cs.background
    val bd = if (sel) cs.primary else cs.outline.copy(0.20f)
    Column(Modifier.width(touchSize(80.dp)).neuCard(RoundedCornerShape(12.dp), if (sel) 0.dp else 1.5.dp)
        .clip(RoundedCornerShape(12.dp)).background(bg)
        .clickable(onClick = onClick).padding(vertical = 5.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Canvas(Modifier.fillMaxWidth().height(46.dp).padding(horizontal = 4.dp)) {
            // The bubble is laid out in a fixed logical box of 80 by 46 units, whatever the
            // canvas's pixel size.
            val w = 80f; val h = 46f
            // The TextEl exists only to feed Bubbles.shape; the fields that matter here are its
            // box size and stroke width.
            val e = TextEl("", 0f, 0f, 12f, 0, TextFont.ROUND, shape, -1, -22f, 34f); e.bw = w; e.bh = h; e.stroke = 3f
            // A uniform scale fits the box plus margins of 8 by 26 units. For example, a 72 by 46
            // px canvas gives sx = 72/88 ≈ 0.82 and sy = 46/72 ≈ 0.64, so s ≈ 0.64.
            val sx = size.width / (w + 8f); val sy = size.height / (h + 26f); val s = min(sx, sy)
            val g = com.dorviren.jointo.gfx.Canvas(drawContext.canvas.nativeCanvas)
            // This save is paired with the restore at the end, so the translate and scale do not
            // leak into later drawing.
            g.save()
            // Drawing coordinates are centered on the canvas and lifted by 6 logical units, scaled
            // by s.
            g.translate(size.width / 2f, size.height / 2f - 6f * s)
            g.scale(s, s)
            // The NONE shape has no outline, so the tile shows sample lettering instead.
            if (shape == Bubble.NONE) {
                val p = Paint(1).apply {
                    this.color = 0xFF6C4DF5.toInt(); textSize = 26f; typeface = Bubbles.face(TextFont.ROUND, true, false)
                }
                g.drawText("Aa", -17f, 9f, p)
            } else {
                val sh = Bubbles.shape(e, w, h)
                val fill = Paint(1).apply { this.color = 0xFFFFFFFF.toInt() }
                val line = Paint(1).apply {
                    style = Paint.Style.STROKE
                    strokeWidth = 3f; this.color = 0xFF1F1B2E.toInt(); strokeJoin = Paint.Join.ROUND
                }
                // The WHISPER outline is dashed, 7 units on and 5 off, by setting the path effect
                // on the underlying Skia paint.
                if (shape == Bubble.WHISPER) line.sk.pathEffect = org.jetbrains.skia.PathEffect.makeDash(floatArrayOf(7f, 5f), 0f)
                // Fill is drawn before stroke so the outline stays on top.
                g.drawPath(sh.path, fill); g.drawPath(sh.path, line)
                var j = 0
                // The dots array is flat triples of x, y and radius. The loop stops when fewer
                // than three values remain, so a partial trailing triple is ignored.
                while (j + 2 < sh.dots.size) {
                    g.drawCircle(sh.dots[j], sh.dots[j + 1], sh.dots[j + 2], fill)
                    g.drawCircle(sh.dots[j], sh.dots[j + 1], sh.dots[j + 2], line)
                    j += 3
                }
            }
            g.restore()
        }
        // Labels may wrap to two lines.
        Text(shape.label, fontSize = 9.5.sp, fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center, lineHeight = 11.sp, maxLines = 2, color = cs.onSurface)
    }
}
