/*
 * Tracks one pointer gesture on a page, from first touch to release, dividing each pointer
 * position by k and 2.8346457. When text selection applies, it maps the touch and each move to the
 * nearest glyph index and writes the range into ts. With the ink tool, each position is added to
 * ink as an x,y pair. dragState holds the start and current points for a preview and is set to
 * null on release, after which finishGesture receives the collected result.
 */
package com.dorviren.jointo

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Sayfa jestini tek yerde işler: 1) seçim aracı ya da işaretleme aracı açıksa: sürükle =
 * metin seçimi, karakter aralığı sürükledikçe büyür. 2) mürekkep aracında noktalar toplanır.
 * Sürükleme sırasında önizleme noktaları güncellenir; parmak kalkınca sonuç finishGesture'a verilir.
 */
internal suspend fun AwaitPointerEventScope.handlePageGesture(k: Float,
    st: DocEditorState, index: Int, ts: PdfToolsState, g: PdfGlyphs?, lp: LPage, pi: Int,
    ink: SnapshotStateList<Float>,
    dragState: MutableState<FloatArray?>) {
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    // 2.8346457 = 72 / 25.4
    fun startX() = down.position.x / k / 2.8346457f
    fun startY() = down.position.y / k / 2.8346457f
    val x0 = startX(); val y0 = startY()
    st.page = index
    val tool = ts.tool
    val selectsText = ts.textTool || tool?.markup == true
    var selStart = -1
            if (selectsText) {
                if (g != null) {
                    selStart = g.nearest(startX(), startY())
                    ts.selPage = pi
                    ts.selA = selStart; ts.selB = selStart
                } else {
                    // Without glyphs no selection is possible, so the gesture ends here with a
                    // message and no drag tracking.
                    st.message = if (lp.pdf) td("Metin katmanı yükleniyor…")
                    else td("Bu sayfada seçilebilir PDF metni yok")
                    return
                }
            }
            ink.clear()
            if (tool == AnnotKind.INK) { ink.add(startX()); ink.add(startY()) }
            dragState.value = floatArrayOf(startX(), startY(), startX(), startY())
            var x = startX(); var y = startY(); var moved = false
            drag@while (true) {
                val ev = awaitPointerEvent()
                val ch = ev.changes.firstOrNull() ?: break@drag
                ch.consume(); x = ch.position.x / k / 2.8346457f; y = ch.position.y / k / 2.8346457f
                // Movement is the summed x and y distance: dx 0.5 plus dy 0.4 gives 0.9, above
                // 0.8. It is checked before the release test so the lifting point also counts.
                if (abs(x - startX()) + abs(y - startY()) > 0.8f)
                    moved = true
                if (!ch.pressed) break@drag
                dragState.value = floatArrayOf(startX(), startY(), x, y)
                if (selectsText && g != null && selStart >= 0) {
                    val e2 = g.nearest(x, y)
                    ts.selA = min(selStart, e2)
                    // selB is one past the larger index: starting at 10 and dragging to 4 gives
                    // selA 4 and selB 11.
                    ts.selB = max(selStart, e2) + 1
                }
                if (tool == AnnotKind.INK) { ink.add(x); ink.add(y) }
            }
            dragState.value = null
            // Points are copied before clearing so the shared list starts empty for the next
            // gesture.
            val pts = ink.toFloatArray(); ink.clear()
            finishGesture(st, ts, pi, tool, selectsText, moved, startX(), startY(), x, y, pts)
        }
