/*
 * Turns a recorded motion path into animation for one of three target kinds: a puppet's bones, a
 * set of items on a layer, or a whole layer. writePath checks the path and its polyline, then
 * hands off to a writer for each target kind. Each writer uses forPathRange to visit the frames
 * covered by the new and the replaced path, writing generated motion inside the new path and
 * restoring the base state elsewhere. In key mode keys go into tracks and the project is rebaked;
 * otherwise frame contents are edited directly. applyPathRec, retimePath and removePath wrap
 * writePath with undo steps and keep project.paths in step, and retiming runs inside a PathSession
 * opened by beginPathRetime and closed by endPathRetime.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.Matrix
import com.dorviren.jointo.gfx.RectF
import kotlin.math.roundToInt

/**
 * Returns null for a null id or when no stored path has that id; if ids repeat, the first match
 * wins.
 */
fun EditorState.pathById(id: String?): MotionPath? =
    id?.let { pid -> project.paths.find { it.id == pid } }

/**
 * Checks only that the puppet index is in range or that the layer id still resolves; the item refs
 * are not checked here.
 */
fun EditorState.pathTargetValid(t: PathTarget) = when (t) {
    is PathTarget.Puppet -> t.g in project.rig.puppets.indices
    is PathTarget.Items -> project.layerIndex(t.layer) >= 0
    is PathTarget.LayerAll -> project.layerIndex(t.layer) >= 0
}

fun EditorState.pathTargetName(t: PathTarget): String = when (t) {
    is PathTarget.Puppet -> puppetName(t.g)
    is PathTarget.LayerAll ->
        project.layers.getOrNull(project.layerIndex(t.layer))?.name ?: tr("Katman")
    is PathTarget.Items -> groupPathName(t) ?: itemsPathName(t)
}

/**
 * With several refs, the layer name is used when the refs match the count of non-eraser elements
 * on that layer in frame 0, else a count label; e.g. 3 refs against 3 drawable elements gives the
 * layer name, 2 of 3 gives the count text.
 */
private fun EditorState.itemsPathName(t: PathTarget.Items): String {
    if (t.refs.size > 1) {
        val li = project.layerIndex(t.layer)
        // Only frame 0 is counted, and eraser strokes are left out, as boundsOf does.
        val all = project.frames.firstOrNull()?.layers?.getOrNull(li)
            ?.count { !(it is Stroke && it.eraser) }
        if (li >= 0 && all == t.refs.size) return project.layers[li].name
        return trf("%d nesne", t.refs.size)
    }
    // A single ref is labelled by the first two characters of its signature; unknown prefixes take
    // the last label.
    return when (t.refs.first().sig.take(2)) {
        "f:" -> tr("Dolgu"); "i:" -> tr("Görsel")
        "p:" -> tr("Şekil"); "x:" -> tr("Yazı"); else -> tr("Çizim")
    }
}

/** Kare i'nin zamanı: anahtar modunda i/fps, değilse projedeki süre. */
fun EditorState.pathFrameTime(i: Int) =
    if (project.keyMode) i / project.fps.toFloat() else project.timeOf(i)

/** Her ref için listedeki indeks ya da -1: önce kayıtlı indekste imza eşleşmesi, yoksa aynı imzalı en yakın öğe. */
fun matchItems(list: List<Element>, refs: List<ItemRef>): IntArray {
    // Marks list slots already claimed, so no two refs ever map to the same element.
    val used = BooleanArray(list.size)
    val out = IntArray(refs.size) { -1 }
    // First pass: a ref keeps its stored index when that slot is free and still holds an element
    // with the same signature.
    refs.forEachIndexed { j, r ->
        if (r.i in list.indices && !used[r.i] && MotionPaths.sig(list[r.i]) == r.sig) {
            out[j] = r.i; used[r.i] = true
        }
    }
    // Second pass: each unmatched ref takes the nearest unused element with its signature; strict
    // < makes ties go to the lower index, e.g. ref at 5 with matches at 3 and 7 takes 3.
    refs.forEachIndexed { j, r ->
        if (out[j] < 0) {
            var best = -1; var bd = Int.MAX_VALUE
            for (i in list.indices)
                if (!used[i] && kotlin.math.abs(i - r.i) < bd && MotionPaths.sig(list[i]) == r.sig) {
                    best = i; bd = kotlin.math.abs(i - r.i)
                }
            // The ref stays -1 when no unused element carries its signature.
            if (best >= 0) { out[j] = best; used[best] = true }
        }
    }
    return out
}

/** Öğeleri karede bul: katman indeksi + eşleşen (ref, öğe) çiftleri. */
private fun EditorState.itemsAt(
    t: PathTarget.Items, fi: Int
): Pair<Int, List<Pair<ItemRef, Element>>>? {
    val li = project.layerIndex(t.layer)
    // Returns null for a missing layer or an out-of-range frame; unmatched refs are dropped from
    // the pairs, so the list can be empty.
    if (li < 0) return null
    val list = project.frames.getOrNull(fi)?.layers?.getOrNull(li) ?: return null
    val idx = matchItems(list, t.refs)
    val pairs = t.refs.indices.filter { idx[it] >= 0 }.map { t.refs[it] to list[idx[it]] }
    return li to pairs
}

/** Birleşik sınırlar (silgi izleri hariç). */
private fun EditorState.boundsOf(els: List<Element>): RectF? {
    // Stays null for an empty list or one holding only eraser strokes, so callers must handle
    // null.
    var r: RectF? = null
    for (e in els) {
        if (e is Stroke && e.eraser) continue
        val b = elementBounds(e, null)
        if (r == null) r = RectF(b) else r.union(b)
    }
    return r
}

/** Katmanın dönme merkezi: px/py varsa o, yoksa fi karesindeki (boşsa içeriği olan ilk karedeki)
 *  içeriğin sınır ortası, o da yoksa kompozisyon ortası. */
private fun EditorState.layerPivot(li: Int, fi: Int): FloatArray {
    val l = project.layers[li]
    // A NaN in either coordinate means the pivot has not been fixed yet.
    if (!l.px.isNaN() && !l.py.isNaN()) return floatArrayOf(l.px, l.py)
    // If frame fi has nothing on this layer, the first frame with content on it is used instead.
    val list = project.frames.getOrNull(fi)?.layers?.getOrNull(li)?.takeIf { it.isNotEmpty() }
        ?: project.frames.firstOrNull { (it.layers.getOrNull(li)?.isNotEmpty() == true) }
            ?.layers?.getOrNull(li)
    if (list != null) {
        // A list of only erasers gives null bounds and falls through to the composition centre.
        val b = boundsOf(list)
        if (b != null) return floatArrayOf(b.centerX(), b.centerY())
    }
    return floatArrayOf(project.width / 2f, project.height / 2f)
}

/** Kare fi'de hedefin çapa noktası; bulunamazsa null. */
fun EditorState.pathAnchor(t: PathTarget, fi: Int): FloatArray? {
    // Clamps the frame index into the frame list before looking anything up.
    val i = fi.coerceIn(0, project.frames.size - 1)
    return when (t) {
        is PathTarget.Puppet -> puppetRootAt(t.g, i)
        is PathTarget.Items -> {
            // Items anchor is the centre of the matched items' bounds in layer space, mapped
            // through the layer matrix at that frame's time; with no layer matrix the point stays
            // unmapped.
            val (li, items) = itemsAt(t, i) ?: return null
            boundsOf(items.map { it.second })?.let { b ->
                val p = floatArrayOf(b.centerX(), b.centerY())
                // mapPoints changes p in place, which is why p is returned on the next line.
                layerMatrix(li, pathFrameTime(i))?.mapPoints(p)
                p
            }
        }
        is PathTarget.LayerAll -> {
            val li = project.layerIndex(t.layer)
            if (li < 0) null else {
                val c = layerPivot(li, i)
                // LayerAll anchor is the pivot shifted by the first two transform values; an
                // unkeyed layer falls back to the identity transform.
                val xf = KeyAnim.layerAt(project, t.layer, pathFrameTime(i)) ?: Track.LAYER_IDENTITY
                floatArrayOf(c[0] + xf[0], c[1] + xf[1])
            }
        }
    }
}

/** Yolun n kareye yetecek kadar kare (anahtar modunda süre) olmasını sağla. */
private fun EditorState.ensurePathFrames(n: Int) {
    // In key mode the duration grows to n/fps and frames are rebaked, e.g. n=48 at 24 fps needs 2
    // s; the 1e-4 tolerance keeps float noise from forcing a rebake.
    if (project.keyMode) {
        val d = n / project.fps.toFloat()
        if (project.frames.size < n || project.duration < d - 1e-4f) {
            project.duration = kotlin.math.max(project.duration, d)
            KeyAnim.bake(project)
        }
    } else {
        // Outside key mode, frames are padded with deep copies of the last frame.
        while (project.frames.size < n) project.frames.add(project.frames.last().deepCopy())
    }
}

/** rec ve old aralıklarının birleşimini gez: f(kare, k). k≥0 rec içindeki indeks;
 *  k==-2 rec bittikten sonra kalan kare; k==-1 temel duruma dönen kare. */
private inline fun forPathRange(
    rec: MotionPath?, old: MotionPath?, base: Int, f: (Int, Int) -> Unit
) {
    // Runs from the earlier start to the later end; with both paths null the range is empty.
    for (i in minOf(rec?.from ?: Int.MAX_VALUE, old?.from ?: Int.MAX_VALUE) until
            maxOf(rec?.end ?: 0, old?.end ?: 0)) {
        when {
            // Frames inside rec get their index k; in an appended path, k=0 is skipped, since that
            // start frame keeps its existing content.
            rec != null && i in rec.from until rec.end -> if (!rec.app || i - rec.from != 0) f(i, i - rec.from)
            // Frames only in old return to base (k=-1), or hold rec's last pose (k=-2) when they
            // lie past rec's end. Example: old 10..20, rec 10..15, base 10 gives k=0..4 on frames
            // 10..14 and k=-2 on 15..19.
            old != null && i in old.from until old.end -> {
                val ownEnd = !old.app || i != old.from
                // The base frame itself and an appended old path's start frame are never
                // rewritten.
                if (ownEnd && i != base) {
                    val k = if (rec != null && i >= rec.end) -2 else -1
                    f(i, k)
                }
            }
        }
    }
}

/**
 * Yolun hareketini yaz (rec yeni yol, old kaldırılan/değiştirilen yol; biri null olabilir).
 * sess verilirse kare sayısı / süre oturumun başlangıç değerlerine göre kırpılır.
 */
fun EditorState.writePath(rec: MotionPath?, old: MotionPath?, sess: PathSession?): Boolean {
    // The target comes from rec when present, else from old; with both null nothing is written.
    val path = rec ?: old ?: return false
    val t = path.target
    if (!pathTargetValid(t)) return false
    val line = rec?.shape?.polyline()
    // A new path needs at least four polyline values and a length of at least 4.
    if (rec != null && (line == null || line.size < 4 || PathGeom.length(line) < 4f)) return false
    // rec is clamped in place: from is at least 0 and len stays within 2..600.
    if (rec != null) { rec.from = rec.from.coerceAtLeast(0); rec.len = rec.len.coerceIn(2, 600) }
    // When replacing, base is old's start, so cleared frames return to the state there; it is
    // clamped to existing frames.
    val base = (old ?: rec!!).from.coerceIn(0, project.frames.size - 1)

    val ok = when (t) {
        is PathTarget.Puppet -> writePuppetPath(t, rec, old, base, line)
        is PathTarget.Items -> writeItemsPath(t, rec, old, base, line)
        is PathTarget.LayerAll -> writeLayerPath(t, rec, old, base, line)
    }
    if (!ok) return false

    // In a session, growth is trimmed back to the larger of the session's start size and what rec
    // needs; e.g. a session begun at 50 frames, stretched to 80 and then cut to end 60, shrinks
    // back to 60.
    if (sess != null) {
        sess.changed = true
        val need = maxOf(rec?.end ?: 1, 1)
        if (project.keyMode) {
            val d = maxOf(sess.dur0, need / project.fps.toFloat())
            if (kotlin.math.abs(project.duration - d) > 1e-4f) { project.duration = d; KeyAnim.bake(project) }
        } else while (project.frames.size > maxOf(sess.frames0, need)) project.frames.removeAt(project.frames.size - 1)
    }
    // Keeps the current frame inside a frame list that may have shrunk.
    frameIndex = frameIndex.coerceIn(0, project.frames.size - 1)
    return true
}

/** Kukla hareketini yaz: anahtar modunda kemik izlerine anahtar, değilse karelerdeki pozlara. */
private fun EditorState.writePuppetPath(
    t: PathTarget.Puppet, rec: MotionPath?, old: MotionPath?, base: Int, line: FloatArray?
): Boolean {
    val g = t.g
    val grp = project.rig.puppets.getOrNull(g) ?: return false
    val root = grp.root
    if (root !in project.rig.bones.indices) return false
    val (s, gh) = Templates.motionScale(project, grp)
    // The base pose is copied, so later writes to frames cannot change it.
    val basePose = project.frames[base].pose.copyPose()
    val baseOff = basePose.offsetOf(root)
    // The sign of the root's scale gives the direction passed to the generator.
    val baseDir = if (basePose.scaleOf(root) < 0f) -1 else 1
    // Converts absolute bone ids to keys relative to the group and drops bones outside it; e.g.
    // with start 12, bone 14 becomes key 2.
    val rel = { m: Map<Int, Float> -> m.filterKeys { grp.contains(it) }.mapKeys { it.key - grp.start } }
    val poses = if (rec != null && line != null)
        PathMotion.generate(
            line, rec.spec(), rec.len, s, gh, baseDir, rel(basePose.angles), rel(basePose.sx)
        ) else null
    // Zero offset plus base angles and scales: the pose used for k=-1 frames.
    val baseRel = Pose(0f, 0f, angles = rel(basePose.angles).toMutableMap(), sx = rel(basePose.sx).toMutableMap())

    if (!project.keyMode) {
        if (rec != null) ensurePathFrames(rec.end)
        forPathRange(rec, old, base) { i, k ->
            project.frames.getOrNull(i)?.let { f ->
                val pose = f.pose.copyPose()
                putPuppetPose(grp, root, baseOff, pose, poseAt(poses, baseRel, k))
                f.pose = pose
                // Generated frames get hold 1 and every touched frame has its rev bumped.
                if (k >= 0) f.hold = 1
                f.rev++
            }
        }
    } else {
        val fps = project.fps.toFloat()
        // Half a frame of slack so time comparisons survive float rounding.
        val eps = 0.5f / fps
        val bones = (0 until grp.count).map { grp.start + it }.filter { it in project.rig.bones.indices }
        val rootId = Track.rootTrack(root)
        // Clears the old path's keys; for an appended path its start frame is kept.
        old?.let { clearPuppetRange(fps, eps, rootId, bones, if (it.app) it.from + 1 else it.from, it.end) }
        // When old is removed or rec starts later, base keys at old's start make the frames in
        // between return to the base pose.
        if (old != null && !old.app && (rec == null || rec.from > old.from)) {
            // eski yolun başına temel pozu anahtar olarak koy
            val tb = old.from / fps
            // The root track is created when missing, but bone tracks that do not exist are
            // skipped.
            val rt = boneTrack(rootId) ?: Track(rootId).also { project.tracks.add(it) }
            rt.keys.add(Key(tb, baseOff.copyOf(), Ease.LINEAR)); rt.sort()
            for (b in bones) {
                val tr = boneTrack(b) ?: continue
                tr.keys.add(Key(tb, floatArrayOf(basePose.angles[b] ?: 0f), Ease.LINEAR)); tr.sort()
            }
        }
        if (rec != null && poses != null) {
            project.duration = maxOf(project.duration, rec.end / fps)
            // Example: from 10, len 25, appended, 24 fps gives 24 times starting at 11/24.
            val k0 = if (rec.app) 1 else 0
            val times = FloatArray(rec.len - k0) { (rec.from + k0 + it) / fps }
            val ps = poses.drop(k0)
            // Root keys are the base offset plus each pose's dx, dy, simplified with tolerance
            // 0.25; bone angles use 0.1.
            writeBoneTrack(times, eps, rootId, ps.map { floatArrayOf(baseOff[0] + it.dx, baseOff[1] + it.dy) }, 0.25f)
            for (bi in 0 until grp.count) {
                val b = grp.start + bi
                if (b !in project.rig.bones.indices) continue
                val vals = ps.map { floatArrayOf(it.angles[bi] ?: 0f) }
                // No track is created for a bone whose angles are all zero.
                if (vals.all { it[0] == 0f } && boneTrack(b) == null) continue
                writeBoneTrack(times, eps, b, vals, 0.1f)
            }
        }
        // Key selection is cleared because the keys under it were replaced.
        selectedKey = null; keySel = emptyList()
        KeyAnim.bake(project)
        // The tracks above store only offsets and angles, so scales are written into the frames
        // after the bake.
        forPathRange(rec, old, base) { i, k ->      // sx ölçeklerini karelere yaz
            project.frames.getOrNull(i)?.let { f ->
                val mp = poseAt(poses, baseRel, k)
                for (bi in 0 until grp.count) {
                    f.pose.sx.remove(grp.start + bi)
                    mp.sx[bi]?.let { if (it != 1f) f.pose.sx[grp.start + bi] = it }
                }
            }
        }
    }
    return true
}

/** Grubun açı/ölçeklerini mp'den pose'a yaz, kökü temel konuma göre ötele. */
private fun putPuppetPose(grp: RigGroup, root: Int, baseOff: FloatArray, pose: Pose, mp: Pose) {
    // Every group bone is cleared first, so bones missing from mp fall back to defaults; a scale
    // of 1 is not stored.
    for (i in 0 until grp.count) {
        pose.angles.remove(grp.start + i)
        pose.sx.remove(grp.start + i)
        mp.angles[i]?.let { pose.angles[grp.start + i] = it }
        mp.sx[i]?.let { if (it != 1f) pose.sx[grp.start + i] = it }
    }
    pose.setOffset(root, baseOff[0] + mp.dx, baseOff[1] + mp.dy)
}

/**
 * k≥0 indexes the generated poses, -2 takes the last one, and any other k gives the base pose.
 */
private fun poseAt(poses: List<Pose>?, baseRel: Pose, k: Int): Pose = when {
    k >= 0 -> poses!![k]
    k == -2 -> poses!!.last()
    else -> baseRel
}

private fun EditorState.boneTrack(id: Int): Track? =
    project.tracks.firstOrNull { it.isBone && it.bone == id }

/** [a, e) kare aralığındaki kök ve kemik anahtarlarını sil. */
private fun EditorState.clearPuppetRange(fps: Float, eps: Float, rootId: Int, bones: List<Int>, a: Int, e: Int) {
    // An empty range does nothing; e.g. a=10, e=20 at 24 fps clears keys from 10/24−1/48 through
    // 19/24+1/48.
    if (e <= a) return
    val t0 = a / fps - eps
    val t1 = (e - 1) / fps + eps
    for (id in listOf(rootId) + bones) boneTrack(id)?.keys?.removeAll { it.t >= t0 && it.t <= t1 }
}

/** Kemik izinin times aralığını sadeleştirilmiş değerlerle yeniden yaz. */
private fun EditorState.writeBoneTrack(times: FloatArray, eps: Float, bone: Int, vals: List<FloatArray>, tol: Float) {
    val tr = boneTrack(bone) ?: Track(bone).also { project.tracks.add(it) }
    // Existing keys in the span are removed, then keys are added only at the indices simplify
    // returns.
    tr.keys.removeAll { it.t >= times.first() - eps && it.t <= times.last() + eps }
    for (k in PathMotion.simplify(times, vals, tol)) tr.keys.add(Key(times[k], vals[k], Ease.LINEAR))
    tr.sort()
}

/** Öğeyi taşı: saf ötelemede dolgu hücre ızgarasında kaydırılır, değilse matrisle dönüştürülür. */
private fun EditorState.moveItem(e: Element, m: Matrix, dl: FloatArray, pure: Boolean) {
    if (pure && e is Fill) {
        // Example: cell 4, dl=(10,−6) gives sx=3 and sy=−1, since roundToInt rounds halves upward.
        val sx = (dl[0] / e.cell).roundToInt(); val sy = (dl[1] / e.cell).roundToInt()
        val s = e.spans
        var i = 0
        // Each triple gets sy added to its first value and sx to the other two; a trailing partial
        // triple is left alone.
        while (i + 2 < s.size) { s[i] += sy; s[i + 1] += sx; s[i + 2] += sx; i += 3 }
    } else transformElement(e, m, null)
}

/** Nesne hedefini yaz: kare başına eşleşme + (saf öteleme dışında) transform, eksiği ekle. */
private fun EditorState.writeItemsPath(
    t: PathTarget.Items, rec: MotionPath?, old: MotionPath?, b: Int, line: FloatArray?
): Boolean {
    val (li, baseItems) = itemsAt(t, b) ?: return false
    if (baseItems.isEmpty()) return false
    // Base elements are copied once, so writes to frames cannot change them.
    val base = baseItems.map { it.first to it.second.copyElement() }
    val refs = base.map { it.first }
    val bb = boundsOf(base.map { it.second }) ?: return false
    // The bounds centre is the pivot for rotation and scale.
    val ax = bb.centerX(); val ay = bb.centerY()
    // Inverse layer matrix at base time; it stays identity when there is no layer matrix or it
    // cannot be inverted.
    val inv = Matrix(); layerMatrix(li, pathFrameTime(b))?.let { if (!it.invert(inv)) inv.set(Matrix()) }

    // Each track entry is [dx, dy, rotation, scale].
    val track = if (rec != null && line != null) PathMotion.objectTrack(line, rec.spec(), rec.len) else null
    if (rec != null) ensurePathFrames(rec.end)
    forPathRange(rec, old, b) { i, k ->
        val v = when { k >= 0 -> track!![k]; k == -2 -> track!!.last(); else -> null }
        writeItemsPlace(li, refs, b, inv, ax, ay, base, i, v)
    }
    return true
}

/** Nesne hedefini i karesine yerleştir: eşleşenleri değiştir, eksikleri kayıtlı indekslerine ekle.
 *  v = [dx, dy, dönme, ölçek]; null ise temel duruma döner. */
private fun EditorState.writeItemsPlace(
    li: Int, refs: List<ItemRef>, base: Int, inv: Matrix, ax: Float, ay: Float,
    baseItems: List<Pair<ItemRef, Element>>, i: Int, v: FloatArray?
) {
    val f = project.frames.getOrNull(i) ?: return
    // Pads the frame's layer lists so index li exists.
    while (f.layers.size <= li) f.layers.add(arrayListOf())
    val list = f.layers[li]
    val idx = matchItems(list, refs)
    // Pure means rotation near 0 and scale near 1; identity also needs a translation under 1e-3.
    val pure = v == null || (kotlin.math.abs(v[2]) < 1e-4f && kotlin.math.abs(v[3] - 1f) < 1e-4f)
    val identity = v == null || (pure && kotlin.math.abs(v[0]) < 1e-3f && kotlin.math.abs(v[1]) < 1e-3f)
    // temel karede değişiklik yoksa ve tüm öğeler yerindeyse dokunma
    if (identity && i == base) { if (idx.all { x -> x >= 0 }) return }
    val m = Matrix(); val dl = floatArrayOf(v?.get(0) ?: 0f, v?.get(1) ?: 0f)
    // mapVectors applies no translation, so only the direction and size of the offset change.
    inv.mapVectors(dl)    // ötelemeyi katman uzayına çevir
    if (v != null) {
        // Scale, then rotate about the anchor, then translate.
        m.setScale(v[3], v[3], ax, ay); m.postRotate(v[2], ax, ay); m.postTranslate(dl[0], dl[1])
    }
    // Each frame gets fresh copies of the base elements, so motion never builds up from one frame
    // to the next.
    val made = baseItems.map { (_, el) -> el.copyElement().also { if (!identity) moveItem(it, m, dl, pure) } }
    val missing = arrayListOf<Int>()
    for (j in made.indices) if (idx[j] >= 0) list[idx[j]] = made[j] else missing.add(j)
    // eşleşmeyenleri kayıtlı indekslerine ekle
    for (j in missing.sortedBy { refs[it].i }) list.add(refs[j].i.coerceIn(0, list.size), made[j])
    f.rev++
}

/** Katman hedefini yaz: katman izine sadeleştirilmiş anahtarlar olarak. */
private fun EditorState.writeLayerPath(
    t: PathTarget.LayerAll, rec: MotionPath?, old: MotionPath?, base: Int, line: FloatArray?
): Boolean {
    val li = project.layerIndex(t.layer)
    if (li < 0) return false
    val layer = project.layers[li]
    if (rec != null) ensurePathFrames(rec.end)
    // Fixes an unset pivot from content, so rotation and scale keep one centre across frames.
    if (layer.px.isNaN() || layer.py.isNaN()) {
        val p = layerPivot(li, base); layer.px = p[0]; layer.py = p[1]
    }
    val baseXf = KeyAnim.layerAt(project, layer.id, pathFrameTime(base))?.copyOf()
        ?: Track.LAYER_IDENTITY.copyOf()
    val track = if (rec != null && line != null) PathMotion.objectTrack(line, rec.spec(), rec.len) else null

    // A missing layer track is created and added.
    val tr = project.tracks.find { it.layer == layer.id } ?: Track(0, layer = layer.id).also { project.tracks.add(it) }
    val eps = 0.5f / project.fps
    // The old range is clamped to the existing frames before clearing.
    old?.let { writeLayerClearRange(eps, tr, it.from, minOf(it.end, project.frames.size)) }
    // When old is removed or rec starts later, a base key at old's start makes the frames in
    // between return to the base transform.
    if (old != null && (rec == null || rec.from > old.from))
        tr.keys.add(Key(pathFrameTime(old.from), baseXf.copyOf(), Ease.LINEAR))
    if (rec != null && track != null) {
        writeLayerClearRange(eps, tr, rec.from, rec.end)
        val times = FloatArray(rec.len) { pathFrameTime(rec.from + it) }
        // Values are composed as: position plus dx, dy; the third value times scale; the fourth
        // plus rotation; the fifth copied, or 1.
        val vals = track.map { v -> // v = [dx, dy, dönme, ölçek]
            floatArrayOf(baseXf[0] + v[0], baseXf[1] + v[1], baseXf[2] * v[3],
                baseXf[3] + v[2], if (baseXf.size > 4) baseXf[4] else 1f) }
        // The weighted copy is used only to simplify, so the 0.25 tolerance sees a scale change of
        // 0.001 as 1 unit; the keys store the unweighted values.
        val scaled = vals.map { floatArrayOf(it[0], it[1], it[2] * 1000f, it[3] * 10f, it[4] * 1000f) }
        for (i in PathMotion.simplify(times, scaled, 0.25f))
            tr.keys.add(Key(times[i], vals[i], Ease.LINEAR))
    }
    tr.sort()
    // A track left with no keys is removed from the project.
    if (tr.keys.isEmpty()) project.tracks.remove(tr)
    return true
}

/** [a, e) kare aralığındaki katman anahtarlarını sil. */
private fun EditorState.writeLayerClearRange(eps: Float, tr: Track, a: Int, e: Int) {
    // An empty range does nothing; the bounds use frame times widened by eps.
    if (e <= a) return
    val t0 = pathFrameTime(a) - eps
    val t1 = pathFrameTime(e - 1) + eps
    tr.keys.removeAll { it.t >= t0 && it.t <= t1 }
}

/** Yakalanmış yolu uygula ve kaydet. [replace] varsa onun yerine geçer; aynı hedefte
 *  örtüşen eski yollar kaldırılır. */
fun EditorState.applyPathRec(rec: MotionPath, replace: MotionPath? = null): Boolean {
    // Playback stops before writing and restarts once the path is applied.
    playing = false
    if (!pathTargetValid(rec.target)) { message = tr("Önce bir kukla ya da nesne seç"); return false }
    val line = rec.shape.polyline()
    if (line.size < 4 || PathGeom.length(line) < 4f) {
        message = tr("Yol çok kısa; varış noktasını kukladan biraz uzağa koy"); return false
    }
    // Undo is pushed before writing and dropped again if the write fails.
    pushUndo(); editKey = null
    if (!writePath(rec, replace, null)) {
        dropUndoStep(); message = tr("Önce bir kukla ya da nesne seç"); return false
    }
    // Removes entries with the same id, the replaced path, and any path on the same target whose
    // frame range overlaps rec's.
    project.paths.removeAll {
        it.id == rec.id || it.id == replace?.id || (it.target.same(rec.target)
            && it.from < rec.end && rec.from < it.end)
    }
    project.paths.add(rec)
    // Jumps to the first moving frame, after the start hold of an appended path.
    clearFrameSel(); frameIndex = (if (rec.app) rec.from + 1 else rec.from)
        .coerceIn(0, project.frames.size - 1)
    touchAll()
    // The reported frame count leaves out the start hold.
    val s = rec.len - if (rec.app) 1 else 0
    message = trf("%s · %d kare", rec.gait.label, s)
    playing = true
    return true
}

/** Yeniden zamanlama oturumu aç (tek geri al adımı). Yol yoksa false. */
fun EditorState.beginPathRetime(id: String): Boolean {
    pathById(id) ?: return false
    pushUndo(); editKey = null
    // The session keeps the starting frame count and duration, which writePath uses as a floor
    // when trimming.
    pathSession = PathSession(id, project.frames.size, project.duration)
    return true
}

/** Kalıcı yolun başlangıcını / uzunluğunu değiştir ve hareketi yeniden yaz.
 *  Oturum yoksa [beginPathRetime] ile açılır. */
fun EditorState.retimePath(id: String, from: Int, len: Int): Boolean {
    val rec = pathById(id) ?: return false
    val sess = pathSession?.takeIf { it.id == id }
        ?: run { beginPathRetime(id); pathSession!! }
    val f = from.coerceAtLeast(0); val l = len.coerceIn(2, 600)
    // Unchanged timing returns true without marking the session changed.
    if (f == rec.from && l == rec.len) return true
    // The new copy is written with rec as old, so the previous motion is cleared.
    val nr = rec.copyPath().also { it.from = f; it.len = l }
    if (!writePath(nr, rec, sess)) return false
    val i = project.paths.indexOf(rec); if (i >= 0) project.paths[i] = nr else project.paths.add(nr)
    touchAll(); return true
}

/** Yeniden zamanlama oturumunu bitir; değişiklik olmadıysa geri al adımı düşer. */
fun EditorState.endPathRetime() {
    val s = pathSession ?: return
    pathSession = null
    // A session that changed nothing leaves no undo step behind.
    if (!s.changed) dropUndoStep()
}

/** Yolun süresini saniye olarak ayarla ([retimePath] üzerinden). */
fun EditorState.setPathSeconds(id: String, sec: Float): Boolean {
    val rec = pathById(id) ?: return false
    // Example: 1.5 s at 24 fps is 36 frames, plus 1 for an appended path gives 37; the minimum is
    // 2.
    val n = (sec * project.fps).roundToInt().coerceAtLeast(2) + if (rec.app) 1 else 0
    return retimePath(id, rec.from, n)
}

/** Harekette geçen saniye (başlangıç tutuşu hariç). */
fun MotionPath.seconds(fps: Int): Float =
    (len - if (app) 1 else 0).coerceAtLeast(1) / fps.toFloat()

/** Hareketin ilk karesi (ekli yolda başlangıç tutuşundan sonraki kare). */
val MotionPath.blockFrom: Int get() = if (app) from + 1 else from

/** Yol bloğunun çubuktaki [başlangıç, bitiş] zamanları. */
fun EditorState.pathBlockTimes(m: MotionPath): FloatArray =
    floatArrayOf(pathBlockTimesAt(m.blockFrom), pathBlockTimesAt(m.end))

/**
 * Outside key mode, times past the last frame go on at fps; e.g. 50 frames, i=53, 25 fps gives
 * timeOf(50)+3/25.
 */
private fun EditorState.pathBlockTimesAt(i: Int): Float =
    when {
        project.keyMode -> i / project.fps.toFloat()
        i <= project.frames.size -> project.timeOf(i)
        else -> project.timeOf(project.frames.size) + (i - project.frames.size) / project.fps.toFloat()
    }

/** Kalıcı yolu sil ve ürettiği hareketi geri al. */
fun EditorState.removePath(id: String) {
    val rec = pathById(id) ?: return
    pushUndo(); editKey = null
    // Motion is undone only when the target still resolves; the record is removed either way.
    if (pathTargetValid(rec.target)) writePath(null, rec, null)
    project.paths.remove(rec)
    if (selPath == id) selPath = null
    touchAll(); message = tr("Hareket yolu kaldırıldı")
}

/** Kalıcı yolu şekli ve ayarlarıyla düzenleme oturumuna al. */
fun EditorState.editPath(id: String): Boolean {
    val rec = pathById(id) ?: return false
    if (!pathTargetValid(rec.target)) return false
    // Seeks to the path start and selects its puppet or layer, so editing begins there.
    seek(rec.from)
    when (val t = rec.target) {
        is PathTarget.Puppet -> motionPuppet = t.g
        is PathTarget.Items -> project.layerIndex(t.layer).takeIf { it >= 0 }?.let { layerIndex = it }
        is PathTarget.LayerAll -> project.layerIndex(t.layer).takeIf { it >= 0 }?.let { layerIndex = it }
    }
    // Copies the path's settings into the editor; frames leaves out the start hold of an appended
    // path.
    val pe = PathEdit(rec.target, rec.gait).apply {
        shape = rec.shape.copy(); pace = rec.pace; smooth = rec.smooth
        face = rec.turn == PathTurn.FACE; turn = rec.turn == PathTurn.TANGENT; loop = rec.loop
        scale = rec.scale
        frames = rec.len - if (rec.app) 1 else 0
        append = rec.app
        editId = rec.id; editFrom = rec.from
    }
    selPath = null; pathEdit = pe
    syncPathStart(); bump()
    return true
}

/** Hedefin yolları. */
fun EditorState.pathsOf(t: PathTarget) = project.paths.filter { it.target.same(t) }
