/*
 * Pointer-input entry point for the piano roll; it passes every argument unchanged to
 * pianoRollGesture and returns that call's result.
 */
package com.dorviren.jointo

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.pianoRollPointer(
    st: MusicEditorState,
    c: MClip,
    kw: Float,
    t: MTrack,
    row: Float,
    bandState: MutableState<Pair<Offset, Offset>?>,
) = pianoRollGesture(st, c, kw, t, row, bandState)
