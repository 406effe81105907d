/*
 * Holds the live state of one presentation run as Compose state, so the UI recomposes when it
 * changes. Every navigation step goes through PresentNav and then after(), which bumps rev and
 * tick, restarts per-page media timing, and ends the presentation when nav reports exit. The timer
 * is derived from nanoTime, with a pause offset. Recording starts PresentRecorder synchronously
 * but finishes it on a background thread, which then updates recState and message.
 */
package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import java.io.File
import kotlin.math.floor
import org.jetbrains.skia.Image

/**
 * Sunum oturumunun çalışma zamanı durumu: gezinti, çizim, zamanlayıcı,
 * kayıt ve telefon kumandası.
 */
class PresentSession(
    doc: DocProject,
    start: Int,
    /** Sunum açılırken kayıt da başlatılsın mı. */
    val recordAtStart: Boolean = false,
) {
    /** Canlı belge — [refresh] ile yenisi gelir. */
    var doc: DocProject by mutableStateOf(doc)
    /** Canlı deste — belgeyle birlikte yenilenir. */
    var deck: SlideDeck by mutableStateOf(SlideDeck(doc))
    /**
     * Built once from the constructor's doc and deck; refresh passes later replacements in through
     * replaceDeck rather than rebuilding it.
     */
    val nav = PresentNav(doc, deck, start)

    /** Her gezinti adımında artan revizyon ve son adımın saati. */
    var rev by mutableIntStateOf(0)
    var tick by mutableLongStateOf(0L)

    var tool by mutableStateOf(PresentTool.NONE)
    var laser by mutableStateOf<Offset?>(null)
    /**
     * Finished strokes keyed by page index, each a list of points; stroke holds the one still
     * being drawn.
     */
    val ink = mutableStateMapOf<Int, List<List<Offset>>>()
    val stroke = mutableStateListOf<Offset>()

    var notesOverlay by mutableStateOf(false)
    var notesSize by mutableFloatStateOf(20f)

    private var timerStart = System.nanoTime()
    /**
     * Non-null while paused; elapsed() then measures up to this instant, so the shown time
     * freezes.
     */
    private var pausedAt: Long? = null
    var timerPaused by mutableStateOf(false)
    /**
     * Whole seconds, truncated: 2.9e9 ns elapsed gives 2.
     */
    fun elapsed() =
        ((pausedAt ?: System.nanoTime()) - timerStart) / 1_000_000_000L
    /**
     * Resuming shifts timerStart forward by the paused span: paused at 10 s and resumed 5 s later,
     * timerStart moves +5 s, so elapsed continues from 10.
     */
    fun toggleTimer() {
        val p = pausedAt
        if (p == null) { pausedAt = System.nanoTime(); timerPaused = true }
        else { timerStart += System.nanoTime() - p; pausedAt = null; timerPaused = false }
    }
    fun resetTimer() {
        timerStart = System.nanoTime()
        // Resetting while paused also moves pausedAt, so elapsed reads 0 until resumed.
        if (pausedAt != null) pausedAt = timerStart
    }

    var recorder: PresentRecorder? = null
    var recState by mutableIntStateOf(0) // 0 hazır, 1 kaydediyor, 2 yazıyor

    /** Kayıtta kamera balonu kullanılsın mı. */
    var camOn by mutableStateOf(false)

    /** Kullanıcıya gösterilecek son durum ya da hata iletisi. */
    var message by mutableStateOf<String?>(null)

    /** Telefondan kumanda QR'ı açık mı. */
    var remoteQr by mutableStateOf(false)
    var remoteOn by mutableStateOf(false)

    /**
     * Starts at -1 so the first after() always counts as a page change.
     */
    private var shownPage = -1
    private var shownAt = System.nanoTime()
    /**
     * Insertion order matters: the fallback in media() takes the latest entry for a media id.
     */
    private val mediaCache = LinkedHashMap<String, Image>()

    /**
     * Must run after every nav change; it also clears the frame cache when the page differs.
     */
    fun after() {
        if (nav.page != shownPage) {
            shownPage = nav.page; shownAt = System.nanoTime(); mediaCache.clear()
        }
        rev++
        tick = System.nanoTime()
        if (nav.exit) PresentUi.end()
    }

    /**
     * The cache is cleared even if the page is unchanged, since the new document's media may
     * differ.
     */
    fun refresh(newDoc: DocProject, newDeck: SlideDeck) {
        doc = newDoc
        deck = newDeck
        nav.replaceDeck(newDoc, newDeck)
        mediaCache.clear()
        after()
    }

    fun key(k: String): Boolean {
        val r = nav.key(k)
        if (r) after()
        return r
    }
    fun next() { nav.next(); after() }; fun prev() { nav.prev(); after() }

    /**
     * False when the page index is out of range.
     */
    fun hasMedia() = doc.pages.getOrNull(nav.page)?.elements?.any { it is DocMedia } == true

    /**
     * Otomatik oynayan medyanın o anki karesi; sayfa gösterildiğinden beri
     * geçen süre 24 kare/sn'ye yuvarlanarak önbelleklenir.
     */
    fun media(m: DocMedia, sp: LSpan, pxPerPt: Float): Image? {
        if (!m.autoplay) return null
        val t = (System.nanoTime() - shownAt) / 1e9
        // Rounds down to a 1/24 s step: t = 1.03 s gives floor(24.72)/24 = 1.0, so nearby calls
        // share one key.
        val q = floor(t * 24) / 24
        val key = "${m.id}@$q"
        mediaCache[key]?.let { return it }
        // Render size is clamped to 32–1920 by 32–1080 px. If no frame comes back, the last cached
        // frame of this media is returned, or null.
        val img = SlideMedia.frame(
            m, q.toFloat(),
            (sp.w * pxPerPt).toInt().coerceIn(32, 1920),
            (sp.h * pxPerPt).toInt().coerceIn(32, 1080),
        ) ?: return mediaCache.entries.lastOrNull { it.key.startsWith("${m.id}@") }?.value
        // Past 8 entries the whole cache is dropped, not just the oldest.
        if (mediaCache.size > 8) mediaCache.clear()
        mediaCache[key] = img
        return img
    }

    fun clearInk() {
        ink.remove(nav.page)
        stroke.clear()
    }

    fun toggleRemote() {
        // A shown QR is only hidden; otherwise the remote is started, or renewed if already
        // running.
        if (remoteQr) { remoteQr = false; return }
        if (!remoteOn) remoteOn = PresentRemote.start(this)
        else PresentRemote.renew()
        if (remoteOn) remoteQr = true
        else message = PresentRemote.error ?: td("Telefon kumandası açılamadı")
    }

    /**
     * Does nothing while a recorder exists. Any failure listing cameras just means no camera
     * bubble.
     */
    fun startRecording() {
        if (recorder != null) return
        val cam = if (camOn) runCatching { Cameras.backend?.list()?.devices?.firstOrNull() }.getOrNull() else null
        recorder = PresentRecorder(nav, cam).also {
            runCatching { it.start() }.exceptionOrNull()?.let { e ->
                message = td("Kayıt başlatılamadı") + ": " + friendlyError(e)
                recorder = null
                return
            }
        }
        recState = 1
        message = td("Kayıt sürüyor: slaytlar, mikrofon") + (if (cam != null) " + " + td("kamera balonu") else "")
    }

    /** Kaydı durdurur ve dosyayı arka planda yazar; bitince [done] dosyayla (ya da null) çağrılır. */
    fun stopRecording(done: (File?) -> Unit = {}) {
        // Cleared at once, so a second stop call returns immediately.
        val r = recorder ?: return
        recorder = null
        recState = 2
        // Path-separator and reserved characters become "_", so "Q1: plan" becomes "Q1_ plan".
        // Blank names fall back, and the result is capped at 60 characters.
        val name = Regex("[\\\\/:*?\"<>|]").replace(doc.name, "_").trim().ifBlank { "sunum" }.take(60)
        val out = AppDirs.unique(
            AppDirs.output.apply { mkdirs() },
            name + "-" + td("sunum kaydı").replace(' ', '-') + ".mp4",
        )
        // Daemon thread, so an unfinished write does not keep the JVM alive; state fields are set
        // from this thread.
        Thread({
            val f = runCatching { r.finish(out) }
                .onFailure { System.err.println("Jointo: sunum kaydı: $it") }
                .getOrNull()
            // Back to ready whether writing succeeded or failed.
            recState = 0
            message = if (f != null) trf("Kaydedildi: %s", f.name) else td("Kayıt yazılamadı")
            DocNav.editor?.message = message
            done(f)
        }, "jointo-present-rec").apply { isDaemon = true }.start()
    }
}
