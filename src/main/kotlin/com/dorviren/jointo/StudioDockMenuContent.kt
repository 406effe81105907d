/*
 * Builds the dropdown menu for a dock panel button, plus small helpers that read and write the
 * Compose state behind the dock column and its split handles. Each menu item wraps a
 * DeskLayout-to-DeskLayout transform in dockMenuAction, which closes the menu and then hands the
 * transform to dockChange. Column resizing combines the layout captured at drag start with the
 * measured column height and writes the result to DeskLayouts.active. The split handle helpers
 * only get or set the hover, dragging, coordinates, last-tap and callback states their callers
 * pass in.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.FloatState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp

/** Bir dock panel düğmesinin açılır menüsü: paneli sola/sağa taşıma, başka bir panelin altına
 * yığınlama ve gizleme. */
@Composable
private fun DockMenuContent(
    panel: DeskPanel,
    cs: ColorScheme,
    open: MutableState<Boolean>,
    dropdownMenu: ColumnScope,
) {
    // Reading the active layout once gives every item in this menu the same layout snapshot for
    // this composition.
    val l = DeskLayouts.active
    // A panel on the left gets only the move-right item, a panel on the right gets only move-left,
    // and any other side value shows both.
    val side = l.sideOf(panel)
    // Paneli şu an bulunmadığı dock'a taşı.
    if (side != DockSide.LEFT) {
        // The remember call is keyed on panel, so the same transform lambda survives recomposition
        // until the panel changes.
        val moveLeft = remember(panel) { { layout: DeskLayout -> layout.moveTo(panel, DockSide.LEFT) } }
        DropdownMenuItem(
                text = { Text(tr("Soldaki dock'a taşı (sola ayır)")) },
                onClick = dockMenuAction(open, moveLeft),
                leadingIcon = { Icon(Lucide.LayoutPanelLeft, null,Modifier.size(15.dp)) },
            )
        }
        if (side != DockSide.RIGHT) {
            val moveRight = remember(panel) { { layout: DeskLayout -> layout.moveTo(panel, DockSide.RIGHT) } }
            DropdownMenuItem(
                text = { Text(tr("Sağdaki dock'a taşı")) },
                onClick = dockMenuAction(open, moveRight),
                leadingIcon = { Icon(Lucide.LayoutPanelTop, null,Modifier.size(15.dp)) },
            )
        }
        // Görünen diğer panellerden birinin altına yığınla.
        val others = DeskPanel.entries.filter { it != panel && l.isShown(it) }
        // When no other panel is shown, the divider and the heading are skipped, and the menu goes
        // straight to the hide item.
        if (others.isNotEmpty()) {
            HorizontalDivider()
            Text(tr("Alta yerleştir"), modifier =Modifier.padding(horizontal=16.dp, vertical=6.dp), color=cs.onSurfaceVariant, fontSize=11.sp, fontWeight=FontWeight.ExtraBold)
            for (o in others) {
            // Keying on both panel and o gives each row in the loop its own remembered stacking
            // lambda.
            val stack = remember(panel, o) { { layout: DeskLayout -> layout.stackUnder(panel, o) } }
            DropdownMenuItem(
                    text = { Text(o.label) },
                    onClick = dockMenuAction(open, stack),
                    leadingIcon = { Icon(Lucide.Rows2, null, Modifier.size(15.dp)) },
    )
}
}
// Paneli gizle.
        HorizontalDivider()
        // The hide item is added regardless of which side the panel is on.
        val hide = remember(panel) { { layout: DeskLayout -> layout.hide(panel) } }
        DropdownMenuItem(
            text = { Text(tr("Geçici gizle (kapat)")) },
            onClick = dockMenuAction(open, hide),
            leadingIcon = { Icon(Lucide.CircleSlash, null,Modifier.size(15.dp)) },
        )
    }

/** Menüyü kapatıp yerleşim değişikliğini uygulayan tıklama işlevi. */
private fun dockMenuAction(open: MutableState<Boolean>, f: (DeskLayout) -> DeskLayout): () -> Unit =
{ open.value = false; dockChange(f) }

/** Dock kolonunun ölçülen yüksekliği; sürükleme mesafesi buna bölünerek orana çevrilir. */
private fun dockColumnHeight(colH: FloatState): Float =colH.floatValue

private fun setDockColumnHeight(colH: MutableFloatState, f: Float) {
    colH.floatValue = f
}

/**
 * Stores the measured pixel height as a Float so that dockColumnResize can divide drag distances
 * by it.
 */
private fun onDockColumnSize(colH: MutableFloatState, size: IntSize) {
    setDockColumnHeight(colH, size.height.toFloat())
}

/**
 * Returns the layout stored by setDockColumnStart, or null when none is stored.
 */
private fun dockColumnStart(start: MutableState<DeskLayout?>): DeskLayout? = start.value

private fun setDockColumnStart(start: MutableState<DeskLayout?>, layout: DeskLayout?) {
    start.value = layout
}

/**
 * The new split is computed from the stored start layout, not from DeskLayouts.active. Handle i
 * adjusts split i - 1. For example, dy = 30 on a 600 px column passes 0.05 to resizeSplit.
 */
private fun dockColumnResize(
    side: DockSide,
    i: Int,
    start: MutableState<DeskLayout?>,
    colH: MutableFloatState,
    dy: Float,
) {
    val s =dockColumnStart(start)
    // A null start layout makes the call do nothing. A height of 0, as before the column is
    // measured, would make the division by zero, so that case is skipped too.
    if (s !=null && dockColumnHeight(colH) > 0f) {
        // Sürükleme başlangıcındaki yerleşimden, yüksekliğe oranlanan mesafeyle bölmeyi yeniden boyutlandır.
        DeskLayouts.active = s.resizeSplit(side, i - 1, dy / dockColumnHeight(colH))
    }
}

/** Kolonun bölme oranlarını varsayılana döndürür. */
private fun resetSplitFor(side: DockSide, layout: DeskLayout): DeskLayout = layout.resetSplit(side)

/**
 * Read-only hover flag, so the caller keeps ownership of it.
 */
private fun splitHandleHover(hover: State<Boolean>): Boolean = hover.value

private fun splitHandleDragging(dragging: MutableState<Boolean>): Boolean = dragging.value

/**
 * Tracks whether a handle drag is in progress, separately from hover.
 */
private fun setSplitHandleDragging(dragging: MutableState<Boolean>, value: Boolean) {
    dragging.value = value
}

/**
 * Holds the handle's last reported layout coordinates, or null before it has been positioned.
 */
private fun splitHandleCoords(coords: MutableState<LayoutCoordinates?>): LayoutCoordinates? = coords.value

private fun setSplitHandleCoords(coords: MutableState<LayoutCoordinates?>, coordinates: LayoutCoordinates?) {
    coords.value = coordinates
}

/**
 * Stores the time of the previous tap so the caller can compare it with the next one.
 */
private fun splitHandleLastTap(lastTap: MutableState<Long>): Long = lastTap.value

private fun setSplitHandleLastTap(lastTap: MutableState<Long>, value: Long) {
    lastTap.value = value
}

/**
 * These callback getters read the State at call time, so the latest lambdas passed down are the
 * ones invoked.
 */
private fun splitHandleOnStart(st: State<() -> Unit>): () -> Unit = st.value

private fun splitHandleOnDrag(dr: State<(Float) -> Unit>): (Float) -> Unit = dr.value

private fun splitHandleOnEnd(en: State<() -> Unit>): () -> Unit = en.value

private fun splitHandleOnReset(rs: State<() -> Unit>): () -> Unit = rs.value

/**
 * Called when the handle is positioned, it refreshes the coordinates returned by
 * splitHandleCoords.
 */
private fun onSplitHandlePositioned(coords: MutableState<LayoutCoordinates?>, coordinates: LayoutCoordinates) {
    setSplitHandleCoords(coords, coordinates)
}
