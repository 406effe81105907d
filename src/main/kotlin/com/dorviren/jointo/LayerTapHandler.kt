/*
 * Pointer-input handler for one layer row: a tap selects that layer, and a double tap also marks
 * it for renaming through the shared renaming index.
 */
package com.dorviren.jointo

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class LayerTapHandler(
    private val state: EditorState,
    private val index: Int,
    private val renaming: MutableIntState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Because onDoubleTap is given, onTap runs only after the double-tap timeout, so a double
        // tap never also fires onTap.
        detectTapGestures(
            onDoubleTap = {
                state.layerIndex = index
                renaming.intValue = index // çift dokunuş: katmanı yeniden adlandır
            },
            onTap = {
                state.layerIndex = index
            },
        )
    }
}
