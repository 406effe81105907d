/*
 * Extension functions on EditorState for arranging the selection: grouping, locking and unlocking,
 * aligning and distributing, snapping during drags, and copying and pasting style. Most edits find
 * the selection's layer with selLayer and check it with usableOrMessage. They then save an undo
 * step, clear editKey, change the elements and call touch or touchAll. Edits that reach other
 * frames build ItemRef values from an element's index and MotionPaths.sig, then resolve them with
 * matchItems in each list from layerLists. Snapping keeps a SnapDrag built by a beginSnap
 * function, which snapPoint reads on every move.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.Matrix
import com.dorviren.jointo.gfx.RectF
import java.util.Collections
import java.util.IdentityHashMap
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Only the first selected element is checked, by identity, against the current frame's layers. The
 * result is -1 when the selection is empty or that element is on no layer.
 */
fun EditorState.selLayer(): Int =
    selection.firstOrNull()?.let { e -> frame.layers.indexOfFirst { l -> l.any { it === e } } } ?: -1

/** Öğeleri kimliğe (===) göre karşılaştıran küme. */
private fun identitySet(els: Collection<Element>): MutableSet<Element> =
    Collections.newSetFromMap(IdentityHashMap<Element, Boolean>()).apply { addAll(els) }

/** Seçimdeki grupların katmandaki kilitsiz tüm üyelerini seçime katar. */
fun EditorState.expandGroups(li: Int, els: List<Element>): List<Element> {
    val ids = els.mapNotNull { it.group }.toSet()
    // With no grouped elements in the input, the input list comes back unchanged and the layer is
    // not read.
    if (ids.isEmpty()) return els
    val list = frame.layers.getOrNull(li) ?: return els
    val inSel = identitySet(els)
    // The result is in layer order, not input order. Input elements missing from the layer are
    // dropped. Locked group members join only if they were already in the input; for example, with
    // layer [a(g1), b(g1, locked), c], passing [a] yields [a].
    return list.filter { e -> e in inSel || (e.group != null && e.group in ids && !e.locked) }
}

/** Dokunulan öğe için seçim: odaktaki grup dışında bir grubun üyesiyse tüm grup,
 *  değilse yalnız öğe. */
fun EditorState.groupPick(li: Int, e: Element): List<Element> {
    // Touching anything outside the focused group ends group focus before the pick is decided.
    if (e.group == null || e.group != groupFocus) groupFocus = null
    return when {
        // Inside the focused group a single member is picked. Any other grouped element brings in
        // its whole group, and an ungrouped element comes back alone.
        e.group != null && e.group != groupFocus -> expandGroups(li, listOf(e))
        else -> listOf(e)
    }
}

/** Seçim tek bir grubun kendisiyse, dokunulan seçili üyenin grubuna girer (grup odağı). */
fun EditorState.enterGroupAt(cx: Float, cy: Float, tol: Float): SmartHit? {
    // Fewer than two selected elements cannot be a whole group, so no focus is entered.
    if (selection.size < 2) return null
    val hit = smartTargets(cx, cy, tol)
        .firstOrNull { it.kind == SmartKind.ELEMENT && it.el?.group != null && selection.any { s -> s === it.el } }
        ?: return null
    val g = hit.el?.group ?: return null
    // Focus is entered only when every selected element carries group g. The next groupPick on a
    // member then returns just that member.
    if (selection.any { it.group != g }) return null   // seçim yalnız bu grup değil
    groupFocus = g
    return hit
}

/**
 * Groups count as units here, so two members of one group do not make the selection groupable.
 */
val EditorState.canGroup: Boolean get() = ElementGroups.units(selection).size >= 2
val EditorState.canUngroup: Boolean get() = selection.any { it.group != null }

/** Öğelerin aynı katmanın diğer karelerdeki eşleri. */
fun EditorState.twins(li: Int, els: List<Element>): List<Element> {
    val cur = frame.layers.getOrNull(li) ?: return emptyList()
    // Each element is recorded by its index in the current layer and its signature. Elements not
    // found in the current layer are skipped.
    val refs = els.mapNotNull { e ->
        cur.indexOfFirst { it === e }.takeIf { it >= 0 }?.let { ItemRef(it, MotionPaths.sig(e)) }
    }
    if (refs.isEmpty()) return emptyList()
    return buildList {
        for (l in project.layerLists(li)) {
            if (l === cur) continue
            // matchItems marks unmatched refs with negative indices, and these are skipped.
            matchItems(l, refs).forEach { idx -> if (idx >= 0) add(l[idx]) }
        }
    }
}

/** Katman kullanılabilir mi; değilse nedenini mesaj olarak yazar. */
private fun EditorState.usableOrMessage(li: Int): Boolean {
    if (layerUsable(li)) return true
    // A missing layer entry is reported as hidden, because only an explicit lock gives the locked
    // message.
    message = tr(if (project.layers.getOrNull(li)?.locked == true) "Katman kilitli" else "Katman gizli")
    return false
}

/** Seçimi tüm karelerde yeni bir grup kimliğiyle gruplar ve üyeleri bir araya toplar. */
fun EditorState.groupSelection(): Boolean {
    val li = selLayer()
    if (li < 0) { message = tr("Gruplamak için en az iki nesne seç"); return false }
    if (!usableOrMessage(li)) return false
    if (!canGroup) { message = tr("Gruplamak için en az iki nesne seç"); return false }
    // Elements bound to a bone inside a rig group are refused before any undo step is saved.
    if (selection.any { it.bone >= 0 && project.rig.groupOf(it.bone) >= 0 }) {
        message = tr("Kukla parçaları gruplanamaz")
        return false
    }
    // A pending text edit is committed first, so the undo snapshot includes it.
    commitTextEdit()
    pushUndo()
    editKey = null
    val id = ElementGroups.newId()
    val cur = frame.layers[li]
    // kaynak indeksleri (sıralamadan önce)
    val refs = selection.mapNotNull { e ->
        cur.indexOfFirst { it === e }.takeIf { it >= 0 }?.let { ItemRef(it, MotionPaths.sig(e)) }
    }
    for (l in project.layerLists(li)) {
        // In the current layer the recorded indices are used directly; in other frames the refs
        // are matched.
        val idx = if (l === cur) refs.map { it.i }.toIntArray() else matchItems(l, refs)
        val members = idx.filter { it >= 0 }.toSet()
        // Frames where fewer than two members match are left ungrouped, so the new id may exist
        // only in some frames.
        if (members.size < 2) continue
        members.forEach { l[it].group = id }
        // üyeleri katmanda bitişik bir bloğa topla
        val order = ElementGroups.gatherOrder(l.size, members)
        val n = order.map { l[it] }
        // The same list object is refilled in the gathered order, so holders of this list see the
        // reordering.
        l.clear(); l.addAll(n)
    }
    groupFocus = null
    // The selection grows to every unlocked member now carrying the new id.
    selection = expandGroups(li, selection)
    message = tr("Gruplandı")
    touchAll()
    return true
}

fun EditorState.ungroupSelection(): Boolean {
    val li = selLayer()
    val ids = selection.mapNotNull { it.group }.toSet()
    if (li < 0 || ids.isEmpty()) { message = tr("Seçimde grup yok"); return false }
    if (!usableOrMessage(li)) return false
    pushUndo()
    editKey = null
    // Every element in any frame of this layer with one of the selected group ids is ungrouped,
    // selected or not.
    for (l in project.layerLists(li)) for (e in l) if (e.group in ids) e.group = null
    groupFocus = null
    message = tr("Grup çözüldü")
    touchAll()
    return true
}

/** Seçimi ve diğer karelerdeki eşlerini kilitler. */
fun EditorState.lockSelection(): Boolean {
    val li = selLayer()
    if (li < 0) { message = tr("Önce bir nesne seç"); return false }
    commitTextEdit()
    pushUndo()
    editKey = null
    (selection + twins(li, selection)).forEach { it.locked = true }
    selection = emptyList()
    groupFocus = null
    message = tr("Kilitlendi. Açmak için sağ tıkla.")
    touchAll()
    return true
}

/** Dokunulan öğenin, eşlerinin ve grup arkadaşlarının kilidini açar; katman
 *  kullanılabilirse öğeyi seçer. */
fun EditorState.unlockElement(li: Int, e: Element): Boolean {
    // Nothing happens and no undo step is saved when the element is already unlocked.
    if (!e.locked) return false
    if (BrandLocks.isBrandLocked(e) && !BrandLocks.editable(project)) {
        message = tr("Marka şablonunun kilitli öğesi değiştirilemez")
        return false
    }
    pushUndo()
    editKey = null
    val all = ArrayList<Element>()
    all.add(e)
    all.addAll(twins(li, listOf(e)))
    // Group mates are gathered from every frame of the layer. An element may appear twice in the
    // list, which is harmless because each one is only set to unlocked.
    e.group?.let { g ->
        for (l in project.layerLists(li)) for (o in l) if (o.group == g) all.add(o)
    }
    all.forEach { it.locked = false }
    // The element is selected only when its layer is usable; otherwise the unlock still happens.
    if (layerUsable(li)) {
        layerIndex = li
        groupFocus = null
        selection = groupPick(li, e)
        puppetPicked = false
    }
    message = tr("Kilit açıldı")
    touchAll()
    return true
}

/** Tüm katman ve karelerdeki açılabilir kilitleri açar; açılan öğe sayısını döner. */
fun EditorState.unlockAll(): Int {
    var n = 0
    val brand = BrandLocks.editable(project)
    // A counting pass runs first so that no undo step is saved when nothing would be unlocked.
    for (li in project.layers.indices) for (l in project.layerLists(li)) n += l.count { unlockAllOpens(brand, it) }
    if (n == 0) { message = tr("Kilitli nesne yok"); return 0 }
    pushUndo()
    editKey = null
    for (li in project.layers.indices) for (l in project.layerLists(li)) for (e in l)
        if (unlockAllOpens(brand, e)) e.locked = false
    message = tr("Tüm kilitler açıldı")
    touchAll()
    return n
}

/** Marka kilitli öğeler yalnız marka düzenlenebilirken açılır. */
private fun unlockAllOpens(brand: Boolean, e: Element) = e.locked && (brand || !BrandLocks.isBrandLocked(e))

/** Noktadaki en üstteki kilitli öğe ve katmanı. */
fun EditorState.lockedAt(cx: Float, cy: Float, tol: Float): Pair<Int, Element>? {
    val m = mats()
    // Layers and elements are walked from the top down, so the topmost locked hit wins. The point
    // is converted into each layer's space first.
    for (li in frame.layers.indices.reversed()) {
        if (!layerUsable(li)) continue
        val p = toLayerOf(li, cx, cy)
        val els = frame.layers[li]
        for (i in els.indices.reversed()) {
            val e = els[i]
            if (e.locked && (e !is Stroke || !e.eraser) && hitsElement(e, p[0], p[1], tol, m)) return li to e
        }
    }
    return null
}

/** Görünür katmanlardaki kilitli öğeler. */
fun EditorState.lockedElements(): List<Pair<Int, Element>> =
    frame.layers.flatMapIndexed { li, l ->
        if (project.layers.getOrNull(li)?.visible != true) emptyList()
        else l.mapNotNull { e ->
            if (e.locked && !(e is Stroke && e.eraser)) li to e else null
        }
    }

// --- Hizalama, dağıtma ve yakalama ---

private fun EditorState.canvasBox() = Snap.Box(0f, 0f, project.width.toFloat(), project.height.toFloat())

/** Öğe birimini katman matrisiyle dönüştürülmüş kutusu. */
private fun EditorState.unitBox(li: Int, els: List<Element>): Snap.Box {
    // The boxes of all elements are joined into one box after each is mapped by the layer matrix.
    // An empty list gives an empty RectF.
    val m = mats()
    val lm = layerMatrix(li)
    var r: RectF? = null
    for (e in els) {
        val b = elementBounds(e, m)
        lm?.mapRect(b)
        val f = r
        // The local copy f allows a smart cast on the nullable accumulator.
        if (f == null) r = RectF(b) else f.union(b)
    }
    return Snap.Box(r ?: RectF())
}

/** Birimi dünya uzayındaki (dx, dy) kadar taşır; vektör katman uzayına çevrilir. */
private fun EditorState.moveUnit(li: Int, els: List<Element>, dx: Float, dy: Float) {
    val v = floatArrayOf(dx, dy)
    layerMatrix(li)?.let { lm ->
        val inv = Matrix()
        // The world delta is turned into a layer delta with the inverse matrix's vector mapping,
        // which ignores translation. If inversion fails, the world delta is used as is.
        if (lm.invert(inv)) inv.mapVectors(v)
    }
    if (abs(v[0]) < 0.0001f && abs(v[1]) < 0.0001f) return
    val m = mats()
    val t = Matrix().apply { setTranslate(v[0], v[1]) }
    for (e in els) {
        if (e is Fill) {
            // dolgu aralıkları hücre biriminde üçlüler: satır, başlangıç, bitiş
            val sx = (v[0] / e.cell).roundToInt()
            val sy = (v[1] / e.cell).roundToInt()
            val s = e.spans
            // Only complete triples are shifted; any trailing one or two values are left alone.
            for (i in 0 until s.size - 2 step 3) {
                s[i] += sy
                s[i + 1] += sx
                s[i + 2] += sx
            }
            continue
        }
        transformElement(e, t, m)
    }
}

private fun EditorState.alignSetup(): Triple<Int, List<List<Element>>, List<Snap.Box>>? {
    val li = selLayer()
    if (li < 0) { message = tr("Önce bir nesne seç"); return null }
    if (!usableOrMessage(li)) return null
    val units = ElementGroups.units(selection)
    // Boxes are in world space and follow the same order as units, which applyDeltas relies on.
    return Triple(li, units, units.map { unitBox(li, it) })
}

fun EditorState.alignSelection(op: AlignOp, toCanvas: Boolean = ArrangePrefs.toCanvas): Boolean {
    val (li, units, boxes) = alignSetup() ?: return false
    // A single unit always aligns to the canvas, because aligning a unit to its own bounds would
    // not move it.
    val ref = if (!toCanvas && units.size != 1) Align.bounds(boxes) else canvasBox()
    return applyDeltas(li, units, Align.align(boxes, op, ref))
}

fun EditorState.distributeSelection(horizontal: Boolean, toCanvas: Boolean = ArrangePrefs.toCanvas): Boolean {
    val (li, units, boxes) = alignSetup() ?: return false
    // Align.distribute returns null when there are too few units. The messages give the minimums
    // as two with the canvas and three without.
    val ds = Align.distribute(boxes, horizontal, if (toCanvas) canvasBox() else null)
        ?: run {
            message = tr(if (toCanvas) "Dağıtmak için en az iki nesne seç" else "Dağıtmak için en az üç nesne seç")
            return false
        }
    return applyDeltas(li, units, ds)
}

private fun EditorState.applyDeltas(li: Int, units: List<List<Element>>, ds: List<FloatArray>): Boolean {
    // When every delta is below 0.05 in both axes, nothing moves and no undo step is saved.
    if (ds.all { abs(it[0]) < 0.05f && abs(it[1]) < 0.05f }) {
        message = tr("Zaten hizalı")
        return false
    }
    commitTextEdit()
    // Only this layer is snapshotted and only the current frame changes, so touch is used rather
    // than touchAll.
    pushUndoLayerOf(li)
    editKey = null
    units.forEachIndexed { i, u -> moveUnit(li, u, ds[i][0], ds[i][1]) }
    touch()
    return true
}

val EditorState.canAlign: Boolean get() = selection.isNotEmpty()
val EditorState.canDistribute: Boolean
    get() = ElementGroups.units(selection).size >= (if (ArrangePrefs.toCanvas) 2 else 3)

/** Yakalama hedefleri: görünür katmanlardaki öğe kutuları (bir grubun üyeleri tek kutu),
 *  ardından kuklaların kutuları. skip'teki öğeler, silgi izleri, kukla parçaları ve
 *  skipPuppet atlanır. */
private fun EditorState.snapTargets(skip: Set<Element>, skipPuppet: Int): List<Snap.Box> {
    val out = ArrayList<Snap.Box>()
    val m = mats()
    for (li in frame.layers.indices) {
        if (project.layers.getOrNull(li)?.visible != true) continue
        val lm = layerMatrix(li)
        // Insertion order is kept. Each layer's group boxes are added after its ungrouped boxes,
        // in the order the groups were first seen.
        val groups = LinkedHashMap<String, RectF>()
        for (e in frame.layers[li]) {
            if (e in skip || (e is Stroke && e.eraser)) continue
            if (e.bone >= 0 && project.rig.groupOf(e.bone) >= 0) continue   // kukla parçaları kuklanın kutusuyla hedeflenir
            val r = elementBounds(e, m).also { lm?.mapRect(it) }
            // Boxes that are non-finite, or have neither width nor height, are not snapped to.
            if (!Snap.Box(r).finite || (r.width() <= 0f && r.height() <= 0f)) continue
            val g = e.group
            if (g != null) groups[g]?.union(r) ?: run { groups[g] = RectF(r) }
            else out.add(Snap.Box(r))
            // The limit is checked only after an ungrouped box is added, and only the current
            // layer is cut short. Later layers, their group boxes and the puppets are still added.
            if (out.size >= SNAP_MAX_TARGETS) break   // sınıra ulaşınca katmanın kalanını atla
        }
        groups.values.forEach { out.add(Snap.Box(it)) }
    }
    for (g in project.rig.puppets.indices) {
        if (g != skipPuppet) puppetBounds(g)?.let { b -> if (Snap.Box(b).finite) out.add(Snap.Box(b)) }
    }
    return out
}

private const val SNAP_MAX_TARGETS = 800

/** Seçim sürüklemesi için yakalama durumunu kurar; seçim kutusu dünya uzayında tutulur. */
fun EditorState.beginSnapSelection(px: Float, py: Float, tol: Float) {
    // The old state is cleared first, so an early return leaves no stale drag or guides.
    snapDrag = null
    snapGuides = null
    val sl = selLayer()
    if (sl < 0) return
    val b = selectionBounds() ?: return
    val lm = layerMatrix(sl)
    val wb = RectF(b).also { lm?.mapRect(it) }
    // inv is null when there is no layer matrix or it cannot be inverted; snapPoint then skips the
    // back-mapping.
    val inv = lm?.let { Matrix().takeIf { mm -> it.invert(mm) } }
    snapDrag = SnapDrag(px, py, Snap.Box(wb), snapTargets(identitySet(selection), -1),
        canvasBox(), Snap.threshold(tol), lm, inv)
}

/** Kukla sürüklemesi için yakalama durumunu kurar; kuklanın kendisi hedef dışıdır. */
fun EditorState.beginSnapPuppet(g: Int, cx: Float, cy: Float, tol: Float) {
    snapDrag = null
    snapGuides = null
    if (g < 0) return
    val b = puppetBounds(g) ?: return
    // Puppet bounds are used with no layer matrix, so drag vectors pass through unchanged.
    snapDrag = SnapDrag(cx, cy, Snap.Box(b), snapTargets(emptySet(), g), canvasBox(),
        Snap.threshold(tol), null, null)
}

/** Sürükleme noktasını yakalanmış konuma çevirir; `alt` basılıysa veya kılavuzlar
 *  kapalıysa noktaya dokunmaz. */
fun EditorState.snapPoint(x: Float, y: Float, alt: Boolean): FloatArray {
    val d = snapDrag ?: return floatArrayOf(x, y)
    if (alt || !ArrangePrefs.guides) { snapGuides = null; return floatArrayOf(x, y) }
    // The offset from the drag start moves the stored box. For example, with no matrix, a box left
    // edge at 90 dragged 8 units sits at 98, and if solve snaps it to a target at 100, the point
    // returns as x + 2.
    val v = floatArrayOf(x - d.ox, y - d.oy)
    d.lm?.mapVectors(v)   // sürükleme vektörü dünya uzayına
    val r = Snap.solve(d.box.shift(v[0], v[1]), d.targets, d.canvas, d.th)
    // Guides are kept only when there is a line or gap to show.
    snapGuides = r.takeIf { it.lines.isNotEmpty() || it.gaps.isNotEmpty() }
    if (r.dx == 0f && r.dy == 0f) return floatArrayOf(x, y)
    val a = floatArrayOf(r.dx, r.dy)
    d.inv?.mapVectors(a)  // düzeltme katman uzayına
    return floatArrayOf(x + a[0], y + a[1])
}

// --- Stil panosu ---

/** Seçili metinden, yoksa seçimin silgi olmayan ilk öğesinden stili panoya kopyalar. */
fun EditorState.copyStyle(): Boolean {
    // Text being edited takes precedence over the selection; eraser strokes are never a style
    // source.
    val src: Element = selectedText ?: selection.firstOrNull { !(it is Stroke && it.eraser) }
        ?: run { message = tr("Önce stilini kopyalayacağın nesneyi seç"); return false }
    StyleBoard.clip = src.copyElement()
    message = tr("Stil kopyalandı")
    return true
}

/** Panodaki stili seçime uygular; metinlerde diğer karelerdeki eşlerine de. Hiçbir öğeye
 *  uymazsa geri alma adımı düşürülür. */
fun EditorState.pasteStyle(): Boolean {
    val src = StyleBoard.clip
        ?: run { message = tr("Önce bir stil kopyala"); return false }
    commitTextEdit()
    val li = selLayer()
    if (li < 0 || selection.isEmpty()) { message = tr("Önce bir nesne seç"); return false }
    if (!usableOrMessage(li)) return false
    pushUndo()
    editKey = null
    var n = 0
    for (e in selection) {
        // n counts only selected elements whose style changed; twins in other frames are not
        // counted.
        if (StyleCopy.apply(src, e)) {
            n++
            if (e is TextEl) {
                Bubbles.resolve(e, project)
                // The text is captured before the loop so that textTwin can match counterparts in
                // other frames.
                val origText = e.text
                for (f in project.frames) {
                    val el = textTwin(f, li, e, origText)
                    if (el != null && el !== e && StyleCopy.apply(src, el)) Bubbles.resolve(el, project)
                }
            }
        }
    }
    if (n == 0) {
        // Nothing changed, so the undo step saved above is discarded rather than left as an empty
        // step.
        dropUndoStep()
        message = tr("Bu nesneye uygun stil alanı yok")
        return false
    }
    message = trn(n, "Stil bir nesneye yapıştırıldı", "Stil %d nesneye yapıştırıldı")
    touchAll()
    return true
}

/** Yol hedefinin en az iki öğesi tek bir grubu oluşturuyorsa grup adı. */
fun EditorState.groupPathName(t: PathTarget.Items): String? {
    val li = project.layerIndex(t.layer)
    if (li < 0 || t.refs.size < 2) return null
    val list = frame.layers.getOrNull(li) ?: return null
    // Unmatched refs are ignored. The name is returned only if every matched element shares one
    // non-null group: groups {g1, g1} give it, while {g1, null} or {g1, g2} do not.
    val ids = matchItems(list, t.refs).filter { it >= 0 }.map { list[it].group }.toSet()
    return if (ids.size == 1 && ids.first() != null) tr("Grup") else null
}
