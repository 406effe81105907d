/*
 * Provides the arrangement tools of the studio editor: keyboard shortcuts, a desk panel section,
 * selection context menu entries, and canvas drawing for smart guides, gap measurements and lock
 * badges. Shortcuts, buttons and menu entries all call EditorState actions (align, distribute,
 * group, ungroup, lock, copy or paste style), and most enabled flags come from state properties
 * such as canAlign, canDistribute, canGroup and canUngroup. The drawing functions take a mapping
 * `so` from document coordinates to screen offsets. Lock badges and the hover outline first pass
 * element bounds through the layer matrix when one exists, then through `so`.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.icons.automirrored.filled.alignHorizontalLeft
import com.dorviren.jointo.icons.automirrored.filled.alignHorizontalRight
import com.dorviren.jointo.icons.filled.alignHorizontalCenter
import com.dorviren.jointo.icons.filled.alignVerticalBottom
import com.dorviren.jointo.icons.filled.alignVerticalCenter
import com.dorviren.jointo.icons.filled.alignVerticalTop
import com.dorviren.jointo.icons.filled.autoAwesomeMosaic
import com.dorviren.jointo.icons.filled.contentPasteGo
import com.dorviren.jointo.icons.filled.formatPaint
import com.dorviren.jointo.icons.filled.horizontalDistribute
import com.dorviren.jointo.icons.filled.layersClear
import com.dorviren.jointo.icons.filled.lockOpen
import com.dorviren.jointo.icons.filled.verticalDistribute
import kotlin.math.roundToInt

// * Grafik Stüdyosu — Düzen masası bölümü + bağlam menüsü öğeleri +
//   akıllı kılavuz / kilit rozeti çizimi. Nesne hizalama,
//   dağıtma, grup, kilit ve stil panosunu sunar.
private val AlignIcons: Map<AlignOp, ImageVector> = mapOf(
    AlignOp.LEFT to Icons.AutoMirrored.Filled.alignHorizontalLeft,
    AlignOp.HCENTER to Icons.Default.alignHorizontalCenter,
    AlignOp.RIGHT to Icons.AutoMirrored.Filled.alignHorizontalRight,
    AlignOp.TOP to Icons.Default.alignVerticalTop,
    AlignOp.VCENTER to Icons.Default.alignVerticalCenter,
    AlignOp.BOTTOM to Icons.Default.alignVerticalBottom
)

/** Düzen kısayolları — Ctrl+G / Ctrl+Shift+G / Ctrl+Alt+C / Ctrl+Alt+V / Alt+Shift+L. */
fun arrangeShortcut(state: EditorState, key: Key, cmd: Boolean, shift: Boolean, alt: Boolean): Boolean {
    // Each branch runs its action through StudioMenu.once under a name. Any other key combination
    // falls through to return false, so the caller can handle the key itself. Example:
    // Ctrl+Shift+G has cmd and shift set and alt clear, so it ungroups. Ctrl+Alt+G matches no
    // branch because the first branch needs alt to be clear.
    when {
        cmd && !alt && key == Key.G -> if (shift) StudioMenu.once("ungroup") { state.ungroupSelection() } else StudioMenu.once("group") { state.groupSelection() }
        cmd && alt && !shift && key == Key.C -> StudioMenu.once("copyStyle") { state.copyStyle() }
        cmd && alt && !shift && key == Key.V -> StudioMenu.once("pasteStyle") { state.pasteStyle() }
        // Lock is the only shortcut that needs the command modifier to be clear, so
        // Ctrl+Alt+Shift+L does nothing here.
        !cmd && alt && shift && key == Key.L -> StudioMenu.once("lock") { state.lockSelection() }
        else -> return false
    }
    // This is reached only after a branch has matched, and it reports the key as consumed.
    return true
}

/** Düğme yüzeyi: yuvarlak köşeli kutuda ikon, üzerine gelince tonu koyulaşır. */
@Composable
private fun ArrangeIcon(
    icon: ImageVector,
    label: String,
    enabled: Boolean = true,
    shortcut: String? = null,
    size: Int = 34,
    onClick: () -> Unit
) {
    val cs = MaterialTheme.colorScheme
    // The interaction source is remembered across recompositions so the hover state survives.
    // hoverable(src) below is what feeds it.
    val src = remember { MutableInteractionSource() }
    val hover by src.collectIsHoveredAsState()
    JTooltip(label, shortcut) {
        Box(
            Modifier
                .size(size.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(if (hover && enabled) JointoPurple.copy(alpha = 0.14f) else JointoPurple.copy(alpha = 0.06f))
                .hoverable(src)
                .clickable(enabled = enabled, onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            // When disabled, clickable ignores clicks and the icon is greyed to onSurface at 0.28
            // alpha, so both cues change together.
            Icon(icon, label, Modifier.size(18.dp), tint = if (enabled) JointoPurple else cs.onSurface.copy(alpha = 0.28f))
        }
    }
}

/**
 * Builds the Düzen desk section with align and distribute rows, a canvas-reference toggle, group
 * or ungroup, lock, and style copy and paste. The header shows "Grup" or an object count.
 */
@Composable
fun ArrangeSection(state: EditorState, ui: DeskUi) {
    // The value is read and discarded. The read itself is the purpose of the line, so removing it
    // drops whatever dependency the composition takes on tick.
    state.tick
    // n counts what ElementGroups.units returns for the selection, which is not necessarily the
    // raw selection size.
    val n = ElementGroups.units(state.selection).size
    // A group selection wins over the count. A single unit, or no selection, shows no trailing
    // label.
    val trailing = when {
        state.selectionIsGroup() -> tr("Grup")
        n > 1 -> trf("%d nesne", n)
        else -> null
    }
    StudioSection(ui, tr("Düzen"), Icons.Default.alignHorizontalCenter, JointoPink, trailing) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            StudioCaption(tr("Hizala"))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // Icons are laid out in AlignOp declaration order. getValue throws for an entry
                // missing from AlignIcons, so any new AlignOp needs a map entry.
                AlignOp.entries.forEach { op ->
                    ArrangeIcon(AlignIcons.getValue(op), op.label, enabled = state.canAlign) { state.alignSelection(op) }
                }
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            StudioCaption(tr("Dağıt"))
            Row(verticalAlignment = Alignment.CenterVertically) {
                ArrangeIcon(Icons.Default.horizontalDistribute, tr("Yatay eşit dağıt"), enabled = state.canDistribute) {
                    state.distributeSelection(true)
                }
                Box(Modifier.width(6.dp))
                ArrangeIcon(Icons.Default.verticalDistribute, tr("Dikey eşit dağıt"), enabled = state.canDistribute) {
                    state.distributeSelection(false)
                }
                Box(Modifier.width(12.dp))
                // The weight gives the toggle all the remaining row width after the two icons and
                // the spacers.
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    DeskToggle(tr("Tuvale göre"), ArrangePrefs.toCanvas) { ArrangePrefs.changeToCanvas(it) }
                }
            }
            // The single-object hint also covers n == 0.
            HintText(tr(if (n <= 1) "Tek nesne tuvale göre hizalanır." else "Birden çok nesne seçimin kutusuna göre hizalanır; dağıtmak için en az üç nesne gerekir."))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Ungroup replaces Grupla only when ungrouping is possible and grouping is not. In
            // every other case the Grupla button is shown.
            if (state.canUngroup && !state.canGroup) DeskSmallButton(tr("Grubu çöz"), Icons.Default.layersClear, Modifier.weight(1f)) { state.ungroupSelection() }
            else DeskSmallButton(tr("Grupla"), Icons.Default.autoAwesomeMosaic, Modifier.weight(1f)) { state.groupSelection() }
            DeskSmallButton(tr("Kilitle"), Icons.Default.Lock, Modifier.weight(1f)) { state.lockSelection() }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            DeskSmallButton(tr("Stili kopyala"), Icons.Default.formatPaint, Modifier.weight(1f)) { state.copyStyle() }
            DeskSmallButton(tr("Stili yapıştır"), Icons.Default.contentPasteGo, Modifier.weight(1f)) { state.pasteStyle() }
        }
    }
}

/**
 * Renders one context menu row with a leading icon. An optional shortcut hint is formatted by
 * shortcutLabel in small variant-colour text. Without a hint the trailing slot is null.
 */
@Composable
private fun CtxItem(text: String, icon: ImageVector, hint: String? = null, enabled: Boolean = true, onClick: () -> Unit) {
    androidx.compose.material3.DropdownMenuItem(
        text = { Text(text) },
        onClick = onClick,
        leadingIcon = { Icon(icon, null) },
        trailingIcon = if (hint != null) {
            { Text(shortcutLabel(hint), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp) }
        } else null,
        enabled = enabled
    )
}

// * Seçim bağlam menüsü — toplu hizalama ikonları + gruplama + kilit.
@Composable
fun ArrangeCtxItems(state: EditorState, close: () -> Unit) {
    // These align icons pass no enabled flag, so they use the default of true. The desk section
    // instead gates them by canAlign.
    Row(Modifier.padding(horizontal = 10.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
        AlignOp.entries.forEach { op ->
            ArrangeIcon(AlignIcons.getValue(op), op.label, size = 30) {
                // The menu is closed before the state action runs.
                close(); state.alignSelection(op)
            }
        }
        // This blank 4dp-wide box separates the align icons from the distribute icons.
        Box(Modifier.width(4.dp).height(30.dp))
        // The third positional argument is enabled, so distribution is gated by canDistribute here
        // as in the desk section.
        ArrangeIcon(Icons.Default.horizontalDistribute, tr("Yatay eşit dağıt"), state.canDistribute, size = 30) {
            close(); state.distributeSelection(true)
        }
        ArrangeIcon(Icons.Default.verticalDistribute, tr("Dikey eşit dağıt"), state.canDistribute, size = 30) {
            close(); state.distributeSelection(false)
        }
    }
    // Group and ungroup are tested independently, so both, either or neither can appear.
    if (state.canGroup) CtxItem(tr("Grupla"), Icons.Default.autoAwesomeMosaic, "Ctrl+G") { close(); state.groupSelection() }
    if (state.canUngroup) CtxItem(tr("Grubu çöz"), Icons.Default.layersClear, "Ctrl+Shift+G") { close(); state.ungroupSelection() }
    CtxItem(tr("Kilitle"), Icons.Default.Lock, "Alt+Shift+L") { close(); state.lockSelection() }
    CtxItem(tr("Stili kopyala"), Icons.Default.formatPaint, "Ctrl+Alt+C") { close(); state.copyStyle() }
    // Paste is enabled only while StyleBoard.clip holds a copied style.
    CtxItem(tr("Stili yapıştır"), Icons.Default.contentPasteGo, "Ctrl+Alt+V", enabled = StyleBoard.clip != null) { close(); state.pasteStyle() }
    HorizontalDivider()
}

// * Kilitli nesneye isabet eden bağlam menüsü — yalnız kilit açma.
@Composable
fun LockedCtxItem(state: EditorState, hit: Pair<Int, Element>, close: () -> Unit) {
    // hit.first is the layer index, and it is passed to unlockElement together with the element.
    CtxItem(tr("Kilidi aç"), Icons.Default.lockOpen) { close(); state.unlockElement(hit.first, hit.second) }
    HorizontalDivider()
}

// * Akıllı kılavuzlar, dağıtma boşlukları + ölçü etiketleri — tuvalde.
fun DrawScope.drawSmartGuides(state: EditorState, tm: TextMeasurer, so: (Float, Float) -> Offset) {
    // With no current snap guides, nothing is drawn.
    val g = state.snapGuides ?: return
    val ds = density
    // Each line is drawn twice: a 3px-per-density white halo, then a 1.4 pink stroke on top. The
    // pink stroke is dashed when the line has its canvas flag. For vertical lines pos is x and
    // a..b is the y span; otherwise the roles swap.
    g.lines.forEach { l ->
        val p1 = if (l.vertical) so(l.pos, l.a) else so(l.a, l.pos)
        val p2 = if (l.vertical) so(l.pos, l.b) else so(l.b, l.pos)
        drawLine(Color.White.copy(alpha = 0.7f), p1, p2, strokeWidth = 3f * ds)
        drawLine(
            JointoPink, p1, p2, strokeWidth = 1.4f * ds,
            pathEffect = if (l.canvas) PathEffect.dashPathEffect(floatArrayOf(8f * ds, 5f * ds)) else null
        )
    }
    g.gaps.forEach { gp ->
        if (gp.b - gp.a < 0.5f) return@forEach
        val p1 = if (gp.horizontal) so(gp.a, gp.at) else so(gp.at, gp.a)
        val p2 = if (gp.horizontal) so(gp.b, gp.at) else so(gp.at, gp.b)
        drawLine(JointoPink, p1, p2, strokeWidth = 2f * ds, cap = StrokeCap.Round)
        val d = p2 - p1
        // The length is clamped away from zero so the perpendicular division below cannot divide
        // by zero.
        val nl = d.getDistance().coerceAtLeast(0.001f)
        // This is the unit normal scaled to 5 density pixels. Example: d = (100, 0) gives perp =
        // (0, 5·ds), so each end tick is 10·ds long.
        val perp = Offset(-d.y / nl, d.x / nl) * (5f * ds)
        drawLine(JointoPink, p1 - perp, p1 + perp, strokeWidth = 2f * ds, cap = StrokeCap.Round)
        drawLine(JointoPink, p2 - perp, p2 + perp, strokeWidth = 2f * ds, cap = StrokeCap.Round)
        // The label is the gap in document units, rounded: 23.6 becomes "24".
        val lay = tm.measure((gp.b - gp.a).roundToInt().toString(), TextStyle(color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold))
        val mid = (p1 + p2) / 2f
        // The pill adds 10·ds to the text width and 4·ds to its height. A corner radius of h/2
        // makes the ends fully round.
        val w = lay.size.width + 10f * ds; val h = lay.size.height + 4f * ds
        val tl = Offset(mid.x - w / 2f, mid.y - h / 2f)
        drawRoundRect(JointoPink, tl, Size(w, h), cornerRadius = CornerRadius(h / 2f))
        drawText(lay, topLeft = Offset(mid.x - lay.size.width / 2f, mid.y - lay.size.height / 2f))
    }
}

// * Kilit rozeti: beyaz halkalı daire içinde asma kilit.
private fun DrawScope.lockGlyph(l: Offset, strong: Boolean) {
    val ds = density
    // The badge radius is 9·ds. The white disc underneath is 1.5·ds larger, which shows as a ring.
    val r = 9f * ds
    drawCircle(Color.White, radius = r + 1.5f * ds, center = l)
    // strong uses pink for the hovered element; otherwise a muted grey is used.
    drawCircle(if (strong) JointoPink else Color(0xFF6C6585).copy(alpha = 0.9f), radius = r, center = l)
    val bw = 8f * ds; val bh = 6f * ds
    drawRoundRect(Color.White, Offset(l.x - bw / 2f, l.y - 1f * ds), Size(bw, bh), cornerRadius = CornerRadius(1.5f * ds))
    // The arc's 6×8 box spans y−5·ds to y+3·ds, so its centre row is y−1·ds. The upper
    // half-ellipse therefore ends exactly on the top edge of the body rectangle.
    drawArc(Color.White, startAngle = 180f, sweepAngle = 180f, useCenter = false, topLeft = Offset(l.x - 3f * ds, l.y - 5f * ds), size = Size(6f * ds, 8f * ds), style = Stroke(width = 1.6f * ds))
}

// * Kilitli nesnelerin sağ üst köşesine kilit rozeti.
fun DrawScope.drawLockBadges(state: EditorState, so: (Float, Float) -> Offset) {
    // Each entry pairs a layer index with a locked element.
    state.lockedElements().forEach { (li, e) ->
        val b = state.elementBounds(e)
        // Bounds with a non-finite top-right corner, such as empty bounds, get no badge.
        if (!b.right.isFinite() || !b.top.isFinite()) return@forEach
        val p = floatArrayOf(b.right, b.top)
        // The top-right corner is mapped through the layer matrix in place. Without a matrix it is
        // used unmapped.
        state.layerMatrix(li)?.mapPoints(p)
        lockGlyph(so(p[0], p[1]), strong = false)
    }
}

// * Kilitli nesnenin üzerine gelince — kilit rozetiyle birlikte kesik çerçeve.
fun DrawScope.drawLockedHover(state: EditorState, li: Int, e: Element, so: (Float, Float) -> Offset) {
    val b = state.elementBounds(e)
    // The corners are stored as top-left, top-right, bottom-right, bottom-left, which gives the
    // outline a closed winding.
    val pts = floatArrayOf(b.left, b.top, b.right, b.top, b.right, b.bottom, b.left, b.bottom)
    // Mapping all four corners lets a transformed layer produce a rotated or skewed quadrilateral
    // rather than an axis-aligned box.
    state.layerMatrix(li)?.mapPoints(pts)
    val path = androidx.compose.ui.graphics.Path()
    repeat(4) { k ->
        val q = so(pts[k * 2], pts[k * 2 + 1])
        if (k == 0) path.moveTo(q.x, q.y) else path.lineTo(q.x, q.y)
    }
    path.close()
    drawPath(path, JointoPink.copy(alpha = 0.8f), style = Stroke(width = 1.3f * density, pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f * density, 4f * density))))
    // pts[2] and pts[3] are the mapped top-right corner. This is the same spot drawLockBadges
    // uses, so the strong badge covers the plain one.
    lockGlyph(so(pts[2], pts[3]), strong = true)
}

/** Seçimin tamamı aynı gruptaki birden çok nesne mi? */
fun EditorState.selectionIsGroup(): Boolean {
    // The selection is a group only when more than one element shares a single non-null group.
    // Example: two elements in group 5 give true, while one element, mixed groups or a null group
    // give false. On an empty selection the size check fails first, so g.first() is never reached
    // on an empty set.
    val g = selection.map { it.group }.toSet()
    return selection.size > 1 && g.size == 1 && g.first() != null
}
