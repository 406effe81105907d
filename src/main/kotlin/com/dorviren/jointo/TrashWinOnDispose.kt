/*
 * When the owning Compose effect is disposed, this sets the drag UI's trashWin to null.
 */
package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult

class TrashWinOnDispose(private val drag: FrameDragUi): DisposableEffectResult {
    override fun dispose() { drag.trashWin = null }
}
