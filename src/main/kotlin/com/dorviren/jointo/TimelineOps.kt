package com.dorviren.jointo

import androidx.compose.ui.input.key.Key as ComposeKey
import kotlin.math.abs
import kotlin.math.roundToInt

// Zaman çizelgesi işlemleri: kare çoğaltma/ekleme, kare süreleri (hold), sürükleme yardımcıları,
// anahtarlar, döngü aralığı ve klavye kısayolları.

/** Bir karenin en uzun süresi (hold). */
const val HOLD_MAX = 16

/** Küçük resimler zamana bağlı mı — bağlıysa zamanlama değişince hepsi yeniden çizilmeli. */
val Project.thumbsDependOnTime: Boolean
    get() = idleBreath || idleBlink || camFollow.isNotEmpty() || depth.isNotEmpty() ||
        tracks.any { !it.isBone } ||
        fx.any { it.preset == FxKind.SHAKE || it.preset?.filter == true } ||
        mclips.isNotEmpty()

/** Zamanlama değişti: küçük resimler zamana bağlıysa hepsini, değilse yalnız görünümü tazele. */
fun EditorState.touchTiming() {
    if (project.thumbsDependOnTime) touchAll() else bump()
}

/** Her karenin birim cinsinden başlangıcı; son eleman toplam süre. */
fun Project.frameStarts(): IntArray {
    // One more slot than frames. Holds [2,1,3] give [0,2,3,6], so frame i spans s[i] until s[i+1].
    val s = IntArray(frames.size + 1)
    for (i in frames.indices) s[i + 1] = s[i] + frames[i].hold
    return s
}

fun EditorState.duplicateFramesTo(slot: Int, idx: List<Int> = selectedFrames()): Boolean {
    if (project.keyMode) {
        message = tr("Anahtar modunda kare sayısı süreden gelir; ⏱ ile süreyi değiştir")
        return false
    }
    if (idx.isEmpty()) return false
    pushUndo()
    // Copies are sorted so the duplicated block keeps timeline order whatever order the selection
    // was made in. They go in as one contiguous run at the slot.
    val copies = idx.sorted().map { project.frames[it].deepCopy() }
    // The slot may equal the frame count, which appends at the end.
    val at = slot.coerceIn(0, project.frames.size)
    project.frames.addAll(at, copies)
    // The copies share each static layer's one list again.
    project.relinkStatic()
    frameSel = (at until (at + copies.size)).toSet()
    frameAnchor = at; frameIndex = at
    message = if (copies.size > 1) trf("%d kare çoğaltıldı", copies.size) else tr("Kare çoğaltıldı")
    touchAll()
    return true
}

/**
 * Zaman çizelgesindeki `gap` boşluğuna (0..kare sayısı) tek boş kare ekler. Yeni kare komşu
 * karenin (önce soldaki, yoksa sağdaki) pozunu alır.
 */
fun EditorState.insertFrameAt(gap: Int): Boolean {
    if (project.keyMode) {
        message = tr("Anahtar modunda kare sayısı süreden gelir; ⏱ ile süreyi değiştir")
        return false
    }
    val at = gap.coerceIn(0, project.frames.size)
    pushUndo()
    val f = project.newEmptyFrame()
    (project.frames.getOrNull(at - 1) ?: project.frames.getOrNull(at))?.let {
        f.pose = it.pose.copyPose()
    }
    project.frames.add(at, f)
    project.relinkStatic()
    frameSel = setOf(at); frameAnchor = at; frameIndex = at
    touchAll()
    return true
}

/** Seçili karelerin süresini 1×'e döndürür; tüm kareler zaten 1× ya da anahtar modundaysa false. */
fun EditorState.resetHolds(idx: List<Int>): Boolean {
    // Indices out of range are ignored. Returns false without an undo entry when no listed frame
    // has a hold other than 1.
    if (project.keyMode || idx.none { project.frames.getOrNull(it)?.let { f -> f.hold != 1 } ?: false }) return false
    pushUndo()
    idx.forEach { project.frames.getOrNull(it)?.hold = 1 }
    touchTiming(); return true
}

/** Kare süresini (hold) değiştirir; seçimin tamamına uygular. Anahtar modu / değişimsiz = no-op. */
fun EditorState.nudgeHolds(delta: Int, idx: List<Int> = selectedFrames()): Boolean {
    if (project.keyMode || idx.isEmpty()) return false
    // New holds are worked out before pushUndo and kept in 1..HOLD_MAX, so a change that only hits
    // a limit adds no undo entry. A hold of 16 nudged by +1 stays 16. Every index must be valid.
    val newHolds = idx.map { (project.frames[it].hold + delta).coerceIn(1, HOLD_MAX) }
    if (idx.indices.all { newHolds[it] == project.frames[idx[it]].hold }) return false
    pushUndo()
    idx.forEachIndexed { k, fi -> project.frames[fi].hold = newHolds[k] }
    touchTiming()
    message = if (idx.size == 1) trf("Kare süresi: %d×", newHolds[0]) else trf("%d karenin süresi değişti", idx.size)
    return true
}

/** "N×  ·  x.xx sn" — kare süresi etiketi (kare sayısı ve saniye). */
fun holdBadge(hold: Int, fps: Int) = "${hold}×  ·  " + trf("%.2f sn", hold / maxOf(fps, 1).toFloat())

/**
 * Klip sürüklemesi. Mod: 0 taşı (süre korunur; başlangıç yapışmazsa bitiş oynatma çizgisine
 * yapışabilir), 1 sol kenar, 2 sağ kenar (en kısa süre = bir kare). Başlangıç 0'ın altına inmez.
 */
fun clipDragRange(mode: Int, s0: Float, e0: Float, dt: Float, sn: ClipSnap): Pair<Float, Float> {
    val minLen = 1f / maxOf(sn.fps, 1)
    val len = e0 - s0
    return when (mode) {
        1 -> minOf(sn.snap(s0 + dt), e0 - minLen).coerceAtLeast(0f) to e0
        2 -> s0 to maxOf(sn.snap(e0 + dt), s0 + minLen)
        else -> {
            var ns = sn.snap(s0 + dt)
            // If the start did not reach the playhead but the end would, the end lines up with the
            // playhead. The start then becomes playhead minus length, and the clamp to 0 keeps the
            // length.
            if (!sn.nearPlayhead(s0 + dt) && sn.nearPlayhead(e0 + dt)) ns = sn.playhead - len
            ns = maxOf(0f, ns)
            ns to (ns + len)
        }
    }
}

fun EditorState.cloneFxForDrag(id: String): String? {
    val src = fx(id) ?: return null
    // The new id also gives a new seed, so the copy's randomness differs from the source.
    val c = src.copyEffect().apply { this.id = Effect.newId(); seed = this.id.hashCode() }
    // Kopya kaynağın hemen ardına eklenir.
    pushUndo()
    editKey = null
    project.fx.add(project.fx.indexOf(src) + 1, c)
    selFx = c.id; selLight = null; selectedClip = null
    bump()
    return c.id
}

/** Işığı çoğaltır: kopya kaynağın hemen ardına eklenir ve seçilir. */
fun EditorState.cloneLightForDrag(id: String): String? {
    val src = light(id) ?: return null
    val c = src.copyLight().apply { this.id = Light.newId() }
    pushUndo()
    editKey = null
    project.scene.lights.add(project.scene.lights.indexOf(src) + 1, c)
    selLight = c.id; selFx = null; selectedClip = null
    bump()
    return c.id
}

/** Ses klibini çoğaltır: kopya kaynağın hemen ardına eklenir ve seçilir. */
fun EditorState.cloneClipForDrag(c: AudioClip): AudioClip {
    val n = c.copyClip()
    pushUndo()
    editKey = null
    project.clips.add(project.clips.indexOf(c) + 1, n)
    selectedClip = n; selFx = null; selLight = null
    bump()
    return n
}

fun EditorState.timelineKey(
    key: ComposeKey, cmd: Boolean, shift: Boolean, alt: Boolean, ch: Char = NO_CHAR,
): Boolean {
    if (cmd) return false   // ⌘ kombinasyonları burada işlenmez
    val last = project.frames.size - 1
    // Yazılan karakter varsa o belirler; yoksa tuş kodu.
    val minus = if (ch != NO_CHAR) ch == '-'
                else key == ComposeKey.Minus || key == ComposeKey.NumPadSubtract
    val grow = if (ch != NO_CHAR) ch == '+' || ch == '='
               else key == ComposeKey.Equals || key == ComposeKey.Plus
                    || key == ComposeKey.NumPadAdd
    if (key == ComposeKey.DirectionLeft || key == ComposeKey.DirectionRight) {
        val dir = if (key == ComposeKey.DirectionLeft) -1 else 1
        return when {
            alt && project.keyMode -> { jumpToKey(dir); true }
            // Kareleri bir adım kaydır.
            alt -> { shiftFrames(dir); true }
            shift && !project.keyMode -> {
                val to = (frameIndex + dir).coerceIn(0, last)
                if (frameSel.isEmpty()) frameAnchor = frameIndex
                clickFrame(to, false, true); seek(to); true
            }
            else -> { seek(frameIndex + dir); true }
        }
    }
    return when {
        key == ComposeKey.MoveHome -> { seek(0); true }
        key == ComposeKey.MoveEnd -> { seek(last); true }
        // Anahtar modunda kare süresi yok — -/+ işlenmez.
        minus -> { if (!project.keyMode) nudgeHolds(-1); !project.keyMode }
        grow -> { if (!project.keyMode) nudgeHolds(1); !project.keyMode }
        key == ComposeKey.A && project.keyMode && !shift && !alt -> { keyAll(); true }   // A = tümünü anahtarla
        // R = kaydı aç/kapat.
        key == ComposeKey.R && project.keyMode && !shift && !alt -> { record = !record
            message = if (record) tr("Kayıt açık") else tr("Kayıt kapalı"); true }
        // Shift+O = soğan kabuğunu aç/kapat.
        key == ComposeKey.O && shift && !alt -> { onion = !onion
            message = if (onion) tr("Soğan kabuğu açık") else tr("Soğan kabuğu kapalı"); true }
        else -> false
    }
}

/** Taşınan kareler çıkarıldıktan sonra kalan karelerde `slot` sırasındaki karenin dizini;
 *  `slot` aralık dışındaysa `n` (toplam kare). */
fun gapForSlot(slot: Int, idx: List<Int>, n: Int): Int {
    // Example: n=5 and idx=[1,3] leave [0,2,4]. Slot 1 gives 2, and slot 3 gives 5.
    val moving = idx.toHashSet()
    val remaining = (0 until n).filter { it !in moving }
    return if (slot in remaining.indices) remaining[slot] else n
}

/** `ghostLeftUnits`'e en yakın başlangıcın dizini (boş dizide 0). */
fun nearestSlot(ghostLeftUnits: Float, remainingStarts: IntArray): Int {
    // The comparison is strict, so on a tie the earlier index wins.
    var best = 0
    var bd = Float.MAX_VALUE
    for (k in remainingStarts.indices) {
        val d = abs(remainingStarts[k] - ghostLeftUnits)
        if (d < bd) { bd = d; best = k }
    }
    return best
}

/** Taşınan kareler çıkarıldığında kalan karelerin başlangıçları, en sonda toplam.
 *  `dup=true` ise hiçbir kare çıkarılmaz. */
fun remainingStarts(p: Project, idx: List<Int>, dup: Boolean): IntArray {
    // Example: holds [2,1,3] and idx=[1] give [0,2,5].
    val moving: Set<Int> = if (dup) emptySet() else idx.toHashSet()
    val out = ArrayList<Int>(p.frames.size + 1)
    var u = 0
    for (i in p.frames.indices) { if (i !in moving) { out.add(u); u += p.frames[i].hold } }
    out.add(u); return out.toIntArray()
}

fun EditorState.moveFxOrderTo(id: String, to: Int): Boolean {
    val i = project.fx.indexOfFirst { it.id == id }
    val j = to.coerceIn(0, project.fx.size - 1)
    if (i < 0 || i == j) return false
    // j counts positions after the removal, so the effect ends up exactly at index j.
    studioAction { project.fx.add(j, project.fx.removeAt(i)) }
    return true
}

fun EditorState.toggleKeySel(kn: Pair<Track, Key>) {
    // With no multi-selection, the single selected key is the starting list. Keys are matched by
    // identity, not value.
    val base = if (keySel.isEmpty()) listOfNotNull(selectedKey) else keySel
    keySel = if (base.any { it.second === kn.second }) base.filterNot { it.second === kn.second } else base + kn
    // After a removal, the last remaining key becomes the selected one.
    selectedKey = keySel.lastOrNull()
}

fun EditorState.addKeyAt(bone: Int, layer: String?, t: Float): Pair<Track, Key> {
    val p = project; val fps = maxOf(p.fps, 1); val end = if (p.keyMode) p.duration else p.totalSeconds
    // Snaps t to the frame grid within 0..end. At 24 fps, t=0.52 becomes 12.48, rounds to 12 and
    // ends as 0.5.
    val tt = ((t * fps).roundToInt().toFloat() / fps).coerceIn(0f, end)
    val existing = if (layer != null) p.tracks.firstOrNull { it.layer == layer } else p.tracks.firstOrNull { it.layer == null && it.bone == bone }
    // Bu zamanda zaten anahtar varsa yenisini eklemeden onu seçer.
    val hit = existing?.keyNear(tt, 0.5f / fps)
    // Only the selection changes and the document does not, so no undo entry is pushed.
    if (hit != null) { selectedKey = existing to hit; keySel = listOf(existing to hit); bump(); return existing to hit }
    // Yeni anahtar belgeyi değiştirir, o yüzden geri alınabilir.
    pushUndo()
    val tr0 = existing ?: Track(if (layer != null) 0 else bone, layer = layer).also { p.tracks.add(it) }
    // The value comes from the track at this time and is copied so the new key has its own array.
    // With no value, a layer track starts at layer identity, bone -100000 at camera identity,
    // other negative bones at two zeros and others at one zero.
    val v = tr0.valueAt(tt)?.copyOf() ?: if (layer != null) Track.LAYER_IDENTITY.copyOf()
            else if (bone == Track.CAMERA) Track.CAMERA_IDENTITY.copyOf()   // kamera izi
            else if (bone < 0) FloatArray(2) else FloatArray(1)
    // Keys are appended and then sorted, keeping each track in time order.
    val k = Key(tt, v); tr0.keys.add(k); tr0.sort()
    selectedKey = tr0 to k; keySel = listOf(tr0 to k); rebake(); return tr0 to k
}

fun EditorState.deleteKeys() {
    val sel = if (keySel.isEmpty()) listOfNotNull(selectedKey) else keySel
    if (sel.isEmpty()) return
    pushUndo()
    // A track left with no keys is removed from the project.
    for ((tr0, k) in sel) { tr0.keys.remove(k); if (tr0.keys.isEmpty()) project.tracks.remove(tr0) }
    selectedKey = null; keySel = emptyList(); rebake()
}

// ═══ Döngü aralığı ═══
/** Döngü aralığının en az bir ucu ayarlı mı. */
val EditorState.loopActive get() = loopIn >= 0 || loopOut >= 0
/** Oynatmanın dönen sınırları — yoksa projenin kendisi (uçları içerir). */
fun EditorState.playBounds(): Pair<Int, Int> {
    val last = project.frames.size - 1
    val lo = (if (loopIn >= 0) loopIn else 0).coerceIn(0, last)
    val hi = (if (loopOut >= 0) loopOut else last).coerceIn(0, last)
    // Bounds set in reverse order are swapped, so lo never exceeds hi.
    return if (lo <= hi) lo to hi else hi to lo
}
private fun EditorState.loopMessage() {
    val (lo, hi) = playBounds()
    // Frames are shown 1-based.
    message = if (loopActive) trf("Döngü: kare %d – %d", lo + 1, hi + 1) else tr("Döngü aralığı kaldırıldı")
}
/** Aralığın başını ayarlar; aynı kareye tekrar basmak siler. */
fun EditorState.setLoopIn(frame: Int = frameIndex) { loopIn = if (loopIn == frame) -1 else frame; loopMessage() }
/** Aralığın sonunu ayarlar; aynı kareye tekrar basmak siler. */
fun EditorState.setLoopOut(frame: Int = frameIndex) { loopOut = if (loopOut == frame) -1 else frame; loopMessage() }
/** Döngü aralığını kaldırır. */
fun EditorState.clearLoop() { if (!loopActive) return; loopIn = -1; loopOut = -1; loopMessage() }
/** Seçili kareleri döngü aralığı yapar. Boş seçimde false. */
fun EditorState.loopFromSelection(idx: List<Int> = selectedFrames()): Boolean {
    if (idx.isEmpty()) return false
    // The loop covers everything from the lowest to the highest selected frame, gaps included.
    loopIn = idx.min(); loopOut = idx.max(); loopMessage(); return true
}

/** Yazılmış karakter yok. */
const val NO_CHAR = '\u0000'

/** Yazdırılabilir kod noktasını karaktere çevirir; denetim karakterleri ve BMP dışı için NO_CHAR. */
fun typedChar(codePoint: Int): Char =
    if (codePoint > 31 && codePoint != 127 && codePoint < 65535) codePoint.toChar() else NO_CHAR

/** [ / ] ile fırça boyu adımı: küçültme eksi, büyütme artı; Shift ya da { } büyük adım. */
fun brushSizeStep(key: ComposeKey, ch: Char, shift: Boolean, cmd: Boolean, alt: Boolean, altGr: Boolean = false): Float {
    // With AltGr, cmd is ignored so brackets typed through AltGr still step the brush.
    if (cmd && !altGr) return 0f
    val dir = when (ch) {
        '[', '{' -> -1
        ']', '}' -> 1
        // With no typed character, bracket key codes decide, but plain Alt gives no step.
        NO_CHAR -> if (alt && !altGr) 0
                   else if (key == ComposeKey.LeftBracket) -1
                   else if (key == ComposeKey.RightBracket) 1
                   else 0
        else -> 0
    }
    if (dir == 0) return 0f
    val big = shift || ch == '{' || ch == '}'
    // Small step 2, big step 10. Shift+[ gives -10.
    return (if (big) 10f else 2f) * dir
}

fun EditorState.neighbourKeyFrame(dir: Int): Int? {
    val fps = project.fps.toFloat(); var best: Int? = null
    for (t in project.tracks) for (k in t.keys) {
        // Key time is rounded to a frame and kept within the frame range. At 24 fps, t=0.5 lands
        // on frame 12.
        val f = (k.t * fps).roundToInt().coerceIn(0, project.frames.size - 1)
        // The comparisons are strict, so a key on the current frame is skipped and the nearest one
        // in that direction wins.
        if (dir < 0 && f < frameIndex && (best == null || f > best!!)) best = f
        if (dir > 0 && f > frameIndex && (best == null || f < best!!)) best = f
    }
    return best
}

/**
 * With no key in that direction, the playhead stays put.
 */
fun EditorState.jumpToKey(dir: Int) { neighbourKeyFrame(dir)?.let { seek(it) } }
