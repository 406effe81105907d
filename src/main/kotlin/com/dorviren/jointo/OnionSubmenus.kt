/*
 * Builds menu entries for onion-skin settings and two display toggles, reading EditorState to mark
 * the current choice and writing each click back to it.
 */
package com.dorviren.jointo

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.MenuScope
import kotlin.math.abs

@Composable
internal fun MenuScope.OnionMenuItems(state: EditorState) {
    Menu(tr("Önceki kareler")) {
        // Passes n positionally, unlike the named after = n below, so it fills the first parameter
        // of setOnionRange.
        for (n in 0..3) RadioButtonItem(n.toString(), state.onionBefore == n) { state.setOnionRange(n) }
    }
    Menu(tr("Sonraki kareler")) {
        for (n in 0..3) RadioButtonItem(n.toString(), state.onionAfter == n) { state.setOnionRange(after = n) }
    }
    Menu(tr("Opaklık")) {
        // For alpha 40, 30 and 50 tie at distance 10; minByOrNull keeps the first, so 30 gets the
        // mark.
        val steps = listOf(15, 30, 50)
        // Mark the step closest to the current onion alpha.
        val cur = steps.minByOrNull { abs(it - state.onionAlpha) } ?: 30
        for (v in steps) RadioButtonItem("$v %", cur == v) { state.changeOnionAlpha(v) }
    }
}

@Composable
private fun MenuScope.BonesToggleItem(state: EditorState) {
    CheckboxItem(tr("İskeleti göster"), state.showBones, onCheckedChange = { checked ->
        state.showBones = checked
    })
}

@Composable
private fun MenuScope.MotionPathToggleItem(state: EditorState) {
    CheckboxItem(tr("Hareket yolunu göster"), state.showMotionPath, onCheckedChange = { checked ->
        state.changeShowMotionPath(checked)
    })
}
