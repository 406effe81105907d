/*
 * Developer hooks switched on by environment variables: a gated log appended to debug.log under
 * AppDirs.data, a frame-timing benchmark, a demo project builder, and a routine that sets editor
 * and desktop UI state from JOINTO_DESK_* variables. The three flags are read once, when the
 * object is first initialized. drawTime feeds canvas draw durations into a shared synchronized
 * list, which runPerf clears when its 6-second window starts and copies when it ends. perfTick is
 * bumped on every sampled frame. apply handles its variables in a fixed order, so the
 * JOINTO_DESK_SELECT choices see the effects and clips added by JOINTO_DESK_DROP and
 * JOINTO_DESK_CLIP.
 */
package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import java.io.File
import java.util.Collections
import kotlinx.coroutines.delay

/**
 * Geliştirici kancaları (JOINTO_DEBUG / JOINTO_PERF / JOINTO_TLPERF ortam
 * değişkenleri): günlük, kare süresi ölçümü ve JOINTO_DESK_* tohumlarıyla
 * editör ve masaüstü arayüz durumunun ayarlanması.
 */
object StudioDebug {
    private val on: Boolean = System.getenv("JOINTO_DEBUG") != null
    val perf: Boolean = System.getenv("JOINTO_PERF") != null
    val tlPerf: Boolean = System.getenv("JOINTO_TLPERF") != null

    fun log(s: String) {
        // Writes when any of the three flags is set; runCatching swallows I/O failures, so logging
        // never throws into the caller.
        if (on || perf || tlPerf) runCatching { File(AppDirs.data, "debug.log").appendText(s + "\n") }
    }

    /** Perf ölçümünde her ekran karesinde artırılır. */
    var perfTick by mutableIntStateOf(0)
    /**
     * Draw times may be added while runPerf reads them, so the list is synchronized; a copy is
     * also taken under its lock, because iterating a synchronized list is not locked on its own.
     */
    private val draws = Collections.synchronizedList(mutableListOf<Long>())

    fun drawTime(ns: Long) {
        if (perf) draws += ns
    }

    /** ~3 sn bekleyip 6 sn oynatır: ekran karesi aralığını
     * (withFrameNanos) ve tuval çizim süresini özetler. */
    suspend fun runPerf(state: EditorState) {
        delay(3000)
        state.playing = true
        // Draw times recorded during the 3 s wait are discarded here, so only draws inside the
        // playing window are summarized.
        draws.clear()
        val intervals = mutableListOf<Long>()
        var last = 0L
        val end = System.nanoTime() + 6_000_000_000L
        while (System.nanoTime() < end) {
            // The first frame only sets last, so N frames give N-1 intervals; the fps figure adds
            // the 1 back: 360 frames give 359 intervals and 360 / 6 = 60.0 fps.
            withFrameNanos { t -> if (last != 0L) intervals += t - last; last = t }
            perfTick++
        }
        state.playing = false
        val d = synchronized(draws) { draws.toList() }
        log(
            ("PERF ${state.project.rig.puppets.size} kukla, ${state.project.fx.size} efekt: ${intervals.size + 1} " +
                "ekran karesi / 6 sn (≈%.1f fps); kare aralığı ${perfStats(intervals)}; " +
                "tuval çizimi (${d.size}) ${perfStats(d)}").format((intervals.size + 1) / 6.0)
        )
    }

    /**
     * Nanosecond samples are sorted and reported in ms. The p95 index for 20 samples is (20 *
     * 0.95).toInt() = 19, the last element; coerceAtMost keeps a single sample at index 0.
     */
    private fun perfStats(l: List<Long>): String {
        if (l.isEmpty()) return "-"
        val s = l.sorted()
        return "ort %.2f ms, p95 %.2f ms, en çok %.2f ms".format(
            s.average() / 1e6, s[(s.size * 0.95).toInt().coerceAtMost(s.size - 1)] / 1e6, s.last() / 1e6
        )
    }

    /** "Keçe karakterler" demo projesi: iki karakter, yürüyüş ve selam hareketi. */
    fun charScene(): Project {
        val p = Templates.create(TemplateKind.BLANK, tr("Keçe karakterler"),
            Aspect.LANDSCAPE, 10, 0xFFF4EFE8.toInt(), Scene.MEADOW.res)
        // Layer 0 and the first layer of frame 0 receive the first preset's character.
        p.layers[0].name = Characters.presets[0].name
        p.frames[0].layers[0].addAll(Characters.build(Characters.presets[0], p))
        // İkinci karakter ayrı katmanda.
        p.layers += Layer(Characters.presets[1].name)
        // Every frame gets an empty slot for the new layer, so frames[i].layers stays aligned with
        // p.layers; without it frames[0].layers[1] would be out of range.
        p.frames.forEach { it.layers.add(mutableListOf()) }
        p.frames[0].layers[1].addAll(Characters.build(Characters.presets[1], p))
        val (vs, gh) = Templates.motionScale(p, p.rig.puppets[0])
        // Not mirrored (dir 1); one cycle is two steps.
        Templates.applyPoses(p, 0,
            Motions.walk(WalkParams(dir = 1, cycles = 1), vs, gh).take(20), true, 0)
        Templates.applyMotion(p, 0, Motion.WAVE, true, 1)
        // JOINTO_DESK_FX: örnek efektler ve gün batımı ışığı eklenir.
        if (System.getenv("JOINTO_DESK_FX") != null) {
            p.fx += Effect.create(FxKind.SPARKLE, 0f, 2f, "c_sparkle")
                .apply { x = 0.5f; y = 0.3f; rate = 20f }
            p.fx += Effect.create(FxKind.LEAVES, 0f, 2f, "c_leaves")
            p.scene.mood = Mood.SUNSET.key
            p.scene.shadows = true; p.scene.vignette = 0.35f
        }
        return p
    }

    /** JOINTO_DESK_*: ortam değişkenlerinden editör ve masaüstü arayüz
     * durumunu (sekme/araç/panel/motion kategorisi/sürükle-bırak/seçim) ayarlar. */
    fun apply(state: EditorState, ui: DeskUi, layout: StudioLayout) {
        System.getenv("JOINTO_DESK_TAB")?.let { v ->
            LibTab.entries.firstOrNull { it.name.equals(v, true) }?.let { layout.tab = it.ordinal; layout.library = true }
        }
        System.getenv("JOINTO_DESK_TOOL")?.let { v -> Tool.entries.firstOrNull { it.name.equals(v, true) }?.let { state.tool = it } }
        // Each semicolon-separated key is trimmed and passed through tr before it is stored, so it
        // is given in untranslated form.
        System.getenv("JOINTO_DESK_CLOSE")?.split(";")?.forEach { if (it.isNotBlank()) ui.closed[tr(it.trim())] = true }
        System.getenv("JOINTO_DESK_CAT")?.let { v -> MotionCat.entries.firstOrNull { it.name.equals(v, true) }?.let { ui.motionCategory = it } }
        System.getenv("JOINTO_DESK_DROP")?.split(";")?.forEach { item ->
            val kv = item.split("@"); if (kv.size == 2) {
                if (kv[1].startsWith("c")) {           // "c0.5,0.4": tuvale göre oransal konum
                    val xy = kv[1].drop(1).split(",").mapNotNull { it.toFloatOrNull() }
                    if (xy.size == 2) state.dropPayload(kv[0], atX = xy[0] * state.project.width, atY = xy[1] * state.project.height)
                } else kv[1].toFloatOrNull()?.let {
                    state.dropPayload(kv[0], it,
                        puppet = if (kv[0].startsWith("motion")) state.selectedPuppet else null)
                }
            }
        }
        System.getenv("JOINTO_DESK_MUSIC")?.let { id -> state.setMusic(id, MusicTrack.of(id)?.label) }
        // Örnek ses klibi ekler ve seçer.
        if (System.getenv("JOINTO_DESK_CLIP") != null) {
            // If decoding returns null, nothing is added. The clip goes to the last puppet index.
            Audio.decode("res:music_calm", 2.5f)?.let { pcm ->
                val c = AudioClip("res:music_calm", trf("Kayıt %d", 1), 0.2f, 1f,
                    state.project.rig.puppets.lastIndex, pcm.seconds, Audio.envelope(pcm))
                state.addClip(c); state.selectClip(c)
            }
        }
        // Unmatched or unset values do nothing; with empty lists, firstOrNull passes null to the
        // select call.
        when (System.getenv("JOINTO_DESK_SELECT")) {
            "puppet2" -> state.selectPuppet(1)
            "fx" -> state.selectFx(state.project.fx.firstOrNull()?.id)
            "clip" -> state.selectClip(state.project.clips.firstOrNull())
            "light" -> state.selectLight(state.project.scene.lights.firstOrNull()?.id)
            "none" -> { state.selectFx(null); state.selectLight(null); state.selectClip(null) }
        }
        if (System.getenv("JOINTO_DESK_SCALE") != null) {   // boyutlandırma: köşe tutacağını yakala + sürükle
            state.tool = Tool.POSE; state.puppetHandles = true
            state.selectedPuppet?.let { g ->
                state.puppetBounds(g)?.let { b ->
                    if (state.beginPuppetScale(b.right, b.bottom, 20f))
                        state.movePuppetScale(b.right + b.width() * 0.3f, b.bottom + b.height() * 0.3f)
                }
            }
        }
        System.getenv("JOINTO_DESK_TLH")?.toFloatOrNull()?.let { layout.timelineHeight = it }
        System.getenv("JOINTO_DESK_FRAMES")?.toIntOrNull()?.let { n ->
            // Mevcut kareler sırayla kopyalanarak kare sayısı n'ye (en çok 600) çıkarılır.
            val tpl = state.project.frames.toList()
            while (state.project.frames.size < n.coerceAtMost(600)) {
                val k = state.project.frames.size
                state.project.frames.add(tpl[k % tpl.size].deepCopy())
            }
            state.touchAll()
        }
        // Kare bekletme: "8:3,32:3" = 8. kare 3 kare süresince tutulur.
        System.getenv("JOINTO_DESK_HOLD")?.split(",")?.forEach { part ->
            val ab = part.split(":").mapNotNull { it.trim().toIntOrNull() }
            // Frame numbers are 1-based, and out-of-range numbers are ignored; the hold is
            // clamped, so "8:40" sets 16.
            if (ab.size == 2) { state.project.frames.getOrNull(ab[0] - 1)?.let { it.hold = ab[1].coerceIn(1, 16) }; state.touchAll() }
        }
        // Çok kare seçimi: "5-9,12".
        System.getenv("JOINTO_DESK_FRAMESEL")?.let { spec ->
            state.frameSel = spec.split(",").flatMap { r ->
                val ab = r.split("-").mapNotNull { it.trim().toIntOrNull() }
                // Ranges are inclusive and 1-based: "5-9,12" gives indices 4–8 and 11. A reversed
                // range yields nothing, and the Set drops duplicates.
                if (ab.size == 2) (ab[0]..ab[1]).toList() else ab
            }.map { it - 1 }.filter { it in state.project.frames.indices }.toSet()
            state.timelineFocus = true
        }
        // Yeniden boyutlandırma: TemplateCatalog oran adı.
        System.getenv("JOINTO_DESK_RESIZE")?.let { v -> TemplateCatalog.aspectOf(v)?.let { state.resizeTo(it) } }
        // Playback and the modal are set last, after all other state changes.
        if (System.getenv("JOINTO_DESK_PLAY") != null) state.playing = true
        when (System.getenv("JOINTO_DESK_MODAL")) {
            "export" -> ui.modal = SheetKind.EXPORT
            "pad" -> ui.modal = SheetKind.PAD
        }
    }
}
