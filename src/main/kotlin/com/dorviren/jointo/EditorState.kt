package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.collections.ArrayDeque
import com.dorviren.jointo.gfx.Matrix
import com.dorviren.jointo.gfx.RectF
import org.json.JSONObject

// 木偶旋转间隙
const val PUPPET_ROT_GAP = 2.2f
// 气泡旋转间隙
const val BUBBLE_ROT_GAP = 2.4f
// 相机旋转间隙
const val CAM_ROT_GAP = 3.0f

/**
 * Stüdyo düzenleyicisinin canlı durumu: açık proje, zaman / kare, oynatım, seçimler, araç,
 * soğan kabuğu ve geri-al yığını. Düzenleme işlemlerinin çoğu `fun EditorState.xxx` uzantıları
 * olarak başka dosyalardadır; bu sınıf yalnız durumu ve ortak temelleri tutar.
 *
 * Geri-al düzeyleri projenin JSON anlık görüntüleridir: düzenlemeden ÖNCE [pushUndo] çağrılır,
 * düzenleme proje üzerinde yerinde yapılır, ardından [touchAll] / [touch] / [bump] ekranı tazeler.
 */
class EditorState(project: Project, val store: ProjectStore) {
    /** Açık proje; [undo]/[redo]/[replaceProjectJson] yeni bir nesneyle değiştirir. */
    var project by mutableStateOf(project)

    // ── Zaman ve oynatım ────────────────────────────────────────────────────
    /** Geçerli kare indeksi. */
    var frameIndex by mutableIntStateOf(0)
    /** Oynatma çubuğunun zamanı (sn); anahtar-kare modunda kareden bağımsız ilerler. */
    var time by mutableFloatStateOf(0f)
    var playing by mutableStateOf(false)
    var loopMode by mutableStateOf(LoopMode.LOOP)
    /** Döngü aralığının ilk / son karesi; -1 = yok. */
    var loopIn by mutableIntStateOf(-1)
    var loopOut by mutableIntStateOf(-1)

    /** Geçerli kare (indeks geçerli aralığa kelepçelenir). */
    val frame: Frame get() = project.frames[frameIndex.coerceIn(0, project.frames.size - 1)]

    /** Kareye git: kare indeksi kelepçelenir, zaman o karenin başına taşınır. */
    fun seek(i: Int) {
        frameIndex = i.coerceIn(0, project.frames.size - 1)
        time = project.timeOf(frameIndex)
        bump()
    }

    @JvmName("setPlayingFn") fun setPlaying(on: Boolean) { playing = on }

    // ── Araç ve görünüm ─────────────────────────────────────────────────────
    var tool by mutableStateOf(Tool.BRUSH)
    var brush by mutableStateOf(Brush.PEN)
    /** Fırça kalınlığı. */
    var size by mutableFloatStateOf(12f)
    var eraserSize by mutableFloatStateOf(28f)
    /** Fırça ve boya kovası rengi (ARGB). */
    var color by mutableIntStateOf(0xFF1F1F2E.toInt())
    /** Fırça saydamlığı (0..1). */
    var opacity by mutableFloatStateOf(1f)
    /** Çizgi yumuşatma (0..1). */
    var stabilize by mutableFloatStateOf(0f)
    var layerIndex by mutableIntStateOf(0)
    /** Anahtar-kare kaydı açık mı (oynatma çubuğu taşınıp poz verildikçe anahtar yazılır). */
    var record by mutableStateOf(false)
    var onion by mutableStateOf(false)
    var onionBefore by mutableIntStateOf(1)
    var onionAfter by mutableIntStateOf(0)
    /** Soğan kabuğu saydamlığı (%). */
    var onionAlpha by mutableIntStateOf(30)
    var showBones by mutableStateOf(true)
    var showMotionPath by mutableStateOf(false)
    var showSafeArea by mutableStateOf(false)
    /** Oran kılavuzu ("9:16" gibi); null = yok. */
    var ratioGuide by mutableStateOf<String?>(null)
    var lookThrough by mutableStateOf(false)
    /** Poz aracında kukla tutamaçları gösteriliyor mu. */
    var puppetHandles by mutableStateOf(false)
    /** How the Pose tool turns a bone (the tool panel's choice). */
    var poseMode by mutableStateOf(PoseMode.CHAIN)

    @JvmName("setToolFn") fun setTool(t: Tool) { tool = t; bump() }
    @JvmName("setLayerIndexFn") fun setLayerIndex(i: Int) { layerIndex = i.coerceIn(0, project.layers.size - 1); bump() }
    @JvmName("setMotionPuppetFn") fun setMotionPuppet(g: Int) { motionPuppet = g; bump() }

    /** Önceki / sonraki kare sayısını birlikte ayarlar (0..3). */
    fun setOnion(before: Int, after: Int) {
        onionBefore = before.coerceIn(0, 3); onionAfter = after.coerceIn(0, 3)
        bump()
    }
    /** Yalnız verilen tarafı değiştirir; ayar yapılınca soğan kabuğu açılır. */
    fun setOnionRange(before: Int = onionBefore, after: Int = onionAfter) {
        setOnion(before, after)
        onion = true
    }
    fun changeOnionAlpha(v: Int) { onionAlpha = v.coerceIn(5, 100); bump() }

    // ── Seçimler ────────────────────────────────────────────────────────────
    /** Geçerli karede seçili öğeler. */
    var selection by mutableStateOf<List<Element>>(emptyList())
    var selectedText by mutableStateOf<TextEl?>(null)
    /** Tuvalde yazılmakta olan metin; null = yazı düzenlemesi yok. */
    var textEdit by mutableStateOf<TextEl?>(null)
    /** Yazı aracıyla konan yeni yazı tüm karelere kopyalanır. */
    var textAllFrames by mutableStateOf(false)
    /** Açık grup (grubun içine girilmişse grup kimliği). */
    var groupFocus by mutableStateOf<String?>(null)
    var selectedKey by mutableStateOf<Pair<Track, Key>?>(null)
    var keySel by mutableStateOf<List<Pair<Track, Key>>>(emptyList())
    /** Zaman çizelgesinde seçili kareler. */
    var frameSel by mutableStateOf<Set<Int>>(emptySet())
    /** Shift ile aralık seçiminin çapası. */
    var frameAnchor by mutableIntStateOf(0)
    var selFx by mutableStateOf<String?>(null)
    var selLight by mutableStateOf<String?>(null)
    var selectedClip by mutableStateOf<AudioClip?>(null)
    var selectedMusic by mutableStateOf(false)
    var selPath by mutableStateOf<String?>(null)
    /** Hareket hedefi kukla (grup indeksi). */
    var motionPuppet by mutableIntStateOf(0)
    /** Kukla açıkça seçildi (çerçeveli seçim). */
    var puppetPicked by mutableStateOf(false)
    var timelineFocus by mutableStateOf(false)

    @JvmName("setSelectionFn") fun setSelection(els: List<Element>) { selection = els; bump() }
    fun selectOnly(e: Element) {
        selection = listOf(e)
        selectedText = e as? TextEl
        bump()
    }
    /** Tuvaldeki öğe seçimini bırakır. */
    fun clearSelection() {
        selection = emptyList(); selectedText = null; groupFocus = null
        bump()
    }
    /** Tüm seçimleri (öğe, anahtar, kare, etki, ışık, klip, müzik, yol) bırakır. */
    fun clearAllSelection() {
        commitTextEdit()
        selection = emptyList(); selectedText = null; groupFocus = null
        selectedKey = null; keySel = emptyList(); frameSel = emptySet()
        selFx = null; selLight = null; selectedClip = null; selectedMusic = false
        selPath = null; puppetPicked = false
        bump()
    }

    /** Seçili kareler (sıralı, geçerli olanlar); seçim yoksa geçerli kare. */
    fun selectedFrames(): List<Int> {
        val idx = frameSel.filter { it in project.frames.indices }.sorted()
        return idx.ifEmpty { listOf(frameIndex.coerceIn(0, project.frames.size - 1)) }
    }
    /**
     * Zaman çizelgesinde kareye tık: [additive] (Ctrl) kareyi seçime ekler/çıkarır;
     * [keepSelection] (Shift) çapadan bu kareye aralık seçer; ikisi de yoksa yalnız bu kare
     * seçilir ve çapa olur.
     */
    fun clickFrame(i: Int, additive: Boolean, keepSelection: Boolean) {
        if (i !in project.frames.indices) return
        frameSel = when {
            additive -> if (i in frameSel) frameSel - i else frameSel + i
            keepSelection -> {
                val a = frameAnchor.coerceIn(0, project.frames.size - 1)
                (minOf(a, i)..maxOf(a, i)).toSet()
            }
            else -> setOf(i)
        }
        if (!keepSelection) frameAnchor = i
        bump()
    }
    fun clearFrameSel() { frameSel = emptySet(); bump() }

    // ── Kukla ve anahtar kareler ────────────────────────────────────────────
    /** Poz verilecek bir kukla (iskelet) var mı; hazır hareketler ve poz araçları bunu ister. */
    val canMove: Boolean get() = project.rig.bones.isNotEmpty()

    /**
     * Anahtar modunda kareleri kanallardan yeniden hesaplar (kare sayısı süre × fps olur) ve
     * ekranı tazeler. Kare modunda yalnız tazeler.
     */
    fun rebake() {
        if (project.keyMode) synchronized(stateLock) { KeyAnim.bake(project) }
        frameIndex = frameIndex.coerceIn(0, project.frames.size - 1)
        touchAll()
    }

    /**
     * "Tüm pozu anahtarla": oynatma çubuğunun zamanında geçerli pozun tümünü anahtarlar —
     * hareket kuklasının (yoksa bütün iskeletin) her kemiğinin açısı ve kök kemiklerin konumu.
     * Var olan anahtar yerinde güncellenir. Tek geri-al adımıdır; yalnız anahtar modunda.
     */
    fun keyAll() {
        val p = project
        if (!p.keyMode) return
        if (!canMove) { message = tr("Önce bir kukla ekle"); return }
        val grp = p.rig.puppets.getOrNull(motionPuppet)
        val bones = p.rig.bones.indices.filter { grp == null || grp.contains(it) }
        val fps = maxOf(p.fps, 1)
        // Snapped to the frame grid, as addKeyAt does.
        val t = (Math.round(time * fps).toFloat() / fps).coerceIn(0f, p.duration)
        val pose = frame.pose
        pushUndo(tr("Tümü anahtarla"))
        synchronized(stateLock) {
            fun put(bone: Int, v: FloatArray) {
                val tr0 = p.tracks.firstOrNull { it.isBone && it.bone == bone }
                    ?: Track(bone).also { p.tracks.add(it) }
                val k = tr0.keyNear(t, 0.5f / fps)
                if (k != null) k.v = v else { tr0.keys.add(Key(t, v)); tr0.sort() }
            }
            for (b in bones) {
                put(b, floatArrayOf(pose.angles[b] ?: 0f))
                if (p.rig.bones[b].parent < 0) put(Track.rootTrack(b), pose.offsetOf(b).copyOf())
            }
        }
        selectedKey = null; keySel = emptyList()
        rebake()
    }
    fun selectAllFrames() { frameSel = project.frames.indices.toSet(); bump() }

    // ── Yazı düzenleme ──────────────────────────────────────────────────────
    /** Düzenleme başladığındaki metin; ikizleri bulmak ve değişikliği anlamak için. */
    private var editOrig: String? = null

    /** Metni tuvalde düzenlemeye başlar (önceki düzenleme varsa önce biter). */
    fun startTextEdit(e: TextEl) {
        if (textEdit === e) return
        commitTextEdit()
        pushUndo()
        editKey = null
        textEdit = e; editOrig = e.text
        selection = listOf(e); selectedText = e
        bump()
    }
    /** Yazarken: metin yerinde değişir, kutu yeni metne göre yeniden ölçülür. */
    fun updateEditText(s: String) {
        val e = textEdit ?: return
        e.text = s
        Bubbles.resolve(e, project)
        touch()
    }
    /** Metin alanından gelen canlı değişiklik. */
    fun updateLiveText(s: String) = updateEditText(s)

    /**
     * Yazı düzenlemesini bitirir. Metin değiştiyse diğer karelerdeki ikizleri de aynı metni
     * alır; boşaldıysa öğe (ve ikizleri) silinir. Hiçbir şey değişmediyse geri-al adımı düşer.
     */
    fun commitTextEdit() {
        val e = textEdit ?: return
        val orig = editOrig
        textEdit = null; editOrig = null
        // An unchanged blank text (a tap with the text tool and nothing typed) still goes below
        // to be removed.
        if (e.text == orig && e.text.isNotBlank()) { dropUndoStep(); bump(); return }
        val fi = project.frames.indexOfFirst { f -> f.layers.any { l -> l.any { it === e } } }
        val li = if (fi < 0) -1 else project.frames[fi].layers.indexOfFirst { l -> l.any { it === e } }
        // The twins still hold the text the edit began with, so they are matched by it.
        val now = e.text; if (orig != null) e.text = orig
        val twins = if (li < 0) listOf<Element>(e) else ElementAnim.twins(project, fi, li, e) + e
        e.text = now
        for (t in twins.distinct()) {
            if (t !is TextEl) continue
            if (e.text.isBlank()) {
                project.frames.forEach { f -> f.layers.forEach { l -> l.removeAll { it === t } } }
            } else if (t !== e) {
                t.text = e.text; Bubbles.resolve(t, project)
            }
        }
        if (e.text.isBlank()) { selection = emptyList(); selectedText = null }
        // A text that was blank from the start leaves the project as it was before the edit.
        if (e.text.isBlank() && orig.isNullOrBlank()) dropUndoStep()
        touchAll()
    }

    // ── Balon ───────────────────────────────────────────────────────────────
    /**
     * Seçili metnin balonunu düzenler. Biçim değişikliği diğer karelerdeki ikizlere de gider;
     * [geometry] (boyut, konum) yalnız bu karedeki öğede kalır. Aynı [key] ile 0,9 sn içinde
     * art arda gelen düzenlemeler tek geri-al adımıdır.
     */
    fun editBubble(key: String?, geometry: Boolean = false, f: (TextEl) -> Unit) {
        val e = selectedText ?: return
        val now = System.currentTimeMillis()
        val k = key?.let { "bubble:$it" }
        if (k == null || editKey != k || now - editAt > 900L) pushUndo()
        editKey = k; editAt = now
        val targets = if (geometry) listOf(e) else (listOf<Element>(e) + textTwins(e)).filterIsInstance<TextEl>().distinct()
        for (t in targets) { f(t); Bubbles.resolve(t, project) }
        touchAll()
    }

    /** [e]nin diğer karelerdeki ikizleri (aynı katmanda). */
    private fun textTwins(e: Element): List<Element> {
        val fi = project.frames.indexOfFirst { f -> f.layers.any { l -> l.any { it === e } } }
        if (fi < 0) return emptyList()
        val li = project.frames[fi].layers.indexOfFirst { l -> l.any { it === e } }
        return ElementAnim.twins(project, fi, li, e).filter { it !== e }
    }

    // ── Kareler ─────────────────────────────────────────────────────────────
    /** Geçerli karenin arkasına boş bir kare ekler (poz geçerli kareden gelir). */
    fun addFrame() {
        if (project.keyMode) { message = tr("Anahtar modunda kare sayısı süreden gelir; ⏱ ile süreyi değiştir"); return }
        pushUndo()
        val at = (frameIndex + 1).coerceIn(0, project.frames.size)
        val f = project.newEmptyFrame()
        project.frames.getOrNull(at - 1)?.let { f.pose = it.pose.copyPose() }
        project.frames.add(at, f)
        // A static layer's one shared list goes into the new frame too.
        project.relinkStatic()
        frameSel = emptySet(); frameAnchor = at
        seek(at)
        touchAll()
    }

    /** Kareleri siler; en az bir kare kalır. */
    fun deleteFrames(idx: List<Int> = selectedFrames()) {
        if (project.keyMode) { message = tr("Anahtar modunda kare sayısı süreden gelir; ⏱ ile süreyi değiştir"); return }
        val del = idx.filter { it in project.frames.indices }.toSet()
        if (del.isEmpty()) return
        if (del.size >= project.frames.size) { message = tr("En az bir kare kalmalı"); return }
        pushUndo()
        for (i in del.sortedDescending()) project.frames.removeAt(i)
        frameSel = emptySet()
        seek(del.min().coerceAtMost(project.frames.size - 1))
        touchAll()
    }

    /** Karelerin çizim ve öğelerini siler; sabit katmanlar ve kukla pozları kalır. */
    fun clearFrames(idx: List<Int> = selectedFrames()) {
        val list = idx.filter { it in project.frames.indices }
        if (list.isEmpty()) return
        pushUndo()
        for (i in list) project.frames[i].layers.forEachIndexed { li, l ->
            if (project.layers.getOrNull(li)?.isStatic != true) l.clear()
        }
        selection = emptyList(); selectedText = null
        touchAll()
    }

    /** Karelerin süresini (hold) [h] birime ayarlar (1..[HOLD_MAX]). */
    fun setHoldFrames(h: Int, idx: List<Int> = selectedFrames()) {
        if (project.keyMode) return
        val list = idx.filter { it in project.frames.indices }
        val v = h.coerceIn(1, HOLD_MAX)
        if (list.none { project.frames[it].hold != v }) return
        pushUndo()
        list.forEach { project.frames[it].hold = v }
        timingRev++
        touchTiming()
    }

    /** Kareleri bir adım sola / sağa kaydırır (blok komşu kareyle yer değiştirir). */
    fun shiftFrames(dir: Int, idx: List<Int> = selectedFrames()) {
        if (project.keyMode || idx.isEmpty()) return
        val list = idx.filter { it in project.frames.indices }.sorted()
        val d = if (dir < 0) -1 else 1
        if (list.isEmpty() || list.first() + d < 0 || list.last() + d >= project.frames.size) return
        pushUndo()
        val block = list.map { project.frames[it] }
        for (i in list.sortedDescending()) project.frames.removeAt(i)
        val at = (list.first() + d).coerceIn(0, project.frames.size)
        project.frames.addAll(at, block)
        frameSel = (at until at + block.size).toSet(); frameAnchor = at
        seek((frameIndex + d).coerceIn(0, project.frames.size - 1))
        touchAll()
    }

    /** Seçili kareleri hemen arkalarına çoğaltır. */
    fun duplicateFrames(idx: List<Int> = selectedFrames()): Boolean =
        duplicateFramesTo((idx.maxOrNull() ?: frameIndex) + 1, idx)

    /**
     * Kareleri [gap] boşluğuna taşır: [gap] özgün sıradaki, taşınmayan bir karenin indeksidir
     * (blok onun önüne girer) ya da kare sayısıdır (sona). Blok zaman çizelgesi sırasını korur
     * ve seçili kalır. Yer değişmiyorsa false (geri-al adımı atılmaz).
     */
    fun moveFrames(gap: Int, idx: List<Int> = selectedFrames()): Boolean {
        if (project.keyMode) { message = tr("Anahtar modunda kare sayısı süreden gelir; ⏱ ile süreyi değiştir"); return false }
        val list = idx.filter { it in project.frames.indices }.distinct().sorted()
        if (list.isEmpty() || list.size >= project.frames.size) return false
        val g = gap.coerceIn(0, project.frames.size)
        // The insertion point after the block is taken out: moving frames before the gap shift it left.
        val at = g - list.count { it < g }
        if (at == list.first() && list.last() - list.first() == list.size - 1) return false
        pushUndo()
        val cur = project.frames.getOrNull(frameIndex)
        val block = list.map { project.frames[it] }
        for (i in list.sortedDescending()) project.frames.removeAt(i)
        project.frames.addAll(at, block)
        frameSel = (at until at + block.size).toSet(); frameAnchor = at
        frameIndex = project.frames.indexOfFirst { it === cur }.coerceAtLeast(0)
        time = project.timeOf(frameIndex)
        touchAll()
        return true
    }

    // ── Anahtar düzenleme ───────────────────────────────────────────────────
    /** Düzenlenecek anahtarlar: çoklu seçim, yoksa seçili anahtar. */
    private fun keyTargets(): List<Pair<Track, Key>> = keySel.ifEmpty { listOfNotNull(selectedKey) }

    /** Anahtarların yumuşatmasını [e] yapar (Bézier dışı bir yumuşatma tutamaçları siler); tek geri-al adımı. */
    fun setEase(e: Ease, sel: List<Pair<Track, Key>> = keyTargets()) {
        if (sel.isEmpty()) return
        pushUndo()
        synchronized(stateLock) {
            for ((_, k) in sel) { k.ease = e; if (e != Ease.BEZIER) k.bz = null }
        }
        rebake()
    }

    /**
     * Anahtarlara Bézier yumuşatması [bz] (x1, y1, x2, y2) verir. [openEditor] yeni bir düzenleme
     * başlatır ve geri-al adımı atar; eğri tutamacı sürüklenirken false gelir ve aynı adıma yazılır.
     */
    fun setBezier(bz: FloatArray, openEditor: Boolean = true, sel: List<Pair<Track, Key>> = keyTargets()) {
        if (sel.isEmpty()) return
        if (openEditor) pushUndo()
        synchronized(stateLock) {
            for ((_, k) in sel) { k.ease = Ease.BEZIER; k.bz = bz.copyOf() }
        }
        rebake()
    }

    /** Süren anahtar sürüklemesi ve seçili anahtarın başlangıç zamanı. */
    private var keyDrag: KeysDrag? = null
    private var keyDragT0 = 0f

    /** Seçili anahtar(lar)ın zaman ekseninde sürüklenmesini başlatır ([moveKey] izler). */
    fun beginKeyDrag() {
        val sel = keyTargets()
        if (sel.isEmpty()) { keyDrag = null; return }
        keyDragT0 = (selectedKey ?: sel.first()).second.t
        keyDrag = KeysDrag(this, sel)
    }

    /**
     * Sürüklenen anahtarları, seçili anahtar [t] zamanına gelecek kadar kaydırır (kareye oturur,
     * başka bir anahtarın üstüne düşerse yerinde kalır). İlk gerçek kaymada tek geri-al adımı atılır.
     */
    fun moveKey(t: Float): Boolean = keyDrag?.dragBy(t - keyDragT0) ?: false

    /** Seçili anahtar(lar)ı siler; anahtarsız kalan kanal projeden çıkar. */
    fun deleteKey() = deleteKeys()

    /**
     * Seçili anahtarları panoya kopyalar: her kanalın kopyası, zamanlar en erken anahtara göre
     * (ilk anahtar 0'da). Yapıştırma oynatma çubuğuna göre olur.
     */
    fun copyKeys() {
        val sel = keyTargets()
        if (sel.isEmpty()) return
        val t0 = sel.minOf { it.second.t }
        keyClipboard = sel.groupBy({ it.first }, { it.second }).map { (tr0, ks) ->
            Track(tr0.bone, ks.map { k -> k.copyKey().also { it.t -= t0 } }.sortedBy { it.t }.toMutableList(), tr0.layer)
        }
        lastCopied = COPIED_KEYS
        message = if (sel.size > 1) trf("%d anahtar kopyalandı", sel.size) else tr("Anahtar kopyalandı")
    }

    /**
     * Panodaki anahtarları [at] zamanından başlayarak yapıştırır. Kukla kemiği kanalları hareket
     * kuklasına ([motionPuppet]) aynı türden ve aynı boydaysa aktarılır. Aynı zamandaki anahtarın
     * üzerine yazılır, sürenin sonunu aşan anahtar atlanır. Hiçbir anahtar yapışmadıysa false.
     */
    fun pasteKeys(at: Float = time): Boolean {
        val clip = keyClipboard
        if (clip.isEmpty()) return false
        val p = project
        val fps = maxOf(p.fps, 1)
        val end = if (p.keyMode) p.duration else p.totalSeconds
        val dst = p.rig.puppets.getOrNull(motionPuppet)
        fun mapBone(b: Int): Int {
            val root = b < 0 && b != Track.CAMERA
            val bone = if (root) -b - 1 else b
            val src = p.rig.puppets.getOrNull(p.rig.groupOf(bone))
            val out = if (src != null && dst != null && src !== dst && src.kind == dst.kind && src.count == dst.count)
                dst.start + (bone - src.start) else bone
            return if (root) Track.rootTrack(out) else out
        }
        var n = 0
        pushUndo()
        synchronized(stateLock) {
            for (ct in clip) {
                val bone = if (ct.layer != null || ct.bone == Track.CAMERA) ct.bone else mapBone(ct.bone)
                if (ct.layer == null && bone != Track.CAMERA && bone !in -p.rig.bones.size..p.rig.bones.lastIndex) continue
                if (ct.layer != null && p.layers.none { it.id == ct.layer }) continue
                val tr0 = p.tracks.firstOrNull { it.layer == ct.layer && (ct.layer != null || it.bone == bone) }
                    ?: Track(bone, layer = ct.layer).also { p.tracks.add(it) }
                for (k in ct.keys) {
                    val t = Math.round((at + k.t) * fps).toFloat() / fps
                    if (t > end + 1e-4f) continue
                    tr0.keys.removeAll { kotlin.math.abs(it.t - t) < 0.5f / fps }
                    tr0.keys.add(k.copyKey().also { it.t = t }); n++
                }
                tr0.sort()
                if (tr0.keys.isEmpty()) p.tracks.remove(tr0)
            }
        }
        if (n == 0) { dropUndoStep(); return false }
        selectedKey = null; keySel = emptyList()
        message = trf("%d anahtar yapıştırıldı", n)
        rebake()
        return true
    }

    // ── Katmanlar ───────────────────────────────────────────────────────────
    fun toggleLock(li: Int) {
        val l = project.layers.getOrNull(li) ?: return
        pushUndo()
        l.locked = !l.locked
        message = if (l.locked) trf("“%s” kilitlendi", l.name) else trf("“%s” kilidi açıldı", l.name)
        bump()
    }

    // ── Öğeler ─────────────────────────────────────────────────────────────
    /** Görseli geçerli karenin geçerli katmanına ekler ve seçer (kilitli / gizli katmanda mesaj). */
    fun addImageEl(el: ImageEl) {
        val li = layerIndex.coerceIn(0, project.layers.size - 1)
        if (!layerUsable(li)) {
            message = tr(if (project.layers.getOrNull(li)?.locked == true) "Katman kilitli" else "Katman gizli"); return
        }
        pushUndo()
        frame.layers[li].add(el)
        tool = Tool.SELECT
        selection = listOf(el); selectedText = null
        touch()
    }

    /** Katman var, görünür ve kilitsiz mi (üzerine eklenip düzenlenebilir mi). */
    fun layerUsable(li: Int): Boolean = project.layers.getOrNull(li)?.let { it.visible && !it.locked } ?: false

    // ── Geometri ────────────────────────────────────────────────────────────
    /** Geçerli karenin pozundan kemik matrisleri (kemik yerelinden katman uzayına); iskelet yoksa null. */
    fun mats(): Array<Matrix>? =
        if (project.rig.bones.isEmpty()) null else RigMath.matrices(project.rig, frame.pose)

    /** Tuvalde gösterilen pozun (oynatma çubuğunun zamanında nefes alma dahil) kemik matrisleri. */
    fun shownMats(): Array<Matrix>? =
        if (project.rig.bones.isEmpty()) null
        else RigMath.matrices(project.rig, Lighting.breathe(project, frame.pose, time))

    /**
     * Katmanın [t] anındaki anahtarlı dönüşümü (katman uzayından sahne uzayına), çizicinin
     * sırasıyla: pivota taşı, döndür, ölçekle, pivottan geri al, (x, y) kadar kaydır.
     * Katmanın anahtarı yoksa null (birim dönüşüm).
     */
    fun layerMatrix(li: Int, t: Float = time): Matrix? {
        val l = project.layers.getOrNull(li) ?: return null
        val xf = KeyAnim.layerAt(project, l.id, t) ?: return null
        // A NaN pivot means the stage centre.
        val px = if (l.px.isNaN()) project.width / 2f else l.px
        val py = if (l.py.isNaN()) project.height / 2f else l.py
        val s = xf.getOrElse(2) { 1f }
        return Matrix().apply {
            setTranslate(xf[0] + px, xf[1] + py)
            preRotate(xf.getOrElse(3) { 0f })
            preScale(s, s)
            preTranslate(-px, -py)
        }
    }

    /** Sahne noktasını (x, y) katmanın uzayına çevirir; matris yoksa ya da tersinmezse aynen döner. */
    fun toLayerOf(li: Int, x: Float, y: Float): FloatArray {
        val p = floatArrayOf(x, y)
        val inv = Matrix()
        layerMatrix(li)?.let { if (it.invert(inv)) inv.mapPoints(p) }
        return p
    }

    /** Matrisin düzgün ölçeği: 2×2 bölümünün determinantının karekökü (1 = ölçeksiz). */
    fun matScale(m: Matrix): Float {
        val v = FloatArray(9); m.getValues(v)
        return kotlin.math.sqrt(kotlin.math.abs(v[0] * v[4] - v[1] * v[3]))
    }

    /**
     * Öğenin katman uzayındaki sınır kutusu: dinlenme kutusu, kemiğe bağlıysa [m] ile o kemiğin
     * matrisinden geçirilir (çizicinin öğe kutusu gibi). Her çağrıda yeni bir kutu döner.
     */
    fun elementBounds(e: Element, m: Array<Matrix>? = mats()): RectF {
        val b = ElementAnim.box(e, project)
        if (m != null && e.bone >= 0 && e.bone < m.size) m[e.bone].mapRect(b)
        return b
    }

    /** Seçili öğelerin (silgi izleri hariç) birleşik sınırları, katman uzayında; seçim boşsa null. */
    fun selectionBounds(): RectF? {
        val m = mats()
        var r: RectF? = null
        for (e in selection) {
            if (e is Stroke && e.eraser) continue
            val b = elementBounds(e, m)
            val acc = r
            if (acc == null) r = RectF(b) else acc.union(b)
        }
        return r
    }

    /**
     * Balonun yerel uzayından (merkez 0,0) sahne uzayına matris: katman dönüşümü · kemik
     * matrisi (bağlıysa) · (x, y) konumu · dönüş.
     */
    fun bubbleMatrix(e: TextEl): Matrix {
        val out = Matrix()
        val li = frame.layers.indexOfFirst { l -> l.any { it === e } }
        if (li >= 0) layerMatrix(li)?.let { out.set(it) }
        val m = mats()
        if (m != null && e.bone >= 0 && e.bone < m.size) out.preConcat(m[e.bone])
        out.preTranslate(e.x, e.y)
        out.preRotate(e.rot)
        return out
    }

    /**
     * Öğeyi katman uzayındaki [m] dönüşümüyle değiştirir. Kemiğe bağlı öğenin noktaları kemik
     * yerelinde durur, bu yüzden dönüşüm [mats] ile kemik uzayına çevrilir (B⁻¹ · m · B).
     * Kalınlık, yarıçap ve boyutlar matrisin düzgün ölçeğiyle, açılar matrisin dönüşüyle değişir.
     * Dolgu hücre ızgarasında durduğundan yalnız tam hücre kadar kaydırılır.
     */
    fun transformElement(e: Element, m: Matrix, mats: Array<Matrix>?) {
        val t = Matrix().apply { set(m) }
        if (mats != null && e.bone >= 0 && e.bone < mats.size) {
            val b = mats[e.bone]; val inv = Matrix()
            if (b.invert(inv)) { t.preConcat(b); t.postConcat(inv) }
        }
        val s = matScale(t)
        val v = FloatArray(9); t.getValues(v)
        val deg = Math.toDegrees(kotlin.math.atan2(v[3].toDouble(), v[0].toDouble())).toFloat()
        fun pt(x: Float, y: Float): FloatArray = floatArrayOf(x, y).also { t.mapPoints(it) }
        when (e) {
            is Stroke -> { t.mapPoints(e.pts); e.width *= s; e.cache = null }
            is TextEl -> {
                val p = pt(e.x, e.y); e.x = p[0]; e.y = p[1]
                e.size *= s; e.rot += deg
                if (!e.bw.isNaN()) e.bw *= s
                if (!e.bh.isNaN()) e.bh *= s
                e.tailX *= s; e.tailY *= s
            }
            is ImageEl -> {
                val p = pt(e.x, e.y); e.x = p[0]; e.y = p[1]
                e.w *= s; e.h *= s; e.rot += deg
            }
            is Part -> {
                val n = e.nums
                when (e.kind) {
                    PartKind.CAPSULE -> { t.mapPoints(n, 4); n[4] *= s }
                    PartKind.ELLIPSE -> {
                        t.mapPoints(n, 2); n[2] *= s; n[3] *= s
                        if (n.size > 4) n[4] += deg
                    }
                    PartKind.RRECT -> {
                        // A rounded rect stays axis-aligned: it takes the box of its mapped corners.
                        val r = RectF(n[0], n[1], n[2], n[3]); t.mapRect(r)
                        n[0] = r.left; n[1] = r.top; n[2] = r.right; n[3] = r.bottom; n[4] *= s
                    }
                    PartKind.POLY -> t.mapPoints(n, n.size - n.size % 2)
                    PartKind.PIN -> { t.mapPoints(n, 2); n[2] *= s }
                }
                e.cache = null
            }
            is Fill -> {
                val o = pt(0f, 0f)
                val sx = Math.round(o[0] / e.cell); val sy = Math.round(o[1] / e.cell)
                val sp = e.spans
                var i = 0
                while (i + 2 < sp.size) { sp[i] += sy; sp[i + 1] += sx; sp[i + 2] += sx; i += 3 }
            }
        }
    }

    /** [Matrix.mapPoints] yalnız dizinin ilk [count] değerine (x, y çiftleri). */
    private fun Matrix.mapPoints(a: FloatArray, count: Int) {
        val head = a.copyOf(count); mapPoints(head); head.copyInto(a)
    }

    /**
     * Katman uzayındaki (x, y) noktası öğeye [tol] payıyla değiyor mu. Metin balonu kendi
     * yerel uzayında sınanır, çizgi parçalarına uzaklıkla, diğerleri sınır kutusuyla.
     */
    fun hitsElement(e: Element, x: Float, y: Float, tol: Float, m: Array<Matrix>? = mats()): Boolean {
        val bone = if (m != null && e.bone >= 0 && e.bone < m.size) m[e.bone] else null
        when (e) {
            is TextEl -> {
                val bm = Matrix()
                bone?.let { bm.set(it) }
                bm.preTranslate(e.x, e.y); bm.preRotate(e.rot)
                val inv = Matrix()
                if (!bm.invert(inv)) return false
                val p = floatArrayOf(x, y); inv.mapPoints(p)
                return Bubbles.hit(e, p[0], p[1], tol, project)
            }
            is Stroke -> {
                val pts = e.pts.copyOf(); bone?.mapPoints(pts)
                val r = e.width * (bone?.let { matScale(it) } ?: 1f) / 2f + tol
                if (pts.size in 2..3) return kotlin.math.hypot(x - pts[0], y - pts[1]) <= r
                var i = 0
                while (i + 3 < pts.size) {
                    if (segDist(x, y, pts[i], pts[i + 1], pts[i + 2], pts[i + 3]) <= r) return true
                    i += 2
                }
                return false
            }
            else -> {
                val b = elementBounds(e, m)
                return x >= b.left - tol && x <= b.right + tol && y >= b.top - tol && y <= b.bottom + tol
            }
        }
    }

    /** (px, py) noktasının (ax, ay)–(bx, by) doğru parçasına uzaklığı. */
    private fun segDist(px: Float, py: Float, ax: Float, ay: Float, bx: Float, by: Float): Float {
        val dx = bx - ax; val dy = by - ay
        val len2 = dx * dx + dy * dy
        val k = if (len2 <= 0f) 0f else (((px - ax) * dx + (py - ay) * dy) / len2).coerceIn(0f, 1f)
        return kotlin.math.hypot(px - (ax + k * dx), py - (ay + k * dy))
    }

    /** Geri-al adımı: katmanın değişikliğinden önce. Anlık görüntü bütün projedir, katman da içindedir. */
    @Suppress("UNUSED_PARAMETER")
    fun pushUndoLayerOf(li: Int) = pushUndo()

    /**
     * [f] karesinin [li] katmanında [e] metninin ikizi: öğenin kendisi, aynı kimlikli metin ya da
     * (kimlik tutmazsa) düzenlemeden önceki metni [origText] olan metin; yoksa null.
     */
    fun textTwin(f: Frame, li: Int, e: TextEl, origText: String): TextEl? {
        val l = f.layers.getOrNull(li)?.filterIsInstance<TextEl>() ?: return null
        return l.firstOrNull { it === e } ?: l.firstOrNull { it.id == e.id } ?: l.firstOrNull { it.text == origText }
    }

    // ── Ses klipleri ────────────────────────────────────────────────────────
    fun addClip(c: AudioClip) {
        pushUndo()
        project.clips.add(c)
        touchTiming()
    }
    fun removeClip(c: AudioClip) {
        if (project.clips.none { it.id == c.id }) return
        pushUndo()
        project.clips.removeAll { it.id == c.id }
        if (selectedClip?.id == c.id) selectedClip = null
        touchTiming()
    }
    /** Klibi [start] zamanına taşır (geri-al adımını çağıran atar; sürükleme boyunca çağrılır). */
    fun updateClip(c: AudioClip, start: Float) {
        c.start = start.coerceAtLeast(0f)
        touchTiming()
    }
    /** Klibin verilen alanlarını değiştirir. Aynı klipte 0,9 sn içinde art arda gelen
     *  değişiklikler (ses kaydırıcısı) tek geri-al adımıdır. */
    fun editClip(c: AudioClip, start: Float? = null, name: String? = null, volume: Float? = null, puppet: Int? = null) {
        val now = System.currentTimeMillis()
        val k = "clip:${c.id}"
        if (editKey != k || now - editAt > 900L) pushUndo()
        editKey = k; editAt = now
        start?.let { c.start = it.coerceAtLeast(0f) }
        name?.let { c.name = it }
        volume?.let { c.volume = it }
        puppet?.let { c.puppet = it }
        touchTiming()
    }
    /** Klibi kopyalayıp arkasına koyar ve kopyayı seçer. */
    fun duplicateClip(c: AudioClip) {
        pushUndo()
        val d = c.copyClip().also { it.id = Ids.next(); it.start = c.start + c.duration }
        project.clips.add(d)
        selectedClip = d
        touchTiming()
    }

    // ── Sürükleme / düzenleme oturumları ────────────────────────────────────
    /** Art arda gelen alan düzenlemelerini tek geri-al adımında birleştirmek için son alan. */
    var editKey: String? = null
    var editAt = 0L
    var pathEdit by mutableStateOf<PathEdit?>(null)
    var pathSession: PathSession? = null
    var snapDrag: SnapDrag? = null
    var snapGuides by mutableStateOf<Snap.Result?>(null)
    var sizeChange by mutableStateOf<SizeChange?>(null)
    var puppetScale: PuppetScaleDrag? = null
    /** Bir tuval jesti (sürükleme) sürüyor mu. */
    var gestureActive = false
    /** Çizilmekte olan fırça / silgi izi (katmana eklenmiştir); jest yoksa null. */
    var liveStroke: Stroke? = null
    /** The shape tool's kind, and its drag's anchor (layer space) while one runs. */
    var shape by mutableStateOf(ShapeKind.CIRCLE)
    var shapeFrom: FloatArray? = null
    /** Çizilmekte olan kement çizgisi (x,y,x,y…, sahne uzayı); jest yoksa null. */
    var lassoPts by mutableStateOf<FloatArray?>(null)
    /** Telefon tableti tuvale dokunuyor mu. */
    var padTouching by mutableStateOf(false)
    var quickSelect = false
    var smartAlt = false
    var smartDouble = false
    var boneAlt = false
    var timelineBusy by mutableStateOf(false)
    /** Süren zaman çizelgesi sürüklemesini iptal eden kanca. */
    var cancelTimelineDrag: (() -> Unit)? = null
    var recordingVoice by mutableStateOf(false)
    var recordingMusic by mutableStateOf(false)
    /** Anahtar listeleri başka iş parçacığından da okunur; değiştirenler bunu kilitler. */
    val stateLock = Any()

    // ── Yenileme sayaçları ──────────────────────────────────────────────────
    /** Her değişiklikte artar; arayüz bunu okuyarak yeniden çizilir. */
    var tick by mutableIntStateOf(0)
        private set
    /** Kare sürelerinin (hold) değiştiği her sürükleme adımında artar. */
    var timingRev by mutableIntStateOf(0)
    var message by mutableStateOf<String?>(null)
    @JvmName("setMessageFn") fun setMessage(msg: String?) { message = msg }
    /** The guided lesson the project was opened for (its steps show beside the canvas); null = none. */
    var lesson by mutableStateOf<Lesson?>(null)

    /** Yalnız görünümü tazele (proje içeriği değişmedi ya da küçük resimler etkilenmiyor). */
    fun bump() { tick++ }
    /** Geçerli karenin içeriği değişti: küçük resmi yenilenir. */
    fun touch() { frame.rev++; edited = true; bump() }
    /** Birden çok kare değişti: tüm küçük resimler yenilenir. */
    fun touchAll() { project.frames.forEach { it.rev++ }; edited = true; bump() }

    // ── Kayıt ───────────────────────────────────────────────────────────────
    /** Bu oturumda proje düzenlendi mi. */
    var edited = false
    /** Donmuş düzenleyici canlı düzenleyici sayılmaz ve diske yazmaz. */
    var frozen by mutableStateOf(false)

    /** Bekleyen yazıyı bitirip projeyi hemen kaydeder (donmuşsa yazmaz). */
    fun saveNow() {
        commitTextEdit()
        if (frozen) return
        // An unedited project keeps its updatedAt, so the sync does not take it for the newest.
        store.save(project, touch = edited)
        bake3DAfterSave()
    }
    /** Yorumlar geri-al adımının dışında da kalıcı olmalı: hemen kaydedilir. */
    fun markCommentsChanged() { edited = true; saveNow() }

    // ── Geri al / yinele ────────────────────────────────────────────────────
    private class Step(val label: String?, val json: String)
    private val undoStack = ArrayDeque<Step>()
    private val redoStack = ArrayDeque<Step>()
    /** Yinele adımları, son [pushUndo] onları temizlemeden önceki haliyle; [dropUndoStep] geri koyar. */
    private var droppedRedo: List<Step> = emptyList()
    /** Verilirse geri-al / yinele ona devredilir (ortak çalışma oturumu). */
    var undoDelegate: UndoDelegate? = null
        set(v) { field = v; refreshUndoFlags() }
    /** Atılan geri-al adımı sayısı; yeni bir adımın başladığını anlamak için. */
    var undoPushes = 0
        private set
    var canUndo by mutableStateOf(false); private set
    var canRedo by mutableStateOf(false); private set

    private fun snapshot(): String = Json.toJson(project).toString()

    /** Düzenlemeden ÖNCE çağrılır: projenin şimdiki hali geri-al adımı olur, yinele temizlenir. */
    fun pushUndo(label: String? = null) {
        undoStack.addLast(Step(label, snapshot()))
        // At most 200 steps are kept, as in the music editor and a live session; the oldest goes first.
        if (undoStack.size > 200) undoStack.removeFirst()
        droppedRedo = redoStack.toList()
        redoStack.clear()
        undoPushes++
        edited = true
        refreshUndoFlags()
    }
    /** Son atılan geri-al adımını düşürür (düzenleme sonunda hiçbir şey değişmediyse). */
    fun dropUndoStep() {
        undoStack.removeLastOrNull()
        if (redoStack.isEmpty()) redoStack.addAll(droppedRedo)
        droppedRedo = emptyList()
        refreshUndoFlags()
    }
    /** Adlandırılmış tek adımlık işlem: önce anlık görüntü, sonra [block], ardından tazeleme. */
    fun opUndo(label: String, block: () -> Unit) {
        commitTextEdit()
        pushUndo(label); editKey = null
        block()
        message = label
        touchAll()
    }

    fun refreshUndoFlags() {
        val d = undoDelegate
        canUndo = d?.canUndo ?: undoStack.isNotEmpty()
        canRedo = d?.canRedo ?: redoStack.isNotEmpty()
    }

    fun undo() {
        commitTextEdit()
        undoDelegate?.let { it.undo(); refreshUndoFlags(); return }
        val s = undoStack.removeLastOrNull() ?: return
        redoStack.addLast(Step(s.label, snapshot()))
        restore(s.json)
        s.label?.let { message = trf("Geri alındı: %s", it) }
    }

    fun redo() {
        commitTextEdit()
        undoDelegate?.let { it.redo(); refreshUndoFlags(); return }
        val s = redoStack.removeLastOrNull() ?: return
        undoStack.addLast(Step(s.label, snapshot()))
        restore(s.json)
        s.label?.let { message = trf("Yinelendi: %s", it) }
    }

    /** Projeyi dışarıdan gelen JSON ile değiştirir; tek geri-al adımı olarak kaydedilir. */
    fun replaceProjectJson(json: String, label: String) {
        commitTextEdit()
        pushUndo(label)
        restore(json)
    }

    /** Ortak çalışmada sunucudaki belgeyi yükler; geri-al yığınına dokunmaz. */
    fun loadRemoteJson(json: String) {
        textEdit = null; editOrig = null
        restore(json)
    }

    /** JSON'dan projeyi kurar (kimlik korunur), seçimleri ve indeksleri yeni projeye uydurur. */
    private fun restore(json: String) {
        val fresh = Json.fromJson(JSONObject(json), project.id)
        // Selected elements are remembered by place (frame, layer, index) and picked again there.
        val selAt = selection.mapNotNull { e ->
            project.frames.withIndex().firstNotNullOfOrNull { (fi, f) ->
                f.layers.withIndex().firstNotNullOfOrNull { (li, l) -> l.indexOfFirst { it === e }.takeIf { it >= 0 }?.let { Triple(fi, li, it) } }
            }
        }
        // The project is restored in place, so whoever holds it (a check, a session) sees the
        // restored state; every field takes the restored project's value.
        Project::class.java.declaredFields.filter { !java.lang.reflect.Modifier.isStatic(it.modifiers) }.forEach { f ->
            f.isAccessible = true
            f.set(project, f.get(fresh))
        }
        // Elements and keys of the old project no longer exist: the selection is taken at the same
        // places in the restored project, the other selections are dropped.
        selection = selAt.mapNotNull { (fi, li, ei) -> project.frames.getOrNull(fi)?.layers?.getOrNull(li)?.getOrNull(ei) }
        selectedText = if (selectedText != null) selection.singleOrNull() as? TextEl else null; groupFocus = null
        selectedKey = null; keySel = emptyList()
        selectedClip = null; pathEdit = null
        selFx = selFx?.takeIf { f -> project.fx.any { it.id == f } }
        selLight = selLight?.takeIf { l -> project.scene.lights.any { it.id == l } }
        selPath = selPath?.takeIf { p -> project.paths.any { it.id == p } }
        if (project.music == null) selectedMusic = false
        frameSel = frameSel.filter { it in project.frames.indices }.toSet()
        frameIndex = frameIndex.coerceIn(0, project.frames.size - 1)
        layerIndex = layerIndex.coerceIn(0, project.layers.size - 1)
        editKey = null
        refreshUndoFlags()
        touchAll()
    }

    // ── Canvas gestures (Select tool) ─────────────────────────────────────
    /** The Select tool's drag in progress; null when none. */
    var selectDrag: SelectDrag? = null
    /** The Bone tool's drag; null when none. */
    var boneDrag: BoneDrag? = null
    /** The Pose, Camera or Transform tool's drag; null when none. */
    var toolDrag: ToolDrag? = null

    // ── Studio frame (EditorScreen, menus, timeline) ──

    /**
     * Deletes what is selected, in this order: an effect, a light, an audio clip, canvas elements,
     * then keys. Each delete is one undo step. Returns whether anything was deleted.
     */
    fun deleteSelected(): Boolean {
        selFx?.let { id -> if (project.fx.any { it.id == id }) { deleteFx(id); return true } }
        selLight?.let { id -> if (project.scene.lights.any { it.id == id }) { deleteLight(id); return true } }
        selectedClip?.let { c -> if (project.clips.any { it.id == c.id }) { removeClip(c); return true } }
        if (selection.isNotEmpty()) {
            val gone = selection
            pushUndo()
            // Identity, not equality: two equal strokes are still two elements.
            frame.layers.forEach { l -> l.removeAll { e -> gone.any { it === e } } }
            clearSelection(); touch()
            return true
        }
        if (selectedKey != null || keySel.isNotEmpty()) { deleteKeys(); return true }
        return false
    }

    /**
     * Sets the project's music volume (clamped to 0..1). Like [editClip], changes within 0.9 s of
     * each other (the volume slider) are one undo step.
     */
    fun editMusicVolume(v: Float) {
        val now = System.currentTimeMillis()
        if (editKey != "music" || now - editAt > 900L) pushUndo()
        editKey = "music"; editAt = now
        project.musicVolume = v.coerceIn(0f, 1f)
        touchTiming()
    }

    companion object {
        /** [lastCopied] değeri: son kopyalanan anahtarlardı. */
        const val COPIED_KEYS = "keys"
        /** Öğe panosu (düzenleyiciler arasında ortak); kopyalanan öğelerin kopyaları. */
        var clipboard: List<Element>? = null
        /** Anahtar panosu: kanal kopyaları, zamanlar ilk anahtara göre. */
        var keyClipboard: List<Track> = emptyList()
        /** Son kopyalanan şeyin türü (yapıştırma hangi panoyu kullanacağını bilsin); null = yok. */
        var lastCopied: String? = null
        /** [lastCopied] value: the last thing copied was frames. */
        const val COPIED_FRAMES = "frames"
        /** Frame clipboard (shared between editors): deep copies of the copied frames, in timeline order. */
        var frameClipboard: List<Frame> = emptyList()
        /** Pose clipboard: a copy of the last copied frame pose; null = nothing copied. */
        var poseClipboard: Pose? = null
    }
}
