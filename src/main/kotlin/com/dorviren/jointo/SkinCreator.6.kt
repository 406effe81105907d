package com.dorviren.jointo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import java.io.File

private fun skinOptionsPickImage(edit: SkinEdit, slot: String, files: List<File>) {
    // Only the first file is used; an empty list changes nothing.
    files.firstOrNull()?.let { edit.setImage(slot, it) }
}

private fun skinOptionsMirror(edit: SkinEdit, on: Boolean) {
    edit.toggleMirror(on)
}

/** Edits the part in slot [sl], if the look has one. */
private fun skinOptionsUpd(edit: SkinEdit, sl: String, f: (SkinPart) -> Unit) {
    edit.edit { s -> s.part(sl)?.let { f(it) } }
}

private val skinOptionsFmtScale: (Float) -> String = { fmt("%.2f\u00d7", it) }
/**
 * toInt truncates toward zero, so 12.9 shows as 12°.
 */
private val skinOptionsFmtDeg: (Float) -> String = { "${it.toInt()}\u00b0" }
private val skinOptionsFmt: (Float) -> String = { fmt("%.2f", it) }

private fun skinOptionsScale(edit: SkinEdit, sl: String, v: Float) = skinOptionsUpd(edit, sl) { it.scale = v }
private fun skinOptionsRot(edit: SkinEdit, sl: String, v: Float) = skinOptionsUpd(edit, sl) { it.rot = v }
/** The offsets are set as a share of the part's own size. */
private fun skinOptionsDx(edit: SkinEdit, sl: String, v: Float) = skinOptionsUpd(edit, sl) { it.dx = v * it.w }
/**
 * With v = 0.25 and h = 80, dy becomes 20.
 */
private fun skinOptionsDy(edit: SkinEdit, sl: String, v: Float) = skinOptionsUpd(edit, sl) { it.dy = v * it.h }
private fun skinOptionsA0y(edit: SkinEdit, sl: String, v: Float) = skinOptionsUpd(edit, sl) { it.a0y = v }
private fun skinOptionsA1y(edit: SkinEdit, sl: String, v: Float) = skinOptionsUpd(edit, sl) { it.a1y = v }

private fun skinOptionsMouth(edit: SkinEdit, on: Boolean) {
    edit.edit { it.mouth = if (on) floatArrayOf(0.5f, 0.7f, 0.3f) else null }
}

/** Sets one of the mouth's values on a copy of the array, so the look gets a new one. */
private fun skinOptionsMouthAt(edit: SkinEdit, i: Int, v: Float) {
    // With no mouth set, nothing is written and it stays null.
    edit.edit { s -> s.mouth = s.mouth?.copyOf()?.also { it[i] = v } }
}

private fun cutPanelPickImage(edit: SkinEdit, fs: List<File>) {
    fs.firstOrNull()?.let { edit.loadCutImage(it) }
}

@Composable private fun FlowRowScope.cutPanelChips(edit: SkinEdit) {
    // Picking a slot also clears the pending list.
    @Composable fun chip(s: String) {
        JChip(SkinSlots.label(s), edit.slot == s) { edit.slot = s; edit.pending.clear() }
    }
    for (s in SLOT_ORDER) chip(s)
}
@Composable private fun BoxWithConstraintsScope.cutPanelBox(edit: SkinEdit, img: ImageBitmap) {
    val wPx = constraints.maxWidth.toFloat(); val hPx = constraints.maxHeight.toFloat()
    val cut = edit.cutSize
    // Fit the cut image into the box, centred
    val k = minOf(wPx / cut.width, hPx / cut.height)
    val ox = (wPx - cut.width * k) / 2f; val oy = (hPx - cut.height * k) / 2f
    val drag = remember { mutableStateOf<Any?>(null) }   //the drag start in image pixels, null when idle
    // The keys restart drag detection whenever the polygon, slot or fit changes; screen points map back
    // to image pixels as (x - ox) / k.
    Canvas(Modifier.fillMaxSize().pointerInput(edit.polygon, edit.slot, k, ox, oy) {
        detectDragGestures(
            onDragStart = { s -> drag.value = Offset((s.x - ox) / k, (s.y - oy) / k) },
            onDrag = { change, _ ->
                change.consume()
                edit.autoCutAt((change.position.x - ox) / k, (change.position.y - oy) / k)
            },
            onDragEnd = { drag.value = null })
    }, onDraw = { cutPanelDraw(img, ox, oy, edit, k, drag, this) })
}
