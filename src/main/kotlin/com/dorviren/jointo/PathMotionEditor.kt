package com.dorviren.jointo

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sqrt

/** Kukla [g]'nin kök kemiğinin [fi] karesindeki (kaydırılmış) konumu. */
fun EditorState.puppetRootAt(g: Int, fi: Int): FloatArray? {
    val grp = project.rig.puppets.getOrNull(g) ?: return null
    val b = project.rig.bones.getOrNull(grp.root) ?: return null
    // fi is clamped, so an out-of-range index reads the first or last frame.
    val f = project.frames.getOrNull(fi.coerceIn(0, project.frames.size - 1)) ?: return null
    val o = f.pose.offsetOf(grp.root)
    return floatArrayOf(b.hx + o[0], b.hy + o[1])
}

/** Tüm kareler boyunca kukla kökünün izi (x, y çiftleri). */
fun EditorState.puppetRootTrail(g: Int): FloatArray? {
    val grp = project.rig.puppets.getOrNull(g) ?: return null
    val b = project.rig.bones.getOrNull(grp.root) ?: return null
    // Two floats per frame, in frame order.
    val out = FloatArray(project.frames.size * 2)
    project.frames.forEachIndexed { i, f ->
        val o = f.pose.offsetOf(grp.root)
        out[i * 2] = b.hx + o[0]; out[i * 2 + 1] = b.hy + o[1]
    }
    return out
}

/** Yolun başladığı kare: düzenlenen kaydın karesi, sona eklemede son kare, yoksa geçerli kare. */
val EditorState.pathStartFrame: Int
    get() {
        val pe = pathEdit
        return when {
            // An edited record's frame takes precedence over appending. Both are clamped into the
            // frame range.
            pe != null && pe.editFrom >= 0 -> pe.editFrom.coerceIn(0, project.frames.size - 1)
            pe != null && pe.append -> project.frames.size - 1
            else -> frameIndex.coerceIn(0, project.frames.size - 1)
        }
    }

/** Yolun başlangıç noktasını hedefin başlangıç karesindeki çapasına taşır. */
fun EditorState.syncPathStart(): PathEdit? {
    val pe = pathEdit ?: return null
    val a = pathAnchor(pe.target, pathStartFrame) ?: return null
    pe.shape.sx = a[0]; pe.shape.sy = a[1]
    return pe
}

/** Başlangıç noktasıyla birlikte tam yol; şekil hazır değilse yalnız başlangıç noktası. */
fun EditorState.pathFull(): FloatArray? {
    val pe = syncPathStart() ?: return null
    if (pe.shape.ready) return pe.shape.polyline()
    return floatArrayOf(pe.shape.sx, pe.shape.sy)
}

/** Yolun kare sayısı: elle verilmişse o, değilse yol boyu ve hızdan önerilen. */
fun EditorState.pathFrames(): Int {
    val pe = pathEdit ?: return 0
    // A manual frame count is returned even before a path exists.
    if (pe.frames > 0) return pe.frames                            // elle verildi
    val p = pathFull() ?: return 0
    if (!pe.hasPath) return 0                                      // yol henüz yok
    val len = PathGeom.length(p)
    if (!pe.isPuppet) {
        // Nesne yolu: adım yok — süre yol boyu ve hızdan çıkar.
        val step = 0.5f * min(project.width, project.height)
        return PathMotion.suggestObjectFrames(len, pe.shape, pe.pace, project.fps, step)
    }
    val g = project.rig.puppets.getOrNull(pe.puppet) ?: return 0
    // Dönen şekil üzerinde süzülen kuklada süre nesnedeki gibi hesaplanır.
    if (pe.shape.kind.round && pe.gait == PathGait.GLIDE)
        return PathMotion.suggestObjectFrames(len, pe.shape, pe.pace, project.fps, 1f)
    // Kukla yolu: süre kuklanın hareket ölçeğinden.
    return PathMotion.suggestFrames(len, Templates.motionScale(project, g).second, pe.gait, pe.pace)
}

private fun EditorState.openPathMode(target: PathTarget, gait: PathGait? = null): PathEdit {
    playing = false; selPath = null
    val pe = PathEdit(target, gait ?: PathEdit.last.gait)
    pathEdit = pe
    pe.shape = PathShape(PathEdit.lastKind)
    if (!pe.isPuppet) {
        // Nesnede yumuşatma son ayardan gelir, yola dönme kapalıdır.
        pe.smooth = PathEdit.last.smooth
        pe.turn = false
    }
    syncPathStart()
    bump()
    return pe
}

/**
 * Kukla yolu kipini aç: [g] geçerliyse o, yoksa çerçevelenmiş seçili kukla, o da yoksa
 * tek kukla varsa o.
 */
fun EditorState.startPathMode(g: Int? = null, gait: PathGait? = null): Boolean {
    val n = project.rig.puppets.size
    // Order: a valid g, then the selected puppet if it is framed, then puppet 0 when it is the
    // only one.
    val core = g?.takeIf { it in 0 until n }
        ?: selectedPuppet?.takeIf { puppetFramed }
        ?: 0.takeIf { n == 1 }
    if (core == null) { message = tr("Önce bir kukla seç"); return false }
    motionPuppet = core
    openPathMode(PathTarget.Puppet(core), gait)
    return true
}

/**
 * Seçili nesneleri yürütmek için yol kipini aç. Katman, ilk seçili ögenin katmanıdır.
 * Kukla kemiğine bağlı ögeler nesne sayılmaz; yalnız onlar seçiliyse kuklanın yolu açılır.
 */
fun EditorState.startPathModeForSelection(): Boolean {
    val sel = selection
    if (sel.isEmpty()) { message = tr("Önce bir kukla ya da nesne seç"); return false }
    // The layer is found by identity of the first selected element in the current frame.
    val li = frame.layers.indexOfFirst { els -> els.any { it === sel.first() } }
    if (li < 0) { message = tr("Önce bir kukla ya da nesne seç"); return false }
    val els = frame.layers[li]
    // Kukla kemiğine bağlı ögeler ayrı yürütülmez.
    val own = sel.filter { !(it.bone >= 0 && project.rig.groupOf(it.bone) >= 0) }
    // When only puppet-bound elements are selected, the first one's puppet is used. startPathMode
    // rejects an out-of-range index.
    if (own.isEmpty()) { return startPathMode(project.rig.groupOf(sel.first().bone)) }
    val refs = own.mapNotNull { e ->
        val i = els.indexOfFirst { it === e }; if (i < 0) null else ItemRef(i, MotionPaths.sig(e))
    }.sortedBy { it.i }
    if (refs.isEmpty()) { message = tr("Önce bir kukla ya da nesne seç"); return false }
    layerIndex = li
    openPathMode(PathTarget.Items(project.layers[li].id, refs), PathGait.GLIDE)
    return true
}

/** Katmanın tamamını yürüt. */
fun EditorState.startPathModeForLayer(li: Int = layerIndex): Boolean {
    val layer = project.layers.getOrNull(li) ?: return false
    if (layer.locked) { message = tr("Katman kilitli"); return false }
    // A layer counts as empty only if it has no elements in any frame.
    if (project.frames.all { it.layers.getOrNull(li).isNullOrEmpty() }) {
        message = tr("Bu katman boş"); return false
    }
    layerIndex = li
    openPathMode(PathTarget.LayerAll(layer.id), PathGait.GLIDE)
    return true
}

/**
 * Araca göre giriş: seçim varsa seçili nesneler, çerçevelenmiş seçili kukla varsa o kukla,
 * araç DÖNÜŞTÜR ise geçerli katman, tek kukla varsa o kukla.
 */
fun EditorState.startPathModeSmart(): Boolean {
    if (selection.isNotEmpty()) return startPathModeForSelection()
    val n = project.rig.puppets.size
    val pg = selectedPuppet?.takeIf { puppetFramed && it in 0 until n }
    if (pg != null) return startPathMode(pg)
    if (tool == Tool.TRANSFORM) return startPathModeForLayer()
    if (n == 1) return startPathMode(0)
    // Birden çok kukla varken hangisinin yürüyeceği sorulur.
    message = if (n == 0) tr("Önce bir kukla ya da nesne seç") else tr("Önce bir kukla seç"); return false
}

fun EditorState.cancelPathMode() { pathEdit = null; bump() }

/** Şekil türünü değiştir; başlangıç noktası, açı ve dönüş yönü korunur. */
fun EditorState.setPathKind(k: PathKind) {
    val pe = pathEdit ?: return
    if (pe.kind == k) return
    val sx = pe.shape.sx; val sy = pe.shape.sy; val old = pe.shape
    // Frames reset to 0 so the count is suggested again for the new kind.
    pe.shape = PathShape(k).also { it.sx = sx; it.sy = sy; it.deg = old.deg; it.cw = old.cw }
    pe.frames = 0
    // Turning along the path is only kept for round kinds on objects.
    if (!k.round && !pe.isPuppet) pe.turn = false   // nesne dönmeyen şekilde yola dönmez
    PathEdit.lastKind = k
    pe.touch(); bump()
}

/** Şeklin tutamağını yakala: 3 = serbest yolun ucu, 10 = merkez, 11/12 = elips eksenleri,
 *  13 = yay ucu, 14 = yay ortası, 15 = kavis düğümü, 16/17 = teğet kolları.
 *  İkinci değer düğüm sırasıdır (yoksa -1). */
fun EditorState.pathHandleAt(x: Float, y: Float, tol: Float): Pair<Int, Int>? {
    val pe = syncPathStart() ?: return null
    // Handles are hit within 1.6 × tol.
    val s = pe.shape; val r = tol * 1.6f
    when (s.kind) {
        // The free path's handle is its last point.
        PathKind.FREE -> if (pe.hasPath && pathHandleAtNear(x, y, r, s.pts[s.pts.size - 2], s.pts[s.pts.size - 1])) return 3 to -1
        PathKind.CIRCLE, PathKind.ELLIPSE -> if (s.hasCenter) {
            if (s.kind == PathKind.ELLIPSE) {   // eksen tutamakları
                val h = s.ellipseHandles()
                if (pathHandleAtNear(x, y, r, h[0], h[1])) return 11 to -1
                if (pathHandleAtNear(x, y, r, h[2], h[3])) return 12 to -1
            }
            if (pathHandleAtNear(x, y, r, s.cx, s.cy)) return 10 to -1
        }
        PathKind.ARC -> if (s.hasEnd) {
            val m = s.arcMid()
            if (pathHandleAtNear(x, y, r, s.ex, s.ey)) return 13 to -1
            if (pathHandleAtNear(x, y, r, m[0], m[1])) return 14 to -1
        }
        PathKind.CURVE -> {
            val all = s.curveNodes(); val n = all.size / 4
            // Önce düğümler (başlangıç düğümü hariç), sondan başa.
            for (i in n - 1 downTo 1)
                if (pathHandleAtNear(x, y, r, all[i * 4], all[i * 4 + 1])) return 15 to i
            // Sonra sıfır olmayan teğet kolları.
            if (n >= 2) for (i in n - 1 downTo 0) {
                val h = s.curveHandle(i, all)
                // A zero tangent would sit on its node, so it is not offered as a handle.
                if (h[0] != 0f || h[1] != 0f) {
                    if (pathHandleAtNear(x, y, r, all[i * 4] + h[0], all[i * 4 + 1] + h[1])) return 16 to i
                    // Ters kol başlangıç düğümünde yoktur.
                    if (i > 0 && pathHandleAtNear(x, y, r, all[i * 4] - h[0], all[i * 4 + 1] - h[1])) return 17 to i
                }
            }
        }
    }
    return null
}

fun EditorState.pathEndAt(x: Float, y: Float, tol: Float): Boolean = pathHandleAt(x, y, tol) != null

/**
 * Basış: bir tutamak yakalanırsa onu sürüklemeye başla; kavis düğümüne çift tıklama düğümü siler.
 * Tutamak yoksa şekle göre çizime başla.
 */
fun EditorState.pathDown(x: Float, y: Float, tol: Float, shift: Boolean = false) {
    val pe = syncPathStart() ?: return
    val s = pe.shape
    pe.raw.clear()

    // Çift tıklama: yakın zamanda ve yakın noktada ikinci basış.
    val now = System.currentTimeMillis()
    // A double click is a second press within 380 ms and closer than tol to the previous press.
    val z = now - pe.lastDownAt < 380L && hypot(x - pe.lastDownX, y - pe.lastDownY) < tol
    pe.lastDownAt = now; pe.lastDownX = x; pe.lastDownY = y
    pe.downX = x; pe.downY = y

    val h = pathHandleAt(x, y, tol)
    if (h != null) {
        // A double click on a curve node deletes it instead of dragging.
        if (z && h.first == 15) { deletePathNode(h.second); pe.mode = 0; return }   // düğümü sil
        pe.mode = h.first; pe.dragIdx = h.second
        // The original points are snapshotted so each move is computed from them, not accumulated.
        if (h.first == 3) pe.endFrom = pe.pts.copyOf()
        if (h.first == 10 && s.kind == PathKind.ELLIPSE)
            // rx is floored at 0.001 to avoid division by zero. The axis ratio is kept within
            // 0.05..20.
            pe.ratio = (s.ry / s.rx.coerceAtLeast(0.001f)).coerceIn(0.05f, 20f)
        return
    }

    when (s.kind) {
        PathKind.FREE -> { pe.mode = 1; pe.raw.add(x); pe.raw.add(y) }   // basılı sürükle = el ile çiz
        PathKind.CIRCLE, PathKind.ELLIPSE -> {
            // A circle, or an ellipse with no centre yet, starts from ratio 0.6.
            pe.ratio = if (s.kind == PathKind.ELLIPSE && s.hasCenter) (s.ry / s.rx.coerceAtLeast(0.001f)).coerceIn(0.05f, 20f) else 0.6f
            pe.mode = 10; setPathCenter(x, y, shift); pe.frames = 0
        }
        PathKind.ARC -> { pe.mode = 13; setPathEnd(x, y, shift); pe.frames = 0 }
        // Yeni düğüm sona eklenir; sürüklenirse teğet kolu açılır.
        PathKind.CURVE -> {
            var px = x; var py = y
            if (shift) {
                val all = s.curveNodes(); val n = all.size / 4
                // Shift snaps the new node's direction from the last node.
                val d = PathShape.snap15(x - all[(n - 1) * 4], y - all[(n - 1) * 4 + 1])
                px = all[(n - 1) * 4] + d[0]; py = all[(n - 1) * 4 + 1] + d[1]
            }
            s.nodes = s.nodes + floatArrayOf(px, py, 0f, 0f)
            // The nodes array holds only the nodes after the start node, four floats each (x, y,
            // tangent x, tangent y). Its count is therefore the new node's index in curveNodes,
            // where index 0 is the start node.
            pe.dragIdx = s.nodes.size / 4
            pe.mode = 18; pe.frames = 0
        }
    }
    pe.touch()
}

/** Merkezi taşı; elipste yarıçaplar başlangıç noktasından, eksen oranı korunarak çıkar. */
private fun EditorState.setPathCenter(x: Float, y: Float, shift: Boolean) {
    val pe = pathEdit ?: return
    val s = pe.shape
    var cx = x; var cy = y
    if (shift) { val d = PathShape.snap15(x - s.sx, y - s.sy); cx = s.sx + d[0]; cy = s.sy + d[1] }
    s.cx = cx; s.cy = cy
    if (s.kind == PathKind.ELLIPSE) {   // başlangıç noktası elipsin üstünde kalsın
        val dx = s.sx - cx; val dy = s.sy - cy; val kr = pe.ratio
        // The radii are chosen so the start point lies on the ellipse: (dx/rx)² + (dy/(kr·rx))² =
        // 1. With dx=30, dy=40 and kr=2, rx≈36.1 and ry≈72.1. Both radii are floored at 2.
        s.rx = sqrt(dx * dx + dy / kr * (dy / kr)).coerceAtLeast(2f)
        s.ry = (kr * s.rx).coerceAtLeast(2f)
    }
}

/** Yay ucunu taşı; shift yönü açı adımlarına oturtur. */
private fun EditorState.setPathEnd(x: Float, y: Float, shift: Boolean) {
    val s = pathEdit?.shape ?: return
    if (shift) { val d = PathShape.snap15(x - s.sx, y - s.sy); s.ex = s.sx + d[0]; s.ey = s.sy + d[1] }
    else { s.ex = x; s.ey = y }
}

/** Kavis düğümünü sil (başlangıç düğümü silinmez). */
fun EditorState.deletePathNode(i: Int) {
    val pe = pathEdit ?: return
    val s = pe.shape
    if (i < 1 || i > s.nodes.size / 4) return
    // Curve index i maps to slot i-1 in nodes because the start node is not stored there.
    val k = (i - 1) * 4
    s.nodes = s.nodes.copyOfRange(0, k) + s.nodes.copyOfRange(k + 4, s.nodes.size)
    pe.frames = 0; pe.touch(); bump()
}

fun EditorState.pathMove(x: Float, y: Float, tol: Float, shift: Boolean = false) {
    val pe = syncPathStart() ?: return
    val s = pe.shape
    when (pe.mode) {
        1, 2 -> {   // serbest çizim — 1 = henüz sürüklenmedi, 2 = çiziliyor
            // Free drawing starts only after the pointer has moved tol from the press. A shorter
            // press ends as a click in pathUp.
            if (pe.mode == 1 && hypot(x - pe.downX, y - pe.downY) < tol) return
            pe.mode = 2
            val lx = pe.raw[pe.raw.size - 2]; val ly = pe.raw[pe.raw.size - 1]
            // Raw points closer than tol/4 to the previous one are dropped.
            if (hypot(x - lx, y - ly) >= tol * 0.25f) { pe.raw.add(x); pe.raw.add(y) }
            pe.pts = PathGeom.smooth(pe.raw.toFloatArray(), tol * 0.5f); pe.frames = 0
        }
        3 -> {    // yolun ucu — her nokta yol boyundaki payı kadar kayar, başlangıç yerinde kalır
            val from = pe.endFrom ?: return
            val full = floatArrayOf(s.sx, s.sy) + from
            val c = PathGeom.cumulative(full); val len = c.last().coerceAtLeast(0.001f)
            val dx = x - pe.downX; val dy = y - pe.downY
            // Each point moves by the drag times its share of the path length measured from the
            // start, so the start stays put and the last point follows the pointer fully. With a
            // length of 100, a point 50 along moves half the drag. Index k/2+1 skips the start
            // point prepended in full.
            pe.pts = FloatArray(from.size) { k -> from[k] + (if (k % 2 == 0) dx else dy) * (c[k / 2 + 1] / len) }
        }
        10 -> setPathCenter(x, y, shift)
        11, 12 -> {   // elips eksen tutamağı — shift = daire
            // Shift makes a circle through the start point.
            if (shift) { val r = hypot(s.sx - s.cx, s.sy - s.cy).coerceAtLeast(2f); s.rx = r; s.ry = r }
            else if (pe.mode == 11) {
                val (otherAbs, keepSign) = PathShape.otherRadius(abs(x - s.cx), s.sx - s.cx, s.sy - s.cy, s.ry)
                s.rx = otherAbs.coerceAtLeast(2f); s.ry = keepSign.coerceAtLeast(2f)
            } else {
                val (otherAbs, keepSign) = PathShape.otherRadius(abs(y - s.cy), s.sy - s.cy, s.sx - s.cx, s.rx)
                s.ry = otherAbs.coerceAtLeast(2f); s.rx = keepSign.coerceAtLeast(2f)
            }
        }
        13 -> setPathEnd(x, y, shift)
        14 -> {   // yay şişkinliği — shift 1/8 adımlara oturtur
            val f = s.arcFrame()
            // The bulge is the pointer's projection onto the arc frame's axis, divided by f[4].
            // Shift rounds it to eighths, so 0.43 becomes 0.375. The result is clamped to ±3.
            var b = ((x - f[0]) * f[2] + (y - f[1]) * f[3]) / f[4]
            if (shift) b = Math.round(b * 8f) / 8f
            s.bulge = b.coerceIn(-3f, 3f)
        }
        15 -> { val i = pe.dragIdx; if (i < 1 || i > s.nodes.size / 4) return
            var nx = x; var ny = y
            // Shift: önceki düğüme göre açı adımlarına oturt.
            if (shift) { val all = s.curveNodes(); val d = PathShape.snap15(x - all[(i - 1) * 4], y - all[(i - 1) * 4 + 1])
                nx = all[(i - 1) * 4] + d[0]; ny = all[(i - 1) * 4 + 1] + d[1] }
            s.nodes[(i - 1) * 4] = nx; s.nodes[(i - 1) * 4 + 1] = ny }
        16, 17, 18 -> {   // teğet kolu — 17 ters kol, 18 yeni düğümden sürükleme
            // A new curve node gets a tangent only once the drag exceeds tol. A shorter drag
            // leaves the tangent at zero.
            val i = pe.dragIdx; if (pe.mode == 18 && hypot(x - pe.downX, y - pe.downY) < tol) return
            val all = s.curveNodes()
            if (i < 0 || i >= all.size / 4) return
            val nx = all[i * 4]; val ny = all[i * 4 + 1]
            // The opposite arm stores the vector from the pointer to the node, so dragging it
            // mirrors the tangent.
            var d = if (pe.mode == 17) floatArrayOf(nx - x, ny - y) else floatArrayOf(x - nx, y - ny)
            if (shift) d = PathShape.snap15(d[0], d[1])
            // The start node's tangent lives in h0x/h0y. Every other node's tangent is the last
            // two floats of its slot.
            if (i == 0) { s.h0x = d[0]; s.h0y = d[1] } else { s.nodes[(i - 1) * 4 + 2] = d[0]; s.nodes[(i - 1) * 4 + 3] = d[1] }
        }
        else -> return
    }
    pe.touch()
}

fun EditorState.pathUp(x: Float, y: Float, tol: Float, shift: Boolean = false) {
    val pe = pathEdit ?: return
    val s = pe.shape
    when (pe.mode) {
        1 -> {   // sürüklemeden tık = tıklanan noktaya düz yol
            pe.pts = if (shift) { val d = PathShape.snap15(x - s.sx, y - s.sy); floatArrayOf(s.sx + d[0], s.sy + d[1]) }
            else floatArrayOf(x, y)
            pe.frames = 0
        }
        2 -> {
            pe.raw.add(x); pe.raw.add(y)
            pe.pts = PathGeom.smooth(pe.raw.toFloatArray(), tol * 0.6f)
        }
        else -> {}
    }
    // Drag state is cleared on every release, whatever the mode.
    pe.mode = 0; pe.raw.clear(); pe.endFrom = null; pe.dragIdx = -1
    pe.touch()
}

/**
 * Düzenlemeyi bir yol kaydı olarak uygula. Var olan bir kayıt düzenleniyorsa onun kimliği,
 * başlangıç karesi ve sona ekleme ayarı korunur.
 */
fun EditorState.applyPathEdit(): Boolean {
    val pe = syncPathStart() ?: return false
    if (!pe.hasPath) {
        message = tr(if (pe.kind.round) "Önce dönme merkezine tıkla" else "Önce varış noktasına tıkla ya da yolu çiz")
        return false
    }
    // Manual or suggested, the frame count is clamped to 2..600 and fixed in the record.
    val n = pathFrames().coerceIn(2, 600)
    val spec = pe.spec().copy(frames = n)           // elle yoksa önerilen sabitlenir
    val old = (pe.editId)?.let { id -> project.paths.firstOrNull { it.id == id } }
    // An edited record keeps its own append setting. Otherwise only puppet paths can append.
    val app = old?.app ?: (pe.isPuppet && pe.append)   // nesne yolu sona eklenmez
    val from = old?.from ?: if (app) project.frames.size - 1 else pathStartFrame
    val rec = MotionPath(
        id = old?.id ?: MotionPath.newId(),
        target = pe.target,
        shape = pe.shape.copy(),
        gait = if (pe.isPuppet) pe.gait else PathGait.GLIDE,   // nesnenin adımı yok
        pace = pe.pace, smooth = spec.smooth,
        turn = when {
            spec.turn -> PathTurn.TANGENT; spec.face -> PathTurn.FACE; else -> PathTurn.NONE
        },
        from = from, len = if (app) n + 1 else n, loop = spec.loop,
        scale = spec.scale, app = app,
    )
    val ok = applyPathRec(rec, old)
    if (ok) {
        // Sonraki açılışta son ayarlar ve şekil türü gelsin.
        PathEdit.last = pe.spec().copy(frames = 0, face = false, loop = false, append = false, scale = 1f)
        PathEdit.lastKind = pe.kind
        Prefs.of("jointo").put("hint.path", true)
        Prefs.of("jointo").put("hint.path.${pe.kind.key}", true)
        pathEdit = null
    }
    return ok
}

/**
 * Kukla [g]'yi verilen serbest yol (x, y çiftleri; ilk nokta başlangıç) boyunca yürüt.
 */
fun EditorState.applyPathMotion(g: Int, path: FloatArray, spec: PathSpec): Boolean {
    val grp = project.rig.puppets.getOrNull(g)
    if (grp == null) { message = tr("Önce bir kukla seç"); return false }
    if (grp.root !in project.rig.bones.indices) return false
    val len = PathGeom.length(path)
    // At least two points (4 floats) and a length of 4 are required.
    if (path.size < 4 || len < 4f) { message = tr("Yol çok kısa; varış noktasını kukladan biraz uzağa koy"); return false }

    val gh = Templates.motionScale(project, grp).second
    val n = (if (spec.frames > 0) spec.frames
             else PathMotion.suggestFrames(len, gh, spec.gait, spec.pace)).coerceIn(2, 600)
    val from = if (spec.append) project.frames.size - 1 else frameIndex.coerceIn(0, project.frames.size - 1)
    val rec = MotionPath(MotionPath.newId(), PathTarget.Puppet(g), PathShape(PathKind.FREE).also {
        // The first pair becomes the start point; the rest are the path points.
        it.sx = path[0]; it.sy = path[1]; it.pts = path.copyOfRange(2, path.size)
    }, spec.gait, spec.pace, spec.smooth,
       if (spec.turn) PathTurn.TANGENT else if (spec.face) PathTurn.FACE else PathTurn.NONE,
       from, if (spec.append) n + 1 else n, spec.loop, 1f, spec.append)
    return applyPathRec(rec)
}

/** Yolları sahnede göster/gizle (tercih kaydedilir). */
fun EditorState.changeShowMotionPath(on: Boolean) {
    showMotionPath = on
    Prefs.of("jointo").put("view.motionPath", on)
    bump()
}

/**
 * The comparison is strict, so a point exactly r away is a miss.
 */
private fun pathHandleAtNear(x: Float, y: Float, r: Float, px: Float, py: Float): Boolean =
    hypot(x - px, y - py) < r
