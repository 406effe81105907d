/*
 * Builds repeatable synthetic test audio (a click track and a drum pattern) and runs a fixed
 * sequence of named checks through the supplied `check` callback. Each check body returns a short
 * summary string on success, or throws through `error()` on failure. The checks cover the bundled
 * sound effects, beat-grid accuracy on synthetic and bundled music, beat snapping and looping in
 * the editors, fitting cuts to beats with undo, JSON round trips, automatic effect sounds and
 * translations. A 120 BPM metronome file is written partway through, and the two film checks that
 * follow read it back by path.
 */
package com.dorviren.jointo

import java.io.File
import java.util.Locale
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sin
import org.json.JSONObject

/**
 * Ses efektleri (dosyalar, LUFS/tepe/süre ölçümü, arama, eşleme) ve
 * ritme hizalama (BPM + faz + döngü) denetimleri; sentetik sinyal üreteçleri dahil.
 */
object SoundSelfTest {

    /**
     * Sample rate for both generators, and also the exact rate every bundled effect file must have
     * in the first check.
     */
    private const val RATE = 44100

    /** Tıkır sinyali: t₀ + k·period anlarında tıkırlar (her 4. vuruş daha güçlü)
     *  + düşük gürültü altlık. Aynı seed aynı sinyali verir (deterministik denemeler). */
    fun clicks(bpm: Float, offset: Float, sec: Float, seed: Long = 7): Audio.Pcm {
        // Seconds per beat; for example, 120 BPM gives 0.5 s.
        val period = 60f / bpm
        val n = (sec * RATE).toInt()
        val x = FloatArray(n)
        val r = Lcg(seed)
        // Noise floor of at most ±0.01. Noise and click bodies draw from the same generator in one
        // fixed order, so the same seed always rebuilds the identical buffer.
        for (i in 0 until n) x[i] = 0.01f * r.next()
        var k = 0
        // Clicks sit at offset + k·period while before the end. With bpm 120, offset 0.25 and sec
        // 12, that gives 0.25, 0.75 … 11.75, which is 24 clicks.
        while (offset + k * period < sec) {
            val c = ((offset + k * period) * RATE).toInt()
            // k = 0, 4, 8 … gets the stronger 0.9 accent, marking bar starts; all other clicks use
            // 0.6.
            val acc = if (k % 4 == 0) 0.9f else 0.6f
            // Each click lasts 30 ms (1323 samples) and is cut short at the buffer end, so a click
            // near the end never writes out of range.
            for (s in 0 until (RATE * 0.03f).toInt()) {
                val i = c + s; if (i >= n) break
                // The decay constant is 0.006·44100 ≈ 265 samples, so by the 30 ms cut the
                // envelope has fallen to about exp(-5) ≈ 0.007.
                val env = exp(-s / (RATE * 0.006f))
                x[i] += acc * r.next() * env
            }
            k++
        }
        // Clamping keeps summed noise within [-1, 1], and scaling by 32000 stays below
        // Short.MAX_VALUE, so the conversion cannot wrap.
        val out = ShortArray(n) { (x[it].coerceIn(-1f, 1f) * 32000).toInt().toShort() }
        return Audio.Pcm(out, RATE, 1)
    }

    /** Basit davul deseni: sekizlik ızgarada çift vuruşlarda 60 Hz sinüs bas davul,
     *  tek vuruşlarda gürültü trampet, her sekizlikte kısa hi-hat. */
    fun drums(bpm: Float, offset: Float, sec: Float): Audio.Pcm {
        val period = 60f / bpm
        val n = (sec * RATE).toInt()
        val x = FloatArray(n)
        // Fixed seed, so every call with the same arguments yields the same drum buffer.
        val r = Lcg(99)
        var k = 0
        // Steps advance by half a beat (eighth notes). At 128 BPM one step is about 0.234 s.
        while (offset + k * period / 2 < sec) {
            val c = ((offset + k * period / 2) * RATE).toInt()
            // Step k belongs to beat k/2. Even steps are on the beat: beat 0 is a kick, beat 1 a
            // snare, beat 2 a kick, and so on, while the hi-hat plays on every step.
            val beat = k / 2
            val onBeat = k % 2 == 0          // 8. nota ızgarası
            // Each hit writes 0.25 s (11025 samples). This can exceed a step (0.234 s at 128 BPM),
            // so tails overlap and are summed with += before clamping.
            for (s in 0 until (RATE * 0.25f).toInt()) {
                val i = c + s; if (i >= n) break
                val t = s / RATE.toFloat()
                if (onBeat && beat % 2 == 0) {      // bas davul: sinüs vuruşu
                    x[i] += 0.8f * sin(2 * Math.PI * 60 * t).toFloat() *
                        exp(-t / 0.08f)
                }
                if (onBeat && beat % 2 == 1) {      // trampet
                    x[i] += 0.5f * r.next() * exp(-t / 0.05f)
                }
                x[i] += 0.15f * r.next() * exp(-t / 0.012f)   // hi-hat
            }
            k++
        }
        val out = ShortArray(n) { (x[it].coerceIn(-1f, 1f) * 30000).toInt().toShort() }
        return Audio.Pcm(out, RATE, 1)
    }

    /** Fazda uzaklık (periyot sarmasını hesaba katan): 0 = oturmuş. */
    private fun phaseErr(g: BeatGrid, offset: Float): Float {
        // Wraps the offset difference into [-p/2, p/2], so a grid shifted by whole beats counts as
        // aligned.
        val p = g.period
        // Kotlin % keeps the dividend's sign, so d lies in (-p, p) before folding. For example,
        // with p = 0.5, offsets 0.74 and 0.25 give d = 0.49, which folds to -0.01 and yields an
        // error of 0.01.
        var d = (g.offset - offset) % p
        if (d > p / 2f) d -= p
        if (d < -p / 2f) d += p
        return kotlin.math.abs(d)
    }

    /**
     * Each check body signals failure with `error()`, which throws IllegalStateException, and
     * otherwise returns the text reported for that check.
     */
    fun run(outDir: File, check: (String, () -> String) -> Unit) {
        // Output files for these checks go under outDir/sound; mkdirs creates the folder if
        // needed.
        val dir = File(outDir, "sound")
        dir.mkdirs()

        // === SES EFEKTLERİ ===================================================
        check("ses efektleri: tüm dosyalar yüklenir, süre / seviye / biçim sınırlarında, paket ≤ 6 MB") {
            // Running sum of resource byte lengths, compared against the 6 MB package limit after
            // the loop.
            var totalLen = 0L
            val rows = mutableListOf<String>()
            for (t in SfxTrack.entries) {
                // Every track must exist as the classpath resource /sfx/sfx_<id>.wav; decoding
                // alone would not prove the file is bundled.
                val url = Audio::class.java.getResource("/sfx/sfx_${t.id}.wav")
                    ?: error("dosya yok: ${t.id}")
                totalLen += url.openConnection().contentLengthLong
                val p = Audio.decode(t.res, 10f) ?: error("çözülemedi: ${t.id}")
                // Effects must be mono at exactly RATE.
                if (p.ch != 1 || p.rate != RATE) error("${t.id}: ${p.ch} kanal ${p.rate} Hz")
                if (p.seconds !in 0.29f..3.0f) error("${t.id} süre ${p.seconds}")
                // The first value is checked as loudness in LUFS and the second as peak in dBFS.
                val (i, tp) = Sfx.measure(p)
                // The negated `<=` form makes a NaN peak fail as well.
                if (!(tp <= -0.9)) error("${t.id} tepe $tp dBFS")
                if (i !in -34.0..-12.0) error("${t.id} ses yüksekliği $i LUFS")
                // ilk 30 ms'de sessizlik olmamalı
                val head = p.data.take((RATE * 0.03f).toInt()).maxOf { kotlin.math.abs(it.toInt()) }
                if (head <= 100) error("${t.id} başta sessizlik (tepe $head)")
                rows += fmt("%s %.2f sn %.1f LUFS %.1f dBFS", t.id, p.seconds, i, tp)
            }
            // Total count must be between 40 and 60, and each category needs at least four tracks.
            if (SfxTrack.entries.size !in 40..60) error("SFX sayısı ${SfxTrack.entries.size}")
            if (totalLen > 6_000_000) error("paket $totalLen B > 6000000")
            SfxCat.entries.forEach { c ->
                if (SfxTrack.entries.count { it.cat == c } < 4) error("kategori az: $c")
            }
            // One measurement row per track is kept on disk for inspection, even when all limits
            // pass.
            File(dir, "sfx_olcum.txt").writeText(rows.joinToString("\n"))
            // MB here means decimal megabytes (divided by 1e6).
            fmt("%d ses, %d kategori, %.2f MB",
                SfxTrack.entries.size, SfxCat.entries.size, totalLen / 1e6)
        }

        check("ses efektleri: arama aksansız, efekt eşlemesi, eski sürümde eksik dosya sessiz") {
            // aksansız arama ("rüzgar" ↔ "ruzgar")
            if (SfxTrack.entries.filter { it.matches("ruzgar") } != listOf(SfxTrack.NAT_WIND))
                error("rüzgar araması")
            if (!SfxTrack.entries.any { it.matches("alkış") } ||
                SfxTrack.entries.filter { it.matches("applause") }
                    .none { it == SfxTrack.CROWD_APPLAUSE }) error("alkış araması")
            // An empty query must match every track.
            if (SfxTrack.entries.count { it.matches("") } != SfxTrack.entries.size)
                error("boş arama")
            // efektten sese eşleme tam
            if (Sfx.forFx(FxKind.BURST) != SfxTrack.UI_POP ||
                Sfx.forFx(FxKind.CONFETTI) != SfxTrack.CROWD_APPLAUSE) error("eşleme")
            // Every effect kind must map to a track whose audio is available, not just the two
            // kinds checked above.
            FxKind.entries.forEach { k ->
                if (Sfx.pcm(Sfx.forFx(k)) == null) error("eşleşen ses yok: $k")
            }
            // eski sürümde gelebilecek eksik dosya: çökmeden nötr sonuç
            if (Audio.decode("res:sfx_yok_boyle", 1f) != null) error("eksik dosya çözüldü")
            // A project whose only clip points at a missing resource must mix to null instead of
            // throwing.
            val p = Project("snd", "snd", 400, 400)
            p.clips.add(AudioClip("res:sfx_yok_boyle", "x", 0f, 1f, -1, 1f))
            if (Audio.mix(p, 1_000_000) != null) error("eksik SFX karışıma girdi")
            // eşlenen efekt sesi karışımda duyulur
            p.clips.add(Sfx.clip(SfxTrack.UI_POP, 0.2f))
            // After adding the pop at 0.2 s, the mix must exist and peak above 3000.
            val m = Audio.mix(p, 1_000_000) ?: error("pop karışmadı")
            val peak = m.data.maxOf { kotlin.math.abs(it.toInt()) }
            if (peak <= 3000) error("pop sessiz: $peak")
            "arama + ${FxKind.entries.size} efekt eşlemesi + eksik dosya sessiz (karışım tepe $peak)"
        }

        // === RİTME HİZALAMA: SENTETİK SİNYALLERDE =============================
        val tolPhase = 0.020f    // 20 ms

        // The tolerance declared above (20 ms) is reused by the cache and later comparisons.
        check("ritme hizalama: sentetik sinyallerde BPM ±1, faz ±20 ms") {
            val out = mutableListOf<String>()
            // Five tempo and phase pairs of 30 s each, including the non-integer 123.5 BPM.
            for ((bpm, off) in listOf(97f to 0.137f, 123.5f to 0.31f, 140f to 0.05f,
                                      75f to 0.40f, 172f to 0.20f)) {
                val g = BeatSync.analyze(clicks(bpm, off, 30f)) ?: error("ızgara yok: $bpm")
                // Written as a negated `<=` so a NaN BPM fails.
                if (!(kotlin.math.abs(g.bpm - bpm) <= 1f)) error("tık $bpm → ${g.bpm}")
                if (!(phaseErr(g, off) <= tolPhase)) error(
                    "tık $bpm faz ${g.offset} (beklenen $off)")
                out += fmt("tık %.1f→%.2f (faz %.0f ms)", bpm, g.bpm, phaseErr(g, off) * 1000)
            }
            // tıklara ek olarak davul deseninde de oturmalı
            for (bpm in listOf(128f, 100f)) {
                val g = BeatSync.analyze(drums(bpm, 0.25f, 30f)) ?: error("ızgara yok: davul $bpm")
                if (!(kotlin.math.abs(g.bpm - bpm) <= 1f)) error("davul $bpm → ${g.bpm}")
                if (!(phaseErr(g, 0.25f) <= tolPhase)) error("davul $bpm faz ${g.offset}")
                out += fmt("davul %.0f→%.2f (faz %.0f ms)", bpm, g.bpm, phaseErr(g, 0.25f) * 1000)
            }
            // belirlenimci: aynı sinyal → aynı sonuç
            val a = BeatSync.analyze(clicks(110f, 0.1f, 20f))!!
            val b = BeatSync.analyze(clicks(110f, 0.1f, 20f))!!
            if (a.bpm != b.bpm || a.offset != b.offset) error("belirlenimci değil")
            out.joinToString(", ")
        }

        // === RİTME HİZALAMA: PAKETTEKİ MÜZİKLERDE =============================
        check("ritme hizalama: paket müzikleri makul ve önbellekteki değerle aynı") {
            val out = mutableListOf<String>()
            val eksik = mutableListOf<String>()
            for (m in MusicTrack.entries) {
                // Analysis time is measured only for the report; no time limit is enforced.
                val pcm = Audio.decode(m.res, 600f) ?: error("müzik çözülemedi: ${m.res}")
                val t0 = System.nanoTime()
                val g = BeatSync.analyze(pcm) ?: error("ızgara yok: ${m.res}")
                val ms = (System.nanoTime() - t0) / 1_000_000
                // Any detected tempo outside 60–200 BPM fails.
                if (g.bpm !in 60f..200f) error("${m.res} bpm ${g.bpm}")
                val p = BeatSync.PACK[m.res]
                if (p == null) {
                    // önbellek eksik: PACK tablosuna eklenecek satır raporlanır
                    eksik += String.format(Locale.ROOT, "\"%s\" to BeatGrid(%.3ff, %.4ff, %.4ff, %.3ff)",
                        m.res, g.bpm, g.offset, g.duration, g.strength)
                    continue
                }
                // The cache must agree within 0.5 BPM, 20 ms of phase (modulo one beat) and under
                // 10 ms of duration.
                if (!(kotlin.math.abs(p.bpm - g.bpm) <= 0.5f &&
                    phaseErr(p, g.offset) <= tolPhase &&
                    kotlin.math.abs(p.duration - g.duration) < 0.01f))
                    error("${m.res} önbellek ${p.bpm}/${p.offset} ≠ çözüm ${g.bpm}/${g.offset}")
                out += fmt("%s %.2f BPM (faz %.3f, güç %.2f, %d ms)",
                    m.name, g.bpm, g.offset, g.strength, ms)
            }
            if (eksik.isNotEmpty()) error("önbellekte yok: ${eksik.joinToString(", ")}")
            out.joinToString("; ")
        }

        // 12 sn'lik sabit 120 BPM metronom: oturma ve senkron sınamaları bununla
        val music = File(dir, "beat120.wav")
        // Writes a 12 s, 120 BPM click file with its first click at 0.25 s. The next two checks
        // depend on this file existing.
        Audio.writeWav(clicks(120f, 0.25f, 12f), music)

        check("ritme hizalama: film şeridinde vuruşa yapışma (klip ucu, oynatma çubuğu) ve döngü") {
            val g = BeatSync.gridNow(music.absolutePath) ?: error("ızgara yok")
            // The grid read from the file must be within 0.3 BPM of 120.
            if (!(kotlin.math.abs(g.bpm - 120f) <= 0.3f)) error("bpm ${g.bpm}")
            val f = Film("snd-film", "Ritim", 720, 1280)
            f.shots.add(Shot("title", null, "A", "", 1.3f))
            f.shots.add(Shot("title", null, "B", "", 2.1f))
            f.shots.add(Shot("title", null, "C", "", 0.9f))
            f.music = music.absolutePath
            // Music starts 0.5 s into the film, so beat times are shifted by 0.5 s.
            f.musicStart = 0.5f
            val ed = FilmEditor(f, FilmStore(), false)
            // 30 sn'ye kadar vuruşlar (müzik döngüsü dahil)
            val beats = BeatSync.filmBeats(f, 30f)
            // The first film beat must equal musicStart plus the grid offset, about 0.5 + 0.25 =
            // 0.75.
            if (!(beats.isNotEmpty() && kotlin.math.abs(beats[0] - (0.5f + g.offset)) < 0.001f))
                error("ilk vuruş ${beats.firstOrNull()}")
            // Beats are requested up to 30 s, beyond the 12 s file. A beat at 12.5 + offset shows
            // the grid restarts when the music loops.
            if (beats.none { kotlin.math.abs(it - (12.5f + g.offset)) < 0.001f })
                error("döngü vuruşu yok")
            // vuruştan 40 ms sonraki nokta o vuruşa yapışır
            ed.t = 0f
            // The third beat plus 40 ms is about 0.75 + 1.0 + 0.04 = 1.79. With a 0.1 tolerance it
            // must snap back to about 1.75 and set snapAt.
            val near = 0.5f + g.offset + 2 * g.period + 0.04f
            val s = ed.snap(near, 0.1f)
            if (!(kotlin.math.abs(s - (near - 0.04f)) < 0.001f && !ed.snapAt.isNaN()))
                error("yapışmadı: $s")
            // mıknatıs kapalıyken yapışma yok; oynatma çubuğu da vuruşa yapışır
            ed.magnet = false
            // With the magnet off, snap must return the input unchanged, compared exactly.
            if (ed.snap(near, 0.1f) != near) error("mıknatıs kapalıyken yapıştı")
            ed.magnet = true
            // Moving the playhead must land on the same beat as clip snapping.
            val sk = ed.seekSnapped(near, 0.1f)
            if (!(kotlin.math.abs(sk - (near - 0.04f)) < 0.001f)) error("oynatma çubuğu yapışmadı: $sk")
            // stüdyo klip yapışması: vuruş listesi verilirse en yakın vuruşa
            val sb = floatArrayOf(1.37f, 1.87f)
            // 1.40 is 0.03 from the beat at 1.37, which is within the 0.05 window, so it snaps to
            // 1.37 rather than 1.87.
            if (!(kotlin.math.abs(ClipSnap(12, 99f, 0.05f, true, sb).snap(1.40f) - 1.37f) < 1e-4f))
                error("stüdyo vuruşa yapışmadı")
            // vuruş yoksa 12 fps kare ızgarası
            if (!(kotlin.math.abs(ClipSnap(12, 99f, 0.05f, true).snap(1.40f)
                    - 1.4166666f) < 1e-4f)) error("stüdyo kare ızgarası")
            // With the flag set to false, the position must pass through unchanged even though
            // beats are given.
            if (ClipSnap(12, 99f, 0.05f, false, sb).snap(1.40f) != 1.40f) error("Shift serbest değil")
            // sürüklenen klibin başı vuruşa yapışır
            val st = clipDragRange(0, 1f, 1.5f, 0.38f, ClipSnap(12, 99f, 0.05f, true, sb))
            if (!(kotlin.math.abs(st.first - 1.37f) < 1e-4f)) error("klip başı vuruşa: ${st.first}")
            fmt("%.2f BPM, %d vuruş, yapışma %.3f→%.3f; stüdyo klibi 1,38→%.2f",
                g.bpm, beats.size, near, s, st.first)
        }

        // === ŞERİDİ MÜZİĞE DİZME ============================================
        // Mantık sınamaları: her kesim vuruşa, en kısa süre zemini, tek adımda geri alma.
        check("ritme hizalama: \"Sahneleri ritme diz\" kesimleri vuruşa koyar, tek adımda geri alınır") {
            val f = Film("snd-film2", "Ritim", 720, 1280)
            f.shots.add(Shot("title", null, "A", "", 1.3f))
            f.shots.add(Shot("title", null, "B", "", 2.1f))
            f.shots.add(Shot("title", null, "C", "", 0.9f))
            f.shots.add(Shot("title", null, "D", "", 0.6f))
            f.music = music.absolutePath
            // Unlike the previous film, musicStart is left unset here.
            val ed = FilmEditor(f, FilmStore(), false)
            val before = FilmPlayer.layout(f, emptyMap()).map { it.end }
            // Returns how many items changed; zero means the fit did nothing and the check fails.
            val n = ed.fitToBeats()
            if (n <= 0) error("hiçbir şey değişmedi")
            // her kesim gerçekten vuruşun üzerinde
            val beats = BeatSync.filmBeats(f, ed.total + 10f)
            val ends = FilmPlayer.layout(f, emptyMap()).map { it.end }
            ends.forEach { e ->
                if (beats.none { kotlin.math.abs(it - e) < 0.002f })
                    error("kesim vuruşta değil: $e (${beats.take(12)})")
            }
            // en kısa süre zemini
            if (!ends.zipWithNext().all { (a, b) -> b - a >= 0.24f })
                error("çok kısa klip: $ends")
            // tek adım geri al → eski kesimler
            ed.undo()
            val back = FilmPlayer.layout(f, emptyMap()).map { it.end }
            if (!back.zip(before).all { (a, b) -> kotlin.math.abs(a - b) < 0.002f })
                error("geri alınmadı: $back")
            "kesimler ${before.map { fmt("%.2f", it) }} → ${ends.map { fmt("%.2f", it) }}"
        }

        check("ses efektleri: JSON gidiş-dönüş (film ve proje) ve stüdyoda efekte otomatik ses") {
            val films = FilmStore()
            val f = Film("snd-film3", "SFX", 720, 1280)
            f.voices.add(Sfx.clip(SfxTrack.CROWD_APPLAUSE, 1.25f))
            // The film goes through JSON text and back, and the single voice must keep its
            // resource, its start and the effect's own duration.
            val f2 = films.fromJson(JSONObject(films.toJson(f).toString()))
            val v = f2.voices.single()
            if (!(v.src == "res:sfx_crowd_applause" && kotlin.math.abs(v.start - 1.25f) < 0.001f &&
                    kotlin.math.abs(v.duration - Sfx.duration(SfxTrack.CROWD_APPLAUSE)) < 0.001f))
                error("film sfx: ${v.src} ${v.start}")
            val p = Templates.create(TemplateKind.BLANK, "SFX", Aspect.SQUARE, 8, -1, null)
            p.clips.add(Sfx.clip(SfxTrack.UI_POP, 0.5f))
            // Same round trip for a project built from the blank template holding one pop clip.
            val p2 = Json.fromJson(JSONObject(Json.toJson(p).toString()))
            if (!(p2.clips.single().src == "res:sfx_ui_pop" &&
                    kotlin.math.abs(p2.clips.single().start - 0.5f) < 0.001f))
                error("proje sfx")
            // otomatik ses açıkken efekt eklemek sesi de ekler; geri alma ikisini birlikte kaldırır
            val was = Sfx.autoFx
            Sfx.autoFx = true
            try {
                val st = EditorState(p2, ProjectStore())
                val n0 = st.project.clips.size
                st.seek(0)
                // With autoFx on, adding a burst must also append its mapped pop sound as the last
                // clip.
                st.addEffect(FxKind.BURST)
                if (!(st.project.clips.size == n0 + 1 &&
                        st.project.clips.last().src == SfxTrack.UI_POP.res))
                    error("otomatik ses eklenmedi")
                // A single undo must remove both the added sound clip and the burst effect.
                st.undo()
                if (!(st.project.clips.size == n0 && st.project.fx.none { it.kind == FxKind.BURST.key }))
                    error("tek adımda geri alınmadı")
                Sfx.autoFx = false
                // With autoFx off, adding an effect must not change the clip count.
                st.addEffect(FxKind.CONFETTI)
                if (st.project.clips.size != n0) error("kapalıyken ses eklendi")
            } finally {
                Sfx.autoFx = was
            }
            "film + proje + otomatik ses"
        }

        check("ses efektleri ve ritim: yeni metinler 4 dilde eksiksiz") {
            for ((name, t) in listOf("en" to SoundEn, "de" to SoundDe, "fr" to SoundFr, "es" to SoundEs)) {
                // Each language table needs a non-blank value for every sound key.
                val miss = soundKeys.filter { t[it].isNullOrBlank() }
                if (miss.isNotEmpty()) error("$name eksik: ${miss.take(5)}")
                // biçim yer tutucularının sayısı kaynakla aynı olmalı
                for (k in soundKeys) {
                    // The keys themselves are the format strings, so each translation must have
                    // the same number of placeholders (%s, %.1f, %d …). Only the count is
                    // compared, not order or type.
                    if (Regex("%[a-z.0-9]+").findAll(k).count() !=
                        Regex("%[a-z.0-9]+").findAll(t[k]!!).count())
                        error("$name biçim: $k")
                }
            }
            val labels = SfxTrack.entries.map { it.name }
            if (labels.size != SfxTrack.entries.size) error("Check failed.")
            "${soundKeys.size} metin × 4 dil + Türkçe kaynak"
        }
    }

    // ========================================================================

    private class Lcg(var s: Long) {
        /**
         * Advances the 64-bit state, letting multiplication overflow wrap. The top 31 bits divided
         * by 2^31 give a value in [0, 1), which is then mapped to [-1, 1).
         */
        fun next(): Float {
            s = s * 6364136223846793005L + 1442695040888963407L
            return (s ushr 33).toInt() / 2147483648f * 2f - 1f
        }
    }
}
