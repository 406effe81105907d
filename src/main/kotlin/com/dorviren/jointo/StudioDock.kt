package com.dorviren.jointo

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned

fun dockDrop(p: DeskPanel, target: String) {
    when {
        // moveTo takes the panel out of its old place before putting it on this side.
        target == "side:left" -> dockChange { l -> l.moveTo(p, DockSide.LEFT) }
        target == "side:right" -> dockChange { l -> l.moveTo(p, DockSide.RIGHT) }
        target.startsWith("under:") -> {
            // An unknown panel name leaves the layout untouched.
            val t = DeskPanel.of(target.removePrefix("under:")) ?: return
            if (t == p) return                                   // не на себя
            // stackUnder takes p out of its old slot first, so the panel never appears twice; an
            // undocked t keeps the old layout unchanged.
            dockChange { l ->
                l.stackUnder(p, t)
            }
        }
    }
}

/** Изменить раскладку и сразу сохранить её. */
fun dockChange(f: (DeskLayout) -> DeskLayout) {
    DeskLayouts.update(f)
    // The layout is saved after every change, not batched.
    DeskLayouts.persist()
}

/**
 * Делает заголовок панели перетаскиваемым. По окончании перетаскивания
 * [DockDrag.drop] возвращает цель, и [dockDrop] перемещает туда панель.
 */
@Composable
fun Modifier.dockHeader(p: DeskPanel): Modifier {
    // The pointerInput block below is keyed only on p, so it reads the latest coordinates through
    // this holder.
    val holder = remember { arrayOfNulls<LayoutCoordinates>(1) }
    return onGloballyPositioned { c -> holder[0] = c }
        .pointerInput(p) {
            detectDragGestures(
                onDragStart = { off ->
                    // onDragStart даёт позицию в координатах заголовка;
                    // переводим её в координаты окна.
                    val c = holder[0] ?: return@detectDragGestures
                    if (!c.isAttached) return@detectDragGestures
                    DockDrag.start(p, c.localToWindow(off))
                },
                onDrag = { change, _ ->
                    change.consume()
                    // The pointer's own place, not a sum of steps: the first step after the slop
                    // is already in onDragStart's position and would be counted twice.
                    val c = holder[0]?.takeIf { it.isAttached } ?: return@detectDragGestures
                    DockDrag.move(c.localToWindow(change.position))
                },
                onDragEnd = {
                    val t = DockDrag.drop()
                    if (t != null) dockDrop(p, t)
                },
                onDragCancel = { DockDrag.cancel() },
            )
        }
}

@Composable internal fun Modifier.dockTarget(id: String): Modifier {
    // Одна и та же цель, пока не сменится id.
    val t = remember(id) { DockDrag.Target() }
    // The target is registered only while composed. It is removed on dispose or when id changes,
    // so stale bounds never receive drops.
    DisposableEffect(id) { DockDrag.targets[id] = t; onDispose { if (DockDrag.targets[id] === t) DockDrag.targets.remove(id) } }
    return onGloballyPositioned { c -> t.coords = c }
}
