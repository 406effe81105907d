/*
 * Sounds and selects pad i from the first pointer down until every pointer is lifted.
 */
package com.dorviren.jointo

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.holdPadWhilePressed(st: MusicEditorState, i: Int) {
    awaitFirstDown()
    // Select and sound the pad until every pointer is lifted.
    st.selPad = i
    MusicPlayer.padOn(i, 1f)
    // finally releases the pad even if the gesture coroutine is cancelled mid-hold.
    try {
        while (true) {
            val ev = awaitPointerEvent()
            if (ev.changes.none { it.pressed }) break
        }
    } finally {
        MusicPlayer.padOff(i)
    }
}
