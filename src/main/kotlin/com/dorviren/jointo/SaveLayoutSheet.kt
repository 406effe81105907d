/*
 * Holds the save-layout sheet and small helpers for dragging and docking panels. The sheet trims
 * the typed name and checks it against the saved layouts. It saves only when the name is non-empty
 * and the limit is not hit, and closes after a successful save. The drag helpers move or stack
 * panels, store header and ghost coordinates, and keep drop targets in the shared DockDrag.targets
 * map keyed by id.
 */
package com.dorviren.jointo

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

@Composable
fun SaveLayoutSheet(onDismiss: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // Starts from the currently named layout, or empty when none is named, so saving again under
    // that name counts as an existing entry.
    val textState = remember { mutableStateOf(DeskLayouts.named ?: "") }
    val text by textState
    val focus = remember { FocusRequester() }
    val name = text.trim()
    val exists = DeskLayouts.saved.any { it.name == name }
    // A new name cannot be added once 20 layouts are saved; overwriting an existing one is still allowed.
    val full = !exists && DeskLayouts.saved.size >= DeskBundle.MAX_SAVED
    // Keyed on name, full and onDismiss so the remembered lambda always sees current values; the
    // sheet closes only when saveAs reports success.
    val save = remember(name, full, onDismiss) {
        {
            if (name.isNotEmpty() && !full && DeskLayouts.saveAs(name)) onDismiss()
        }
    }

    JSheet(
        tr("Düzeni kaydet"),
        tr("Panellerin yeri ve boyutları bu adla saklanır; Görünüm › Çalışma alanı menüsünden geri çağırırsın."),
        onDismiss,
    ) {
        SaveLayoutSheetContent(cs, full, exists, focus, name, save, onDismiss, textState)
    }
}

// ════════════════════════════════════════════════════════════════════════════
// DOCK DRAG & DROP
// ════════════════════════════════════════════════════════════════════════════

private fun dockDropLeft(p: DeskPanel, l: DeskLayout): DeskLayout = l.moveTo(p, DockSide.LEFT)

private fun dockDropRight(p: DeskPanel, l: DeskLayout): DeskLayout = l.moveTo(p, DockSide.RIGHT)

private fun dockDropStack(p: DeskPanel, t: DeskPanel, l: DeskLayout): DeskLayout = l.stackUnder(p, t)

/**
 * Writes into slot 0, so the caller's array must have at least one element.
 */
private fun dockHeaderStore(holder: Array<LayoutCoordinates?>, coordinates: LayoutCoordinates) {
    holder[0] = coordinates
}

// Registers the drop target under its id and unregisters it when the effect leaves the composition.
private fun dockTargetRegister(id: String, t: DockDrag.Target, scope: DisposableEffectScope): DisposableEffectResult {
    DockDrag.targets[id] = t
    return scope.onDispose {
        // The identity check stops a target registered later under the same id from being removed
        // when an older effect is disposed.
        if (DockDrag.targets[id] === t) DockDrag.targets.remove(id)
    }
}

private fun dockTargetCoords(t: DockDrag.Target, coordinates: LayoutCoordinates) {
    t.coords = coordinates
}

private fun dockGhostCoordinates(me: MutableState<LayoutCoordinates?>): LayoutCoordinates? =
    me.value

private fun dockGhostSetCoordinates(me: MutableState<LayoutCoordinates?>, coordinates: LayoutCoordinates?) {
    me.value = coordinates
}

private fun dockGhostOnPlaced(me: MutableState<LayoutCoordinates?>, coordinates: LayoutCoordinates) {
    dockGhostSetCoordinates(me, coordinates)
}

/**
 * Rounds the pointer position, then shifts it by 12 on x and 10 on y: (100.4, 50.6) becomes (112,
 * 61).
 */
private fun dockGhostOffset(local: Offset, density: Density): IntOffset =
    IntOffset(
        (local.x).roundToInt() + 12,
        (local.y).roundToInt() + 10
    )

private fun dockMenuButtonOpen(open: MutableState<Boolean>): Boolean = open.value

private fun dockMenuButtonSetOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}
