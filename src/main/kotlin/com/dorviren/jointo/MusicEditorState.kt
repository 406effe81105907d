package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlin.collections.ArrayDeque
import org.json.JSONObject

/**
 * Ana ekranın oturum durumu: proje, seçimler ve görünüm. Geri-al düzeyleri
 * projenin JSON anlık görüntüleridir: her düzenlemeden önceki görüntü
 * `undoStack`a itilir; `redoStack` geri alınan adımların görüntülerini tutar.
 * Sürükleme gibi uzun hareketler [beginGesture]/[endGesture] çifti ile TEK
 * adım sayılır; ara kareler ([live]) yalnız `rev`i artırır.
 *
 * `rev`, her değişiklikte artan açık sayaçtır.
 */
class MusicEditorState(p: MusicProject) {
    /** Düzenlenen proje; [undo]/[redo]/[replace] ile yerine konur. */
    var project: MusicProject = p
        private set
    var rev by mutableIntStateOf(0)
    /** Son değişiklik kaydedilmediyse false. */
    var saved by mutableStateOf(true)

    private val undoStack = ArrayDeque<Pair<String, String>>() // (etiket, önceki JSON)
    private val redoStack = ArrayDeque<Pair<String, String>>() // (etiket, sonraki JSON)
    var canUndo by mutableStateOf(false); private set
    var canRedo by mutableStateOf(false); private set
    var lastLabel by mutableStateOf<String?>(null); private set

    // Seçimler & görünüm
    var selClip by mutableStateOf<String?>(null)
    var selTrack by mutableStateOf<String?>(p.tracks.firstOrNull()?.id)
    var selPad by mutableIntStateOf(0)
    var zoom by mutableFloatStateOf(140f)
    var scrollX by mutableFloatStateOf(0f)
    var scrollY by mutableFloatStateOf(0f)
    var snap by mutableStateOf(MusicSnap.BEAT)
    var tab by mutableStateOf("pads")
    var fxTarget by mutableStateOf<String?>(null)
    var sheet by mutableStateOf<String?>(null)
    var message by mutableStateOf<String?>(null)

    // Oynatma çubuğu, piyano rulosu, otomasyon ve çalışma durumu
    var playhead by mutableFloatStateOf(0f)
    var rollClip by mutableStateOf<String?>(null)
    var selNotes by mutableStateOf(setOf<Int>())
    var grid by mutableStateOf(0.25)
    var rollZoom by mutableFloatStateOf(64f)
    var rollScrollX by mutableFloatStateOf(0f)
    var rollTop by mutableFloatStateOf(0f)
    /** The roll's top offset the user scrolled to, by clip id. */
    val rollTops = mutableMapOf<String, Float>()
    var autoTrack by mutableStateOf<String?>(null)
    var autoParam by mutableStateOf("fx.lowpass")
    var busy by mutableStateOf<String?>(null)
    /** Arayüz kipi; varsayılan "studio". */
    var mode by mutableStateOf("studio")

    init {
        MusicPlayer.setProject(p)
    }

    /** Projenin JSON biçimindeki anlık görüntüsü; geri-al adımları bunu saklar. */
    private fun snapshot(): String = project.toJson().toString()

    /**
     * Projeyi yerinde değiştirir ve JSON değiştiyse geri-al adımı olarak
     * kaydeder (yinele kuyruğu temizlenir); değişmediyse yalnız `rev` artar.
     * Dönüş değeri düzenlemenin kendisininki.
     */
    fun <T> change(label: String, block: (MusicProject) -> T): T {
        // The snapshot is taken before `block` runs. If `block` throws, `commit` is skipped, so
        // edits already made in place stay without an undo step.
        val before = snapshot()
        val r = block(project)
        commit(label, before)
        return r
    }

    private fun commit(label: String, before: String) {
        val after = snapshot()
        // Identical snapshots mean nothing changed: no undo step is written and the redo stack
        // stays intact, but `rev` still rises so observers refresh.
        if (before == after) { rev++; return } // geri-al adımı yazılmaz
        undoStack.addLast(label to before)
        // History is capped at 200 steps; past that, the oldest step is dropped and can no longer
        // be undone.
        if (undoStack.size > 200) undoStack.removeFirst()
        // Any new recorded edit discards the redo branch.
        redoStack.clear()
        lastLabel = label
        changed()
    }

    // Sürükleme oturumu: hareket başındaki anlık görüntü.
    private var gesture: String? = null
    /**
     * A nested begin keeps the first snapshot, so the whole drag undoes back to where it started.
     */
    fun beginGesture() { if (gesture == null) gesture = snapshot() }
    /** Sürükleme karesi: oynatıcıyı güncelle ama geri-al adımı yazma. */
    fun live() { rev++; MusicPlayer.setProject(project) }
    /** Bırakış: tüm hareket TEK adımda geri alınır; değişmediyse yazılmaz. */
    fun endGesture(label: String) {
        // Ending a gesture that was never begun does nothing.
        val g = gesture ?: return
        gesture = null
        commit(label, g)
    }

    private fun changed() {
        canUndo = undoStack.isNotEmpty(); canRedo = redoStack.isNotEmpty()
        saved = false; rev++
        MusicPlayer.setProject(project)
    }

    fun undo() {
        val (l, s) = undoStack.removeLastOrNull() ?: return
        // The current state goes onto the redo stack before it is replaced, so redo can return to
        // it.
        redoStack.addLast(l to snapshot())
        // `project` becomes a new object built from JSON, so references to the previous instance
        // are stale.
        project = MusicProject.from(JSONObject(s))
        // Selections are repaired before `changed()` so they never point at removed clips or
        // tracks.
        fixSel(); changed()
        message = tdf("Geri alındı: %s", l)
    }

    fun redo() {
        val (l, s) = redoStack.removeLastOrNull() ?: return
        undoStack.addLast(l to snapshot())
        project = MusicProject.from(JSONObject(s))
        fixSel(); changed()
        message = tdf("Yinelendi: %s", l)
    }

    private fun fixSel() {
        selClip?.let { if (project.clip(it) == null) selClip = null }
        selTrack?.let { if (project.track(it) == null) selTrack = project.tracks.firstOrNull()?.id }
    }

    /** Projeyi bütünüyle değiştirir; tek geri-al adımı olarak kaydedilir. */
    fun replace(p: MusicProject, label: String) {
        // The old project is captured before the swap so undo restores it.
        val before = snapshot()
        project = p
        fixSel()
        commit(label, before)
    }

    fun save() { MusicStore.save(project); saved = true }

    /**
     * The per-bar value is truncated toward zero by `toInt()`.
     */
    val snapDiv: Int get() = snap.perBar(project)
    fun selected(): Pair<MTrack, MClip>? = selClip?.let { project.clip(it) }

    // ── Ortak müzikal işlemler ─────────────────────────────────────────────

    /** Seçili klibi, yoksa oynatma çubuğunun altındaki ilk klibi böl. */
    fun splitAtPlayhead() {
        // With no selection, the strict comparisons skip a clip whose start or end sits exactly at
        // the playhead.
        val cand = selected()
            ?: project.tracks.flatMap { t -> t.clips.map { t to it } }
                .firstOrNull { (_, c) -> playhead > c.startSecAt(project) && playhead < c.endSecAt(project) }
        if (cand == null) { message = td("Oynatma çubuğunun altında klip yok"); return }
        runCatching { change(td("Böl")) { p -> MusicOps.split(p, cand.second.id, playhead.toDouble()) } }
            .onSuccess { selClip = it }
            .onFailure { message = td("Oynatma çubuğunun altında klip yok") }
    }

    fun duplicateSel() { val s = selected() ?: return; selClip = change(td("Çoğalt")) { MusicOps.duplicate(it, s.second.id) } }

    /**
     * The selection is cleared because the deleted clip no longer exists.
     */
    fun deleteSel() { val s = selected() ?: return; change(td("Klibi sil")) { MusicOps.deleteClip(it, s.second.id) }; selClip = null }

    fun importFile(f: File, loop: Boolean) {
        val name = MusicStore.importAudio(f) ?: run { message = td("Ses dosyası okunamadı"); return }
        // With no tracks, a track is created as its own undo step, so this import takes two undo
        // steps.
        val tid = selTrack ?: project.tracks.firstOrNull()?.id
            ?: change(td("Kanal ekle")) { MusicOps.addTrack(it) }.id
        selClip = change(td("Ses ekle")) { p ->
            if (loop) MusicOps.addClip(p, tid, name, loop = true,
                startBar = MusicOps.floorBars(playhead / p.barSec, 1), name = f.nameWithoutExtension)
            else MusicOps.addClip(p, tid, name, loop = false, startSec = playhead.toDouble(), name = f.nameWithoutExtension)
        }.id
    }

    /** Canlı çalınan vuruşları tek adımda yeni bir kanal olarak projeye ekler. */
    fun commitLive(hits: List<MusicPlayer.RecHit>) {
        if (hits.isEmpty()) return
        val t = change(td("Canlı kayıt")) { p ->
            val track = MusicLive.clips(p, hits); p.tracks += track; MusicOps.grow(p); track
        }
        selTrack = t.id
        message = tdf("%d vuruş kaydedildi", hits.size)
    }
}
