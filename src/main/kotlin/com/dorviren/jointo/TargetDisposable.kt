/*
 * On disposal, removes the DockDrag target only if id still maps to this exact instance.
 */
package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult

private class TargetDisposable(private val id: String, private val target: DockDrag.Target) :
    DisposableEffectResult {
    override fun dispose() {
        if (DockDrag.targets[id] === target) DockDrag.targets.remove(id)
    }
}
