/*
 * Keeps a Film under Compose state and gives it undo, redo, selection, clipboard, splitting,
 * snapping and saved versions. Every change to the film goes through edit, editMerged or the
 * begin/preview/commit drag path. Each path compares JSON snapshots from films.toJson before and
 * after the change. When the film did change, the old snapshot goes on the undo deque and
 * changed() bumps rev and saves. The segs getter lays out segments with FilmPlayer.layout only
 * when rev, live or the projects map reference changes, so most readers of total, segs and
 * snapping share one layout.
 */
package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dorviren.jointo.gfx.Bitmap
import org.json.JSONObject

/**
 * Film editörü. Her kaydedilen düzenleme geri alınabilir bir noktadır; film
 * değişmediyse nokta eklenmez. Sürükleme ([begin]/[commit]) yalnız bitince
 * kaydedilir. Aynı işlem kısa sürede tekrarlanırsa bir önceki hamleye eklenir.
 */
class FilmEditor(
    /** Düzenlenen film. */
    val film: Film,
    private val films: FilmStore,
    /** false ise değişiklikler diske yazılmaz. */
    private val persist: Boolean = true,
) {
    /** Kaydedilmiş her hamlede artar. */
    var rev by mutableIntStateOf(0); private set

    /** Canlı önizleme sayacı; yazmadan artar. */
    var live by mutableIntStateOf(0); private set

    /** Yerleşimde kullanılan projeler. */
    var projects by mutableStateOf<Map<String, Project>>(emptyMap())

    /**
     * Playhead time in the same units as total; seek, deleteSelected and restoreVersion clamp it
     * to 0..total, but direct writes are not clamped.
     */
    var t by mutableFloatStateOf(0f)
    var playing by mutableStateOf(false)
    /** Birincil seçim. */
    private var selState by mutableStateOf<FilmSel?>(null)
    /** Birincil seçim; yazılınca ek seçim temizlenir. */
    var sel: FilmSel?; get() = selState; set(v) { selState = v; multi = emptySet() }
    /** Birincil seçimin dışındaki ek seçim. */
    var multi by mutableStateOf<Set<FilmSel>>(emptySet()); private set
    var pps by mutableFloatStateOf(64f)
    /** Mıknatıs: yakındaki uçlara ve vuruşlara oturtur. */
    var magnet by mutableStateOf(true)
    /** Son oturtmanın durduğu zaman; oturtma yoksa NaN. */
    var snapAt by mutableFloatStateOf(Float.NaN)
    /**
     * Status text that many actions set; nothing in this class clears it.
     */
    var message by mutableStateOf<String?>(null)

    /**
     * These mirror the deque sizes through sync(), because ArrayDeque changes are not observable
     * state.
     */
    var canUndo by mutableStateOf(false); private set
    var canRedo by mutableStateOf(false); private set
    /**
     * Each entry is the film's full JSON before a recorded change; only the newest 120 are kept.
     */
    private val undo = ArrayDeque<String>()
    private val redo = ArrayDeque<String>()
    /**
     * The snapshot from begin(); while it is non-null a drag is in progress, and commit or cancel
     * consume it.
     */
    private var pending: String? = null
    /** [segs] önbelleği: rev/live ve projeler aynıysa yeniden kurulmaz. */
    private var cacheKey: Pair<Int, Int> = -1 to -1
    private var cacheProjects: Map<String, Project>? = null
    private var cache: List<Seg> = emptyList()

    val segs: List<Seg>
        get() {
            val k = rev to live
            // Projects are compared by reference, so assigning a new map rebuilds the layout even
            // if its contents are equal.
            if (k != cacheKey || cacheProjects !== projects) {
                cache = FilmPlayer.layout(film, projects)
                cacheKey = k
                cacheProjects = projects
            }
            return cache
        }
    val total: Float get() = FilmPlayer.total(film, segs)

    /**
     * Change detection is plain string equality of this JSON, so any field that toJson writes
     * counts as a change.
     */
    private fun snapshot(): String = films.toJson(film).toString()
    private fun sync() { canUndo = undo.isNotEmpty(); canRedo = redo.isNotEmpty() }

    /** Ayrık bir düzenleme: film değişmediyse geri al noktası eklenmez. */
    fun edit(f: () -> Unit) {
        // Clearing mergeKey stops a later editMerged with the same key from folding into this
        // discrete edit.
        mergeKey = null
        val before = snapshot()
        f()
        // A no-op edit leaves undo and redo untouched, does not bump rev and does not save.
        if (snapshot() == before) return
        undo.addLast(before)
        if (undo.size > 120) undo.removeFirst()
        // A new change starts a fresh branch, so the redo history is dropped.
        redo.clear(); sync(); changed()
    }

    /** Aynı işlemin sürmesi: [key] aynı ve az önce yapıldıysa yeni nokta değil,
     *  öncekine eklenen aynı noktadır. */
    private var mergeKey: String? = null
    private var mergeAt = 0L
    /**
     * For example, two nudges with key "move" 600 ms apart: the first goes through edit and pushes
     * a snapshot, the second runs f directly, so one undo reverts both.
     */
    fun editMerged(key: String, f: () -> Unit) {
        val now = System.currentTimeMillis()
        // mergeAt is refreshed on each merge, so a steady series with gaps under 1500 ms keeps
        // folding into one point; an empty undo deque forces a new one.
        if (key == mergeKey && now - mergeAt < 1500 && undo.isNotEmpty()) {
            f()                                  // aynı nokta, son kaydedilen üstünde
            mergeAt = now
            changed()                            // diske yine yazılır
            return
        }
        edit(f)
        mergeKey = key; mergeAt = now
    }

    /**
     * preview() only bumps live, so segs re-layout during the drag without saving or adding an
     * undo point.
     */
    fun begin() { mergeKey = null; pending = snapshot() }
    fun preview() { live++ }
    fun commit() {
        val b = pending ?: return
        pending = null
        // An unchanged drag adds no point, but live still moves so segs drops layouts built from
        // previews.
        if (snapshot() == b) { live++; return }
        undo.addLast(b)
        if (undo.size > 120) undo.removeFirst()
        redo.clear(); sync(); changed()
    }
    /**
     * Restores the pre-drag snapshot without bumping rev or saving; live++ forces a fresh layout.
     */
    fun cancel() { val b = pending ?: return; pending = null; restore(b); live++ }

    /**
     * Bumping rev invalidates the segs cache and notifies observers of rev; saving is skipped when
     * persist is false.
     */
    fun changed() {
        rev++
        if (persist) films.save(film)
    }

    /**
     * The current state goes to redo before restoring, so redo can return to it; mergeKey is
     * cleared so the next merged edit starts a new point.
     */
    fun undo() {
        val s = undo.removeLastOrNull() ?: return
        mergeKey = null
        redo.addLast(snapshot()); restore(s); sync(); changed(); message = tr("Geri alındı")
    }
    fun redo() {
        val s = redo.removeLastOrNull() ?: return
        mergeKey = null
        undo.addLast(snapshot()); restore(s); sync(); changed(); message = tr("Yinelendi")
    }
    /**
     * Copies the parsed fields into the existing film object, because film is a val that callers
     * hold; the film's id is not touched here.
     */
    private fun restore(json: String) {
        val n = films.fromJson(JSONObject(json))
        film.name = n.name
        film.width = n.width; film.height = n.height
        film.shots.clear(); film.shots.addAll(n.shots)
        film.music = n.music; film.musicName = n.musicName; film.musicStart = n.musicStart
        film.musicVolume = n.musicVolume; film.musicFadeIn = n.musicFadeIn; film.musicFadeOut = n.musicFadeOut
        film.overlays.clear(); film.overlays.addAll(n.overlays)
        film.texts.clear(); film.texts.addAll(n.texts)
        film.voices.clear(); film.voices.addAll(n.voices)
        // Ek seçim artık var olmayan öğeleri tutuyor olabilir.
        multi = multi.filter { exists(it) }.toSet()
        // Birincil seçim de var olmayan bir öğeyi göstermesin.
        when (val s = sel) {
            is FilmSel.Clip  -> if (film.shots.none { it.id == s.id }) selState = null
            is FilmSel.Over  -> if (film.overlays.none { it.id == s.id }) selState = null
            is FilmSel.Text  -> if (film.texts.none { it.id == s.id }) selState = null
            is FilmSel.Voice -> if (s.i !in film.voices.indices) selState = null
            // After a restore, selections whose item is gone are dropped, voices by index range
            // and music by presence.
            FilmSel.Music    -> if (film.music == null) selState = null
            null -> Unit
        }
    }

    /** Şu anki filmi adlı bir sürüm olarak saklar; önce diske yazılır. */
    fun nameVersion(name: String): History.Entry? {
        // The film is written and History flushed before its snapshot is noted under kind "f"; a
        // blank name falls back to a translated default.
        if (persist) films.save(film, false)
        History.flush()
        val e = History.note("f", film.id, snapshot(), name = name.trim().ifBlank { tr("Adsız sürüm") })
        message = trf("“%s” sürümü kaydedildi", e?.name ?: name)
        return e
    }

    /** Bir sürüme döner; geri alınabilir tek bir düzenleme olarak uygulanır. */
    fun restoreVersion(e: History.Entry): Boolean {
        // The version is saved over the current state first, fetched, given the current film id
        // and parsed once as a check. Only then is it applied inside edit, so a broken payload
        // never half-replaces the film and one undo goes back.
        playing = false
        if (persist) films.save(film, false)          // önce kayıt
        History.flush()
        val json = runCatching {
            // Kimlik şimdiki filminki kalır.
            JSONObject(History.restoredJson("f", film.id, e)).put("id", film.id).toString()
        }.getOrNull()
        if (json == null || runCatching { films.fromJson(org.json.JSONObject(json)) }.getOrNull() == null) {
            message = tr("Sürüm açılamadı")
            return false
        }
        edit { restore(json) }      // geri alınabilir
        // The restored film may be shorter, so the playhead is pulled back inside it.
        t = t.coerceIn(0f, total)
        message = trf("Sürüm geri yüklendi: %s", e.name ?: (homeDate(e.ts) + " " + History.timeOf(e.ts)))
        return true
    }

    /** Sürümün küçük önizleme karesi; açılamazsa null. */
    fun versionThumb(e: History.Entry, side: Int): Bitmap? = runCatching {
        // Scales the longer side to side. For example, 1920x1080 with side 160 gives k=0.0833 and
        // a 160x90 frame. The frame is taken at min(1, total/2), so a 0.8-long film renders at
        // 0.4; any failure yields null.
        val f = films.fromJson(org.json.JSONObject(History.restoredJson("f", film.id, e)))
        val segs = FilmPlayer.layout(f, projects)
        val k = side.toFloat() / maxOf(f.width, f.height)
        val w = (f.width * k).toInt().coerceAtLeast(1); val h = (f.height * k).toInt().coerceAtLeast(1)
        FilmPlayer.bitmap(segs, minOf(1f, FilmPlayer.total(f, segs) / 2f), w, h, f, projects)
    }.getOrNull()

    /**
     * Uses the same existence rules as the selection pruning in restore.
     */
    private fun exists(s: FilmSel) = when (s) {
        is FilmSel.Clip  -> film.shots.any { it.id == s.id }
        is FilmSel.Over  -> film.overlays.any { it.id == s.id }
        is FilmSel.Text  -> film.texts.any { it.id == s.id }
        is FilmSel.Voice -> s.i in film.voices.indices
        FilmSel.Music    -> film.music != null
    }

    /** Birincil ya da ek seçimde mi. */
    fun isSel(s: FilmSel) = sel == s || s in multi

    /** [additive] ise öğeyi seçime ekler ya da seçimden çıkarır. */
    fun select(s: FilmSel, additive: Boolean = false) {
        // The setter of sel clears multi, so a plain click leaves exactly one selected item.
        if (!additive) { sel = s; return }      // sel'in yazımı ek seçimi temizler
        // Toggle on the ordered selection. With sel=A, multi={B}, adding C gives [B,A,C], so sel
        // becomes C and multi becomes {B,A}. Removing A from sel=A, multi={B} leaves [B], so sel
        // becomes B and multi becomes empty. selState is written directly so the setter does not
        // wipe multi.
        val all = LinkedHashSet(selection); if (!all.remove(s)) all.add(s)
        selState = all.lastOrNull(); multi = all - setOfNotNull(selState)
    }
    /** Seçimin tamamı; birincil seçim sondadır. */
    val selection: List<FilmSel> get() = multi.filter { it != sel } + listOfNotNull(sel)

    /**
     * Each lookup is null when the selection is another kind or its item no longer exists.
     */
    val selShot get() = (sel as? FilmSel.Clip)?.let { c -> film.shots.firstOrNull { it.id == c.id } }
    val selOverlay get() = (sel as? FilmSel.Over)?.let { c -> film.overlays.firstOrNull { it.id == c.id } }
    val selText get() = (sel as? FilmSel.Text)?.let { c -> film.texts.firstOrNull { it.id == c.id } }
    /**
     * Matches by object identity, so a shot replaced by restore will not find its old segment.
     */
    fun segOf(s: Shot) = segs.firstOrNull { it.shot === s }

    fun seek(v: Float) { t = v.coerceIn(0f, total) }

    /** Oynatma çubuğundaki klibi, yoksa kaplamayı ya da yazıyı böler. */
    fun split(): Boolean {
        // A clip split is tried first; if it yields nothing, an overlay and then a text are tried.
        // These must contain the playhead with 0.1 margin at both ends: start 2 and end 5 accept
        // only 2.1 to 4.9. When an overlay or text is selected, only that one qualifies.
        val at = t
        var made: Shot? = null
        edit { made = FilmPlayer.split(film, segs, at) }
        val shot = made ?: run {
            val o = film.overlays.firstOrNull { at > it.start + .1f && at < it.end - .1f
                && (selOverlay == null || selOverlay === it) }
            val x = film.texts.firstOrNull { at > it.start + .1f && at < it.end - .1f
                && (selText == null || selText === it) }
            when {
                o != null -> edit { FilmPlayer.splitOverlay(film, o, at)?.let { sel = FilmSel.Over(it.id) } }
                x != null -> edit { FilmPlayer.splitText(film, x, at)?.let { sel = FilmSel.Text(it.id) } }
                else -> { message = tr("Bölmek için oynatma çubuğunu bir klibin içine getir"); return false }
            }
            message = tr("Bölündü"); return true
        }
        sel = FilmSel.Clip(shot.id)
        message = tr("Bölündü"); return true
    }

    fun deleteSelected() {
        // Toplu silmede silinen öğe sayısı bildirilir.
        if (multi.isNotEmpty()) {
            // Clip, overlay and text ids go into one set. Voices are resolved to objects before
            // the edit, since removing one shifts the indices of the rest.
            val all = selection; val n = all.size
            edit {
                FilmPlayer.removeItems(film,
                    all.mapNotNull { (it as? FilmSel.Clip)?.id ?: (it as? FilmSel.Over)?.id ?: (it as? FilmSel.Text)?.id }.toSet(),
                    all.filterIsInstance<FilmSel.Voice>().mapNotNull { film.voices.getOrNull(it.i) },
                    FilmSel.Music in all)
            }
            // Deleting may shorten the film, so the playhead is clamped to the new total.
            sel = null; t = t.coerceIn(0f, total)
            message = trn(n, "1 öğe silindi", "%d öğe silindi"); return
        }
        when (val s = sel) {
            is FilmSel.Clip  -> edit { film.shots.removeAll { it.id == s.id } }
            is FilmSel.Over  -> edit { film.overlays.removeAll { it.id == s.id } }
            is FilmSel.Text  -> edit { film.texts.removeAll { it.id == s.id } }
            is FilmSel.Voice -> edit { if (s.i in film.voices.indices) film.voices.removeAt(s.i) }
            // Only music and musicName are cleared; the start, volume and fade values stay.
            FilmSel.Music    -> edit { film.music = null; film.musicName = null }
            null -> return
        }
        sel = null; t = t.coerceIn(0f, total)
    }

    /** Seçili öğeyi çoğaltır ve kopyayı seçer. */
    fun duplicateSelected() {
        // Each copy is captured from inside the edit lambda and then selected. A voice copy is
        // selected as the last voice index.
        when (val s = sel) {
            is FilmSel.Clip  -> (selShot)?.let { v ->
                var c: Shot? = null
                edit { c = FilmPlayer.duplicate(film, v) }; c?.let { sel = FilmSel.Clip(it.id) }
            }
            is FilmSel.Over  -> (selOverlay)?.let { v ->
                var c: Overlay? = null
                edit { c = FilmPlayer.duplicateOverlay(film, v) }; c?.let { sel = FilmSel.Over(it.id) }
            }
            is FilmSel.Text  -> (selText)?.let { v ->
                var c: FilmText? = null
                edit { c = FilmPlayer.duplicateText(film, v) }; c?.let { sel = FilmSel.Text(it.id) }
            }
            is FilmSel.Voice -> film.voices.getOrNull(s.i)?.let {
                edit { FilmPlayer.duplicateVoice(film, it) }
                sel = FilmSel.Voice(film.voices.lastIndex)
            }
            else -> return
        }
        message = tr("Çoğaltıldı")
    }

    /** Uygulama içi pano. */
    private var clipboard: Any? = null

    /** Seçili öğenin kopyasını panoya koyar. */
    fun copySelected(): Boolean {
        // A null result, from no selection, music or a missing item, reports a hint and leaves the
        // clipboard as it was.
        val e: Any? = when (val s = sel) {
            is FilmSel.Clip -> selShot?.copyShot()
            is FilmSel.Over -> selOverlay?.copyOverlay()
            is FilmSel.Text -> selText?.copyText()
            is FilmSel.Voice -> film.voices.getOrNull(s.i)?.copyClip()
            else -> null
        } ?: run { message = tr("Kopyalamak için bir öğe seç"); return false }
        clipboard = e
        message = tr("Kopyalandı")
        return true
    }

    /**
     * The clipboard lives only in this editor instance.
     */
    val canPaste: Boolean get() = clipboard != null

    /** Panodaki öğenin bir kopyasını oynatma çubuğunun olduğu yere ekler ve seçer. */
    fun paste(): Boolean {
        // Paste dispatches on the stored object's runtime type. Overlays, texts and voices take
        // start = t and are appended, and a pasted voice also gets a new id from Ids.next().
        val v = clipboard ?: run { message = tr("Pano boş"); return false }
        when (v) {
            is Shot -> v.copyShot().let { s ->
                edit { film.shots.add(insertIndex(segs, t).coerceIn(0, film.shots.size), s) }
                sel = FilmSel.Clip(s.id)
            }
            is Overlay -> v.copyOverlay().apply { start = t }.let { o ->
                edit { film.overlays.add(o) }; sel = FilmSel.Over(o.id)
            }
            is FilmText -> v.copyText().apply { start = t }.let { x ->
                edit { film.texts.add(x) }; sel = FilmSel.Text(x.id)
            }
            is AudioClip -> v.copyClip().apply { id = Ids.next(); start = t }.let { a ->
                edit { film.voices.add(a) }; sel = FilmSel.Voice(film.voices.lastIndex)
            }
            else -> { message = tr("Pano boş"); return false }
        }
        message = tr("Yapıştırıldı")
        return true
    }

    /**
     * [x]'i [tolSec] içindeki en yakın uca ya da vuruşa oturtur.
     * [skip] içindeki zamanlar aday sayılmaz.
     */
    fun snap(x: Float, tolSec: Float, skip: Set<Float> = emptySet()): Float {
        // The candidates are 0, the playhead, segment, overlay and text ends, the music start if
        // music exists, and voice starts.
        if (!magnet) { snapAt = Float.NaN; return x }
        val c = ArrayList<Float>().apply {
            add(0f); add(t)
            for (s in segs) { add(s.start); add(s.end) }
            for (o in film.overlays) { add(o.start); add(o.end) }
            for (x in film.texts) { add(x.start); add(x.end) }
            film.music?.let { add(film.musicStart) }
            for (v in film.voices) add(v.start)
        }
        var best = x; var bd = tolSec
        // Times within 1e-4 of a skip entry are ignored, so a dragged item's own edges can be
        // excluded. Because the test is strict, a candidate exactly tolSec away never wins.
        for (v in c) if (skip.none { kotlin.math.abs(it - v) < 1e-4f }) {
            val d = kotlin.math.abs(v - x); if (d < bd) { bd = d; best = v }
        }
        // Vuruş, en yakın uçtan daha yakınsa kazanır.
        BeatSync.nearest(beats(), x, bd)?.let { b ->
            if (skip.none { kotlin.math.abs(it - b) < 1e-4f } && kotlin.math.abs(b - x) < bd) best = b
        }
        // For example, x=3.05, tol 0.1 and edges at 3.0 and 3.2: the 3.0 edge wins with distance
        // 0.05, but a beat at 3.04 beats it.
        snapAt = if (best == x) Float.NaN else best
        return best
    }

    /** Filmin vuruş zamanları. */
    fun beats(): FloatArray = BeatSync.filmBeats(film, total)

    /** Oynatma çubuğunu, mıknatıs açıksa en yakın vuruşa ya da klip ucuna oturtarak taşır. */
    fun seekSnapped(v: Float, tolSec: Float): Float {
        // Only beats and segment ends are candidates here, and skip is not used. On a tie the beat
        // wins: with v=10, a beat at 10.1 and an edge at 9.9, the result is 10.1.
        val near = if (!magnet) v else {
            val b = BeatSync.nearest(beats(), v, tolSec)
            val e = segs.flatMap { listOf(it.start, it.end) }.minByOrNull { kotlin.math.abs(it - v) }
                ?.takeIf { kotlin.math.abs(it - v) < tolSec }
            when {
                b != null && (e == null || kotlin.math.abs(b - v) <= kotlin.math.abs(e - v)) -> b
                else -> e ?: v
            }
        }
        snapAt = if (near == v) Float.NaN else near
        seek(near)
        return near
    }

    /** Klipleri müziğin vuruşlarına dizer; dizilen klip sayısını döner. */
    fun fitToBeats(): Int {
        // Beats are requested up to 120 past the current total, so clips that end later than the
        // present length still have beats.
        val b = BeatSync.filmBeats(film, total + 120f)
        if (b.size < 2) { message = tr("Önce bir müzik seç: vuruşlar ondan bulunur"); return 0 }
        var n = 0
        edit { n = BeatSync.fitShots(film, projects, b) }
        // When fitShots changes nothing, edit records no undo point and the count is 0.
        message = if (n == 0) tr("Kesimler zaten vuruşta") else trn(n, "1 klip ritme dizildi", "%d klip ritme dizildi")
        return n
    }
}
