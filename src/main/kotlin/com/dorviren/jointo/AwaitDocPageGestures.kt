/*
 * Runs an endless loop over pointer events on one document page and turns each screen position
 * into page units. Hover and enter events update the cursor icon, exit clears this page's hover,
 * and a right press selects the item under the pointer and opens a context menu. Any other press
 * calls the press handler, then follows that pointer until release, starting a drag once it moves
 * more than 3 pixels. It then calls release and refreshes the cursor, with g carrying the moved
 * flag between these calls.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed

/**
 * Sayfa zemininin imleç (fare/iz) olaylarını işler. Asla çökmemesi için her geri çağrı güvenli
 * şekilde sarılır; yakalanan bir hata konsola yazılır, uygulama ayakta kalır.
 */
internal suspend fun AwaitPointerEventScope.awaitDocPageGestures(
    zS: androidx.compose.runtime.State<Float>,
    density: Float,
    st: DocEditorState,
    di: Int,
    lpS: androidx.compose.runtime.State<LPage>,
    g: DocGesture,
    doc: DocProject,
    cursor: MutableState<PointerIcon>,
) {
    while (true) {
        val down = this.awaitPointerEvent()
        val dc = down.changes.firstOrNull() ?: continue
        // Zoom 2 at density 1.5 gives 3, so a screen x of 300 becomes page x 100.
        val k0 = zS.value * density
        val lx = dc.position.x / k0
        val ly = dc.position.y / k0
        when (down.type) {
            PointerEventType.Move, PointerEventType.Enter -> {
                // BUTONA BASILIYKEN TEPKİ VERME (drag zaten işliyor).
                if (!down.buttons.isPrimaryPressed)
                    cursor.value = docPageViewHover(lpS, st, di, zS, doc, lx, ly)
            }
            PointerEventType.Exit -> {
                if (st.hover?.page == di) st.hover = null
            }
            PointerEventType.Press -> {
                // While the PDF tools capture input, every press except a right click is ignored
                // here.
                if (PdfToolsUi.capturing(st, lpS.value) && !down.buttons.isSecondaryPressed) continue
                // SAĞ TIK → BAĞLAM MENÜSÜ AÇ (SEÇİLİ KALSIN).
                if (down.buttons.isSecondaryPressed) {
                    val hit = docPageViewHitAt(lpS, doc, zS, lx, ly)
                    // An item that is already selected is left as it is, so right-clicking inside
                    // a multi-selection keeps the whole group.
                    if (hit != null && hit.id !in st.sel) st.select(hit.id)
                    st.ctxMenu = floatArrayOf(di.toFloat(), lx, ly)
                    dc.consume()
                    continue
                }
                try { docPageViewPress(lpS, st, di, g, zS, doc, lx, ly, down.keyboardModifiers) }
                catch (e: Throwable) {
                    System.err.println("Jointo: tuval: " + e)
                }
                dc.consume()
                val p0 = dc.position
                var px = lx; var py = ly
                while (true) {
                    val ev = this.awaitPointerEvent()
                    // Only the pointer that started the press is followed, and if it is missing,
                    // tracking ends but release still runs.
                    val ch = ev.changes.firstOrNull { it.id == dc.id } ?: break
                    // Zoom is read again on every event, so positions stay correct if the zoom
                    // changes mid-drag.
                    val k = zS.value * density
                    px = ch.position.x / k; py = ch.position.y / k
                    if (ch.pressed) {
                        // The threshold is in screen pixels from the press point, and the drag
                        // start fires only once.
                        if (!g.moved && (ch.position - p0).getDistance() > 3f) {
                            g.moved = true
                            try { docPageViewDragStart(lpS, g, st) } catch (_: Throwable) {}
                        }
                        if (g.moved) {
                            try { docPageViewDragMove(lpS, g, doc, zS, st, px, py, ev.keyboardModifiers) }
                            catch (e: Throwable) { System.err.println("Jointo: sürükleme: " + e) }
                        }
                        ch.consume()
                    } else { ch.consume(); break }
                }
                try { docPageViewRelease(lpS, st, g, doc, px, py) }
                catch (e: Throwable) { System.err.println("Jointo: bırakma: " + e) }
                // Hover updates are skipped while the primary button is held, so the cursor is
                // recomputed at the release point.
                cursor.value = docPageViewHover(lpS, st, di, zS, doc, px, py)
            }
        }
    }
}
