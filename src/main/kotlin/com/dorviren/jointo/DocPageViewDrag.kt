/*
 * Handles what happens while a gesture on a document page is dragged and when it is released, and
 * draws the page. docPageViewDragMove reads g.mode and turns the pointer's offset from the press
 * point into millimetres. It then moves, resizes, rotates or crops elements, grows a marquee, or
 * extends a text selection. docPageViewRelease clears the drag state. After a real drag it commits
 * a marquee selection or places the active tool; otherwise it treats the gesture as a click by
 * mode. drawPageCanvas rasterizes the page onto the native canvas before drawing the overlay.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import androidx.compose.ui.input.pointer.isAltPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInWindow
import kotlin.math.abs
import kotlin.math.min

internal fun docPageViewDragMove(
  lpS: State<LPage>,
  g: DocGesture,
  doc: DocProject,
  zS: State<Float>,
  st: DocEditorState,
  x: Float, y: Float,
  mods: PointerKeyboardModifiers
) {
  val lp = lpS.value
  // Ekran noktasından milimetreye çevrilmiş sürükleme farkı.
  val dxm = (x - g.x0) / MM_PT
  val dym = (y - g.y0) / MM_PT
  when (g.mode) {
    1 -> {
      // Mode 1 takes the bounding box of every start rectangle [x, y, w, h] plus the drag; for
      // starts x=10,w=5 and x=30,w=5 it gives l=10+dxm, r=35+dxm.
      val l = g.start.minOf { it[0] } + dxm; val t = g.start.minOf { it[1] } + dym
      val r = g.start.maxOf { it[0] + it[2] } + dxm; val b = g.start.maxOf { it[1] + it[3] } + dym
      val pg = doc.pages.getOrNull(lp.src) ?: return
      // Dragged elements and form fields are excluded as snap targets; the page margin box is
      // always added as one.
      val targets = pg.elements.filter { it.id !in g.ids && it !is DocFieldBox }
        .map { Snap.Box(it.x, it.y, it.x + it.w, it.y + it.h) } +
        listOf(Snap.Box(doc.margins.left, doc.margins.top, pg.wMm - doc.margins.right, pg.hMm - doc.margins.bottom))
      // The threshold is 6 screen units divided by zoom·MM_PT, so it stays the same size on
      // screen. With guides off or Alt held, the offset is zero and no lines are shown.
      val snap = if (ArrangePrefs.guides && !mods.isAltPressed) Snap.solve(Snap.Box(l, t, r, b), targets, Snap.Box(0f, 0f, pg.wMm, pg.hMm), 6f / (zS.value * MM_PT)) else Snap.Result(0f, 0f, listOf(), listOf())
      st.guides = snap.lines
      // Each element gets its own start plus one shared offset, so relative positions are kept;
      // g.start[k] pairs with g.ids[k].
      g.ids.forEachIndexed { k, id ->
        doc.element(id)?.second?.let { el ->
          el.x = g.start[k][0] + dxm + snap.dx
          el.y = g.start[k][1] + dym + snap.dy
        }
      }
      st.bump()
    }
    2 -> {
      val el = doc.element(g.ids[0])?.second ?: return
      val s = g.start[0]
      // Shift inverts the element's default aspect lock; lines are never resized with a locked
      // aspect.
      val lock = DocXf.aspectLocked(el) != mods.isShiftPressed
      val line = isLine(el)
      val rr = DocXf.resize(floatArrayOf(s[0], s[1], s[2], s[3]), el.rot, g.handle,
        dxm, dym,
        lock && !line, mods.isAltPressed,
        2f, if (el is DocText) 2f else 1f)
      el.x = rr[0]; el.y = rr[1]; el.w = rr[2]; el.h = rr[3]
      // QR elements are forced square using the larger side, e.g. 20×30 becomes 30×30.
      if (el is DocQr) { val m = maxOf(el.w, el.h); el.w = m; el.h = m }
      st.bump()
    }
    3 -> {
      val el = doc.element(g.ids[0])?.second ?: return
      // The angle is measured from the gesture's stored centre to the pointer, with Shift passed
      // through.
      el.rot = DocXf.angle(g.cx, g.cy, x, y, mods.isShiftPressed); st.bump()
    }
    4, 5 -> {
      // Width and height are absolute values and the corner is the minimum, so dragging up or left
      // still yields a valid rectangle.
      st.marquee = floatArrayOf(min(g.x0, x), min(g.y0, y), abs(x - g.x0), abs(y - g.y0))
      st.bump()
    }
    // The selection runs from the stored anchor to the offset under the pointer, only while a text
    // edit is active.
    6 -> { val s = st.edit ?: return; lp.texts[s.id]?.let { DocTextOps.select(st, g.anchor, it.offsetAt(x, y)) } }
    7 -> {
      (doc.element(g.ids[0])?.second as? DocImage)?.let {
        DocImageOps.cropDrag(it, g.start[0], g.handle, dxm, dym)
        st.bump()
      }
    }
  }
}

internal fun docPageViewRelease(
  lpS: State<LPage>,
  st: DocEditorState,
  g: DocGesture,
  doc: DocProject,
  x: Float, y: Float
) {
  val lp = lpS.value
  st.dragging = false; st.guides = listOf()
  // The marquee is read before being cleared so the release logic below can still use it.
  val m = st.marquee; st.marquee = null
  // Any real drag ends here with a single bump; the click handling below runs only for gestures
  // that did not move.
  if (g.moved) {
    if (g.mode == 4 && m != null) {
      lp.hits.filter {
        val r = DocXf.bounds(box(it), it.rot)
        // A hit is added only if its rotated bounds lie wholly inside the marquee; ids already
        // selected are skipped.
        r[0] >= m[0] && r[1] >= m[1] && r[0] + r[2] <= m[0] + m[2] && r[1] + r[3] <= m[1] + m[3]
      }.forEach { h ->
        // Form alanları alan seçimine katılmaz.
        if (doc.element(h.id)?.second !is DocFieldBox) if (h.id !in st.sel) st.sel.add(h.id)
      }
    }
    if (g.mode == 5 && m != null) {
      // The screen rectangle is converted to millimetres for placement.
      st.tool?.let { DocActions.place(st, it, lp.src, m[0] / MM_PT, m[1] / MM_PT,
        floatArrayOf(m[2] / MM_PT, m[3] / MM_PT)) }
      st.tool = null
    }
    st.bump(); return
  }
  when (g.mode) {
    1 -> {
      val pid = g.hit ?: return
      val el = doc.element(pid)?.second ?: return
      val h = lp.hits.find { it.id == pid }
      if (g.shift) { if (g.wasSelected) st.select(pid, true) }
      else if (g.wasSelected) {
        if (el is DocTable && h != null) {
          // Clicking an already selected table selects the cell under the pointer as a one-cell
          // range.
          st.cell = DocActions.cellAt(st, el, lp, h, x, y)?.let {
            intArrayOf(it.first, it.second, it.first, it.second)
          }
        } else if (el is DocText && !el.locked && st.sel.size == 1 && g.clicks == 1) {
          // Tek seçili metin kutusuna tek tıklama düzenlemeyi başlatır.
          DocTextOps.begin(st, pid, lp.texts[pid]?.offsetAt(x, y) ?: DocTextOps.hitOffset(el, x, y))
        }
        // Çoklu seçimde gruba ait olmayan öğeye tıklamak seçimi ona indirger.
        else if (st.sel.size > 1 && el.group == null) st.select(pid)
      }
    }
    // A plain click places the tool at the point with no size, then clears the tool.
    5 -> { st.tool?.let { DocActions.place(st, it, lp.src, x / MM_PT, y / MM_PT, null) }; st.tool = null }
    8 -> g.block?.let { b ->
      if (!b.editable) st.message = td("Bu metin PDF'te bir grubun içinde; yerinde düzenlenemiyor. Üstüne yeni bir yazı kutusu ekleyebilirsin.")
      else {
        val placed = PdfBlocks.convert(st, lp.src, b)
        DocTextOps.begin(st, placed.id, DocTextOps.hitOffset(placed, x, y), fromPdf = true)?.also { s ->
          s.erase = st.doc.pages[lp.src].erase.takeLast(b.lines.size)
          s.page = lp.src
        }
        st.message = td("Metin düzenleniyor: yazın, Esc vazgeçer, dışarı tıklamak onaylar")
      }
    }
    9 -> g.image?.let { docPageViewLiftImage(st, lpS, it) }
  }
  st.bump()
}

internal fun updatePageTop(pageTop: MutableState<Float>, c: LayoutCoordinates) {
  pageTop.value = c.positionInWindow().y
}

/** Sayfa görüntüsünü çiz, sonra aynı DrawScope içine üst katmanı çiz. */
internal fun DrawScope.drawPageCanvas(
  st: DocEditorState,
  lp: LPage,
  doc: DocProject,
  k: Float,
  z: Float,
  blink: State<Boolean>,
  index: Int
) {
  val cv = drawContext.canvas.nativeCanvas
  // Save/restore keeps raster drawing state from leaking into the overlay; a failure is only
  // logged, so the overlay is still drawn.
  cv.save()
  runCatching { PdfImport.ensure(); DocRaster.draw(doc, lp, cv, k) }
    .onFailure { System.err.println("Jointo: sayfa çizilemedi: $it") }
  cv.restore()
  drawPageOverlay(this, st, lp, index, k, z, blinkValue(blink))
}
