/*
 * Turns finger drags on the signature area into strokes. The stroke in progress is held in cur,
 * and each finished stroke is moved into the shared strokes list.
 */
package com.dorviren.jointo

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Imza sayfası imza alanındaki parmak çekişini çizgi noktalarına çeviren dokunma işleyicisi. */
class SignatureSheetDragHandler(
    private val cur: MutableState<List<Offset>>,
    private val strokes: SnapshotStateList<List<Offset>>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // A drag that ends with only its start point is dropped. Each move consumes the change and
        // builds a new list with the position added. A cancelled drag keeps its points until the
        // next drag start replaces them.
        detectDragGestures(
            onDragStart = { p -> cur.value = listOf(p) },
            onDragEnd = { if (cur.value.size > 1) strokes.add(cur.value); cur.value = emptyList() },
            onDrag = { ch, _ -> ch.consume(); cur.value = cur.value + ch.position },
        )
    }
}
