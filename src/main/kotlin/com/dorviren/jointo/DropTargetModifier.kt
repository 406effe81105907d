package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onGloballyPositioned

/**
 * Registers this element in [StudioDrag.targets] under [id] while it is in the composition, so a
 * studio drag released over it calls [onDrop] with the payload and the drop point in this
 * element's local coordinates. [onDrop] returns whether it took the drop.
 */
fun Modifier.dropTarget(id: String, onDrop: (String, Offset) -> Boolean): Modifier = composed {
    val latest by rememberUpdatedState(onDrop)
    val target = remember(id) { DropTarget(null) { p, pos -> latest(p, pos) } }
    DisposableEffect(id, target) {
        StudioDrag.targets[id] = target
        DropTargetDisposable(id, target)
    }
    onGloballyPositioned { target.coords = it }
}
