package com.dorviren.jointo

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs
import kotlin.math.min

/**
 * Kesim paneli dokunma/sürükleme işleyicisi. İki modelden biri:
 * - POLİGON: her dokunma imaj-uzayında bir tepe olarak bekleyenlere eklenir.
 * - KUTU: sürükle→bırak tek dikdörtgen kesim olur.
 * [ox]/[oy]/[k]: ekran → imaj dönüşümü.
 */
internal class CutPanelPointerHandler(
    private val edit: SkinEdit,
    private val ox: Float,
    private val k: Float,
    private val oy: Float,
    private val dragState: MutableState<Pair<FloatArray, FloatArray>?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // In polygon mode each tap adds one vertex, already converted to image coordinates.
        if (edit.polygon) detectTapGestures { offset ->
            edit.pending.add(toImg(ox, k, edit, oy, offset))
        } else detectDragGestures(
            onDragStart = { offset ->
                val p = toImg(ox, k, edit, oy, offset); dragState.value = p to p
            },
            onDrag = { change, _ ->
                dragState.value = dragState.value?.let { (a, _) -> a to toImg(ox, k, edit, oy, change.position) }
            },
            onDragEnd = { dragState.value?.let { (a, b) ->
                val kx = min(a[0], b[0]); val ky = min(a[1], b[1])
                // Min corner and absolute size let the drag go in any direction. For example,
                // a=(10,50), b=(40,20) gives box 10,20,30,30.
                val kw = abs(a[0] - b[0]); val kh = abs(a[1] - b[1])
                // Both sides must exceed 4 image units.
                if (kw > 4f && kh > 4f) {                   // çok küçük kutular yok sayılır
                    edit.cuts.removeAll { it.first == edit.slot }   // yuvada tek kutu kalır
                    edit.cuts.add(edit.slot to Skins.box(kx, ky, kw, kh))
                }
            }
            dragState.value = null },
        )
    }
}
