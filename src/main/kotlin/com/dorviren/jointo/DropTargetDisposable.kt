/*
 * Dispose unregisters id from StudioDrag.targets only if it still maps to this same target.
 */
package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult

class DropTargetDisposable(private val id: String, private val target: DropTarget) :
    DisposableEffectResult {
    override fun dispose() {
        if (StudioDrag.targets[id] === target) StudioDrag.targets.remove(id)
    }
}
