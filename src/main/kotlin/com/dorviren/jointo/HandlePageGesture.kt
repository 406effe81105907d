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
    fun pStart() = down.position.x / k / 2.8346457f
    fun qStart() = down.position.y / k / 2.8346457f
    val x0 = pStart(); val y0 = qStart()
    st.page = index
    val tool = ts.tool
    val selou = ts.textTool || tool?.markup == true
    var selStart = -1
            if (selou) {
                if (g != null) {
                    selStart = g.nearest(pStart(), qStart())
                    ts.selPage = pi
                    ts.selA = selStart; ts.selB = selStart
                } else {
                    st.message = if (lp.pdf) td("Metin katmanı yükleniyor…")
                    else td("Bu sayfada seçilebilir PDF metni yok")
                    return
                }
            }
            ink.clear()
            if (tool == AnnotKind.INK) { ink.add(pStart()); ink.add(qStart()) }
            dragState.value = floatArrayOf(pStart(), qStart(), pStart(), qStart())
            var x = pStart(); var y = qStart(); var moved = false
            drag@while (true) {
                val ev = awaitPointerEvent()
                val ch = ev.changes.firstOrNull() ?: break@drag
                ch.consume(); x = ch.position.x / k / 2.8346457f; y = ch.position.y / k / 2.8346457f
                if (abs(x - pStart()) + abs(y - qStart()) > 0.8f)
                    moved = true
                if (!ch.pressed) break@drag
                dragState.value = floatArrayOf(pStart(), qStart(), x, y)
                if (selou && g != null && selStart >= 0) {
                    val e2 = g.nearest(x, y)
                    ts.selA = min(selStart, e2)
                    ts.selB = max(selStart, e2) + 1
                }
                if (tool == AnnotKind.INK) { ink.add(x); ink.add(y) }
            }
            dragState.value = null
            val pts = ink.toFloatArray(); ink.clear()
            finishGesture(st, ts, pi, tool, selou, moved, pStart(), qStart(), x, y, pts)
        }
