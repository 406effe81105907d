/*
 * Draws a small live preview of one animation slot of an element, either as a rounded box or as
 * sample text, with the animation's evaluated transform, alpha and reveal applied. A negative
 * clock selects a fixed sample time per slot. It works on the native canvas behind a save/restore
 * pair. The private helpers above read and write remembered inspector state, and release sketches
 * when the inspector leaves composition.
 */
package com.dorviren.jointo

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp

import com.dorviren.jointo.gfx.Canvas as GfxCanvas
import com.dorviren.jointo.gfx.Paint
import com.dorviren.jointo.gfx.RectF
import com.dorviren.jointo.gfx.TextBlock

// State accessors for the animation inspector's remembered values.
private fun animInspectorSlot(slotState: MutableState<AnimSlot>): AnimSlot = slotState.value

private fun setAnimInspectorSlot(slotState: MutableState<AnimSlot>, value: AnimSlot) {
    slotState.value = value
}

private fun animInspectorHoverAnim(hoverState: MutableState<ElemAnim?>): ElemAnim? = hoverState.value

private fun setAnimInspectorHoverAnim(hoverState: MutableState<ElemAnim?>, value: ElemAnim?) {
    hoverState.value = value
}

private fun animInspectorOnce(onceState: MutableState<Boolean>): Boolean = onceState.value

private fun setAnimInspectorOnce(onceState: MutableState<Boolean>, value: Boolean) {
    onceState.value = value
}

/**
 * When the effect leaves composition, onDispose calls disarmSketches on the editor state.
 */
private fun animInspectorEffect(state: EditorState, scope: DisposableEffectScope): DisposableEffectResult =
    scope.onDispose { state.disarmSketches() }

// ── live preview tile ───────────────────────────────────────────────────────

internal fun presetDraw(
    anim: ElemAnim?,
    cs: ColorScheme,
    slot: AnimSlot,
    clock: Float,
    preset: AnimPreset?,
    scope: DrawScope,
) {
    val w = scope.size.width
    val h = scope.size.height
    // With no animation, a circle with a diagonal slash is drawn instead of a preview.
    if (anim == null) {
        scope.drawCircle(cs.onSurfaceVariant.copy(0.35f), h * 0.30f, style = Stroke(with(scope) { 2.dp.toPx() }))
        scope.drawLine(cs.onSurfaceVariant.copy(0.35f),
            Offset(w / 2 - h * 0.21f, h / 2 + h * 0.21f),
            Offset(w / 2 + h * 0.21f, h / 2 - h * 0.21f), with(scope) { 2.dp.toPx() })
        return
    }
    // The non-null assertion throws if the animation has no entry for this slot.
    val s = anim[slot]!!
    val c = clock.takeIf { it >= 0f }
        ?: when (slot) { // no running clock: a fixed stand-in time per slot
            // For example, an IN slot with dur 2 is sampled at 0.9.
            AnimSlot.IN -> s.dur * 0.45f
            AnimSlot.EMPH -> 0.8f + s.dur * 0.25f
            AnimSlot.OUT -> ElementAnim.previewSpan(anim) - 0.4f - s.dur * 0.55f
        }
    val span = ElementAnim.previewSpan(anim)
    // This is a square of side 0.64h centred in the tile.
    val r = RectF(w / 2 - h * 0.32f, h * 0.18f, w / 2 + h * 0.32f, h * 0.82f)
    val st = ElementAnim.eval(anim, c, 0f, span, r, h * 1.2f)
    // Returning here happens before any save, so the canvas is never left unbalanced.
    if (st.hidden) return
    val nc = GfxCanvas(scope.drawContext.canvas.nativeCanvas)
    nc.save()
    nc.clipRect(0f, 0f, w, h)
    // A layer is only opened when the preview is visibly translucent; alpha 0.5 gives 127.
    if (st.alpha < 0.999f) nc.saveLayerAlpha(0f, 0f, w, h, (st.alpha * 255f).toInt())
    if (!st.identity) nc.concat(st.m)
    if (preset?.text == true) {
        val blk = TextBlock("Abc", Renderer.typeface(TextFont.ROUND), h * 0.50f, TileFelt, 1, 1f, 0f, w)
        TextFxPaint.paint(nc, blk, 0f, (h - blk.height) / 2f, null, st)
    } else {
        val p = Paint(1).apply { color = TileFelt }
        if (st.reveal < 0.999f)
            // Reveal exposes a strip growing from the left, padded by 2 on each side; at reveal
            // 0.5 about half the box shows.
            nc.clipRect(r.left - 2f, 0f, r.left - 2f + (r.width() + 4f) * st.reveal, h)
        nc.drawRoundRect(r, h * 0.12f, h * 0.12f, p)
        // light highlight dot on the box
        p.color = 0x66FFFFFF
        nc.drawCircle(r.centerX() - r.width() * 0.18f, r.centerY() - r.height() * 0.15f,
            r.width() * 0.12f, p)
    }
    // the alpha layer is its own save level
    if (st.alpha < 0.999f) nc.restore()
    // This matches the save taken before the clip.
    nc.restore()
}
