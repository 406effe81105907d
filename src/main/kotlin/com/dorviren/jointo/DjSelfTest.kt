/*
 * Runs the DJ studio self-test: it synthesises drum loops, chord progressions, tone-plus-drum
 * songs and sine tones, feeds them through DjTrack, DjAnalysis, DjEngine, DjLibrary, the string
 * table and the Pro gate, and measures the results. Each feature is one named block passed to the
 * caller's check callback, which receives the block's summary string. Inside the blocks,
 * check(condition) { message } is Kotlin's standard check, which throws IllegalStateException when
 * the condition is false. The blocks share the "dj" output folder and its "lib" subfolder, so
 * their order matters. The later blocks change global language, preferences and gate state and
 * restore them in finally blocks.
 */
package com.dorviren.jointo

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import org.jetbrains.skia.Bitmap
import java.io.File
import java.util.Random
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * DJ stüdyosu öz-testi. Sentetik ses üretir; beatgrid / ton / senkron /
 * EQ / döngü / hot cue / beat-roll / set kaydı, otomatik geçiş,
 * kütüphane, çeviriler ve Pro kapısını ölçer; geçişin tamamını
 * `automix.wav` olarak yazar.
 */
object DjSelfTest {

    /** Tüm oturum boyunca DJ kapısını açar: testler Pro özelliklerini
     *  sınırlamadan ölçsün. (Önceki değer geri yüklenir.) */
    fun run(outDir: File, check: (String, () -> String) -> Unit) {
        // The current gate override is saved so that it can be put back after the whole run.
        val prev = DjGate.override
        DjGate.override = true
        // The finally block restores the saved override whether runAll returns normally or throws.
        try { return runAll(outDir, check) } finally { DjGate.override = prev }
    }

    /**
     * Runs the thirteen measurement blocks in order; the library block depends on the WAV files
     * that the BPM block writes into lib.
     */
    private fun runAll(outDir: File, check: (String, () -> String) -> Unit) {
        val dir = File(outDir, "dj").apply { mkdirs() }
        // lib is wiped and recreated, so the later library scan sees only this run's files: the
        // three drum loops written by the BPM block plus the chord/drum mix, which gives the
        // expected count of 4.
        val lib = File(dir, "lib").apply { deleteRecursively(); mkdirs() }

        // ── 1. BPM algılama: 120 / 128 / 140 BPM, ±0,5 BPM ───────────
        check("dj: BPM algılama ve beatgrid (120 / 128 / 140, ±0,5 BPM; ilk vuruş ±10 ms)") {
            // Each pair is a tempo and the time of the first beat in seconds; seeding with the
            // tempo makes every loop deterministic.
            listOf(120.0 to 0.370, 128.0 to 0.050, 140.0 to 0.810).map { (bpm, off) ->
                val m = drums(bpm, 30.0, off, seed = bpm.toLong())
                // The library block later finds the 128 BPM file by a title starting with "Döngü
                // 128", so this naming pattern must stay in step with it.
                val f = File(lib, "Test Davul - Döngü ${bpm.toInt()}.wav")
                writeWav(f, m, m)
                // DjTrack.load yields null when the file cannot be read, and error() turns that
                // into a failure naming the tempo.
                val t = DjTrack.load(f.absolutePath) ?: error("$bpm çözülemedi")
                check(abs(t.info.bpm - bpm) <= 0.5) { "$bpm BPM → ${"%.3f".format(t.info.bpm)}" }
                // İlk vuruşun hatası, en yakın gerçek vuruşa göre
                // (±yarım periyot aralığında, işaretli).
                val per = 60.0 / bpm
                // The error is folded into [0, per) twice because Kotlin's % keeps the sign of the
                // dividend. Example at 120 BPM (per 0.5 s, off 0.370): if firstBeat is 0.865, the
                // difference 0.495 stays 0.495. That is more than per/2, so the signed error
                // becomes −0.005 s, a beat 5 ms early.
                val err = (((t.info.firstBeat - off) % per) + per) % per
                val signedErr = if (err > per / 2) err - per else err
                // A detected first beat one whole period away from off still passes, because only
                // the phase within a period is checked.
                check(abs(signedErr) <= 0.010) {
                    "$bpm BPM ilk vuruş ${"%.1f".format(signedErr * 1000)} ms kaymış"
                }
                "${bpm.toInt()}→${"%.2f".format(t.info.bpm)} " +
                    "(${"%+.1f".format(signedErr * 1000)} ms)"
            }.joinToString(", ")
        }

        // ── 2. Ton algılama + Camelot uyumu ────────────────────────────
        check("dj: ton algılama (kromagram + Krumhansl, Camelot)") {
            // Each case holds the expected key name, four chords given as MIDI note numbers (69 is
            // 440 Hz in chords()), and the expected Camelot code.
            val cases = listOf(
                Triple("Am", listOf(intArrayOf(45, 57, 60, 64), intArrayOf(50, 62, 65, 69),
                    intArrayOf(40, 64, 68, 71), intArrayOf(45, 57, 60, 64)), "8A"),
                Triple("C", listOf(intArrayOf(48, 60, 64, 67), intArrayOf(41, 65, 69, 72),
                    intArrayOf(43, 67, 71, 74), intArrayOf(48, 60, 64, 67)), "8B"),
                Triple("E", listOf(intArrayOf(40, 64, 68, 71), intArrayOf(45, 57, 61, 64),
                    intArrayOf(47, 59, 63, 66), intArrayOf(40, 64, 68, 71)), "12B"),
                Triple("Dm", listOf(intArrayOf(50, 62, 65, 69), intArrayOf(43, 55, 58, 62),
                    intArrayOf(45, 57, 61, 64), intArrayOf(50, 62, 65, 69)), "7A")
            ).map { (name, prog, cam) ->
                val x = chords(prog, 2.0, 2)
                // key() analyses the mono chord signal at 44100 Hz and returns a key index
                // together with a confidence value that is shown in the summary.
                val (k, conf) = DjAnalysis.key(x, 44100)
                check(DjAnalysis.keyName(k) == name && DjAnalysis.camelot(k) == cam) {
                    "$name beklendi, ${DjAnalysis.keyName(k)} (${DjAnalysis.camelot(k)}) bulundu"
                }
                "$name=${DjAnalysis.camelot(k)} (${"%.2f".format(conf)})"
            }
            // Checks the compatibility rule on two index pairs that must match and one that must
            // not.
            check(DjAnalysis.compatible(21, 0) && DjAnalysis.compatible(0, 7) &&
                !DjAnalysis.compatible(0, 6)) { "uyum kuralı" }
            cases.joinToString(", ")
        }

        // ── 3. Senkron doğruluğu: ızgara, tempo ve faz ────────────────
        for (keylock in listOf(false, true)) {
            // The whole sync measurement runs twice, once with key lock off and once with it on,
            // so both resampling paths are covered.
            check("dj: sync sonrası faz farkı < 10 ms (ton kilidi ${if (keylock) "açık" else "kapalı"})") {
                // The two loops differ in tempo (128 vs 122) and in first-beat offset, so sync has
                // to correct both tempo and phase.
                val a = drums(128.0, 40.0, 0.12, seed = 7)
                val b = drums(122.0, 40.0, 0.31, seed = 8)
                // A yalnız sol, B yalnız sağ kanalda: başlangıçlar ayrı ölçülür
                val ta = DjTrack.of("A", a, FloatArray(a.size))
                val tb = DjTrack.of("B", FloatArray(b.size), b)
                // Limiter off and master at 1 keep the output as the plain sum of the decks, so
                // the onset levels are not reshaped.
                val e = DjEngine(2).apply {
                    limiterOn = false
                    master = 1f
                }
                e.load(0, ta)
                e.load(1, tb)
                for (k in e.decks) k.keylock = keylock
                e.play(0)
                // 88200 frames are two seconds of A alone at its own tempo.
                e.render(88200)                 // A kendi tempoyla döndü
                // B is placed at a fractional, off-beat frame so that sync has to pull its phase.
                e.seek(1, 54419.4)              // B'yi keyfi bir konuma koy
                e.play(1)
                // 14700 frames (one third of a second) of B running unsynced before sync is
                // pressed.
                e.render(14700)                 // kıpırdat
                e.sync(1)
                e.render(512)
                // After sync, deck 1 must report synced and carry deck 0's BPM to within 1e-6.
                check(e.decks[1].synced && abs(e.decks[1].bpm - e.decks[0].bpm) < 1e-6) {
                    "tempo eşlenmedi: ${e.decks[1].bpm}"
                }
                // Eight seconds of synced playback; at 128 BPM this holds about 17 beats per
                // channel.
                val (l, r) = e.render(8 * 44100) // 8 saniye
                // Faz: vuruş başlangıçlarını sinyalden çıkar ve her birini
                // diğer destenin en yakın başlangıcıyla eşleştir.
                val oa = onsets(l)
                val ob = onsets(r)
                // At least 12 onsets per channel are needed for a meaningful comparison.
                check(oa.size >= 12 && ob.size >= 12) { "başlangıç sayısı ${oa.size}/${ob.size}" }
                // The first two onsets of A are skipped. Each remaining onset is paired with the
                // nearest onset of B, and the signed offset is kept only if it is under 120 ms.
                val diffs = oa.drop(2).mapNotNull { a ->
                    ob.minByOrNull { abs(it - a) }?.let { if (abs(it - a) < 0.120) it - a else null }
                }
                check(diffs.size >= 10) { "eşleşen vuruş az: ${diffs.size}" }
                // The worst absolute offset must stay under 10 ms.
                val worst = diffs.maxOf { abs(it) }
                check(worst < 0.010) { "en büyük faz farkı ${"%.1f".format(worst * 1e3)} ms" }
                // Grid'in kendisi de doğrulansın: motor beat fazları.
                val fa = e.decks[0].beat % 1.0
                val fb = e.decks[1].beat % 1.0
                // The phase difference is wrapped into [−0.5, 0.5) beats before taking its size,
                // then turned into seconds. Example: fa 0.98 and fb 0.01 give (0.97 + 1.5) % 1 −
                // 0.5 = −0.03 beats, which at 128 BPM is 0.03 · 60 / 128 ≈ 14 ms.
                val ph = abs(((fa - fb + 1.5) % 1.0) - 0.5) * 60.0 / e.decks[0].bpm
                // The engine's own beat phases must agree within 2 ms, which is stricter than the
                // audio onset check.
                check(ph < 0.002) { "motor evre farkı ${ph * 1e3} ms" }
                "${diffs.size} vuruş, ortalama ${"%.2f".format(diffs.map { abs(it) }.average() * 1e3)} ms, en çok ${"%.2f".format(worst * 1e3)} ms; motor ${"%.2f".format(ph * 1e3)} ms"
            }
        }

        // ── 4. Ton kilidi: perde korunur ───────────────────────────────
        check("dj: ton kilidi (440 Hz, %10 hızlı: kilitli 440, kilitsiz 484 Hz)") {
            // Six seconds of a 440 Hz sine at amplitude 0.4, used on both channels.
            val s = FloatArray(6 * 44100) {
                (0.4 * sin(2.0 * PI * 440.0 * it / 44100)).toFloat()
            }
            // Runs with key lock on first and then off, reusing the same source buffer.
            listOf(true, false).map { lock ->
                val e = DjEngine(1).apply {
                    limiterOn = false
                    master = 1f
                    // A fixed Info is supplied, so the engine does not depend on detecting a tempo
                    // or key in a pure tone.
                    load(0, DjTrack.of("sin", s, s, DjAnalysis.Info(120.0, 0.0, 21)))
                    render(64)
                    decks[0].keylock = lock
                    // A pitch of 0.1 plays 10% fast: unlocked, the tone rises to 440 · 1.1 = 484
                    // Hz, while locked it must stay at 440 Hz.
                    decks[0].pitch = 0.1
                    decks[0].side = DjSide.THRU
                    play(0)
                }
                val l = e.render(3 * 44100).first
                // The frequency is measured from half a second to three seconds, which skips the
                // start of playback.
                val f = freq(l, 44100 / 2, 3 * 44100)
                val want = if (lock) 440.0 else 484.0
                // The tolerance is 1% of the expected frequency, for example 4.4 Hz in the locked
                // case.
                check(abs(f / want - 1) < 0.01) { "${if (lock) "kilitli" else "kilitsiz"}: $f Hz (beklenen $want)" }
                // The same expected position is used in both modes, so the playhead must advance
                // at the pitched speed whether or not key lock is on; 2048 frames of slack are
                // allowed.
                check(abs(e.decks[0].pos - 145459.6) < 2048) { "konum ${e.decks[0].pos}" }
                "${if (lock) "kilitli" else "kilitsiz"} ${"%.1f".format(f)} Hz"
            }.joinToString(", ")
        }

        // ── 5. EQ + süzgeç + crossfader frekans yanıtı ────────────────
        check("dj: EQ, süzgeç ve crossfader seviye ölçümü") {
            // Builds two seconds of a 0.25-amplitude sine on deck 0 with the SMOOTH curve at
            // centre, key lock off and limiter off. It applies setup after these defaults, so
            // setup can override them, then renders. The RMS of the left channel from 0.5 s to 1.5
            // s is returned relative to the input RMS, 0.25/√2 ≈ 0.177, so an unchanged signal
            // reads 0 dB.
            fun level(freq: Double, setup: DjEngine.() -> Unit): Double {
                val s = FloatArray((2 * 44100)) { (0.25 * sin(2.0 * PI * freq * it / 44100)).toFloat() }
                val e = DjEngine(2).apply {
                    limiterOn = false
                    master = 1f
                    curve = DjCurve.SMOOTH
                    crossfader = 0.5f
                    // A fixed Info (key −1) skips analysis of the test tone.
                    load(0, DjTrack.of("s", s, s, DjAnalysis.Info(120.0, 0.0, -1)))
                    decks[0].keylock = false
                    setup()
                    play(0)
                }
                val l = e.render(2 * 44100).first
                // Giriş sinüsünün RMS'ine göre dB
                return DjMeter.rmsDb(l, 22050, 66150) -
                    20 * log10(0.25 / sqrt(2.0))
            }
            val r = mutableMapOf<String, Double>()
            // Flat references at 100 Hz, 1 kHz and 8 kHz, with no EQ, filter or fader change.
            listOf(100.0, 1000.0, 8000.0).forEach { r["düz ${it.toInt()}"] = level(it) {} }
            r["bas kesme 100"] = level(100.0) { decks[0].eqLow = 0f }
            r["orta kesme 1k"] = level(1000.0) { decks[0].eqMid = 0f }
            r["tiz kesme 8k"] = level(8000.0) { decks[0].eqHigh = 0f }
            r["orta +6 1k"] = level(1000.0) { decks[0].eqMid = 1f }
            r["bas kesme 1k"] = level(1000.0) { decks[0].eqLow = 0f }
            // A negative filter value is measured at 8 kHz as a low-pass, and a positive value at
            // 100 Hz as a high-pass.
            r["LP süzgeç 8k"] = level(8000.0) { decks[0].filter = -0.8f }
            r["HP süzgeç 100"] = level(100.0) { decks[0].filter = 0.8f }
            // A channel fader of 0.5 is expected to read −12.04 dB, that is 20·log10(0.25), so the
            // measured gain equals the square of the fader value.
            r["fader 0,5"] = level(1000.0) { decks[0].fader = 0.5f }
            // Düz tepki ±0,5 dB içinde kalmalı
            listOf("düz 100", "düz 1000", "düz 8000").forEach {
                // The keys read here were all filled above, so the !! cannot fail.
                check(abs(r[it]!!) < 0.5) { "$it: ${r[it]} dB" }
            }
            listOf("bas kesme 100", "orta kesme 1k", "tiz kesme 8k",
                "LP süzgeç 8k", "HP süzgeç 100").forEach {
                // Each kill or filter setting must attenuate its target band by more than 25 dB.
                check(r[it]!! < -25.0) { "$it: ${r[it]} dB" }
            }
            // eqMid at 1 must boost 1 kHz by 6 dB, within ±0.7 dB.
            check(abs(r["orta +6 1k"]!! - 6.0) < 0.7) { "orta +6: ${r["orta +6 1k"]}" }
            // Bas kesme orta bandı bozmasın (süzgeç yan etkisi testi)
            check(abs(r["bas kesme 1k"]!!) < 1.0) { "bas kesme orta bandı bozdu: ${r["bas kesme 1k"]}" }
            // Kanal faderi 0,5: −12,04 dB
            check(abs(r["fader 0,5"]!! + 12.04) < 0.3) { "fader: ${r["fader 0,5"]}" }
            // Keys are built from the curve name and the Float's toString, so 1f and 0f become
            // "1.0" and "0.0"; the lookups below must spell them the same way.
            val xf = mutableMapOf<String, Double>()
            // Deck 0 is measured at several crossfader positions for each curve; POWER at 1 puts
            // the crossfader at deck 0's far end.
            listOf(DjCurve.POWER to 0.5f, DjCurve.SMOOTH to 0.5f, DjCurve.LINEAR to 0.5f,
                DjCurve.CUT to 0.94f, DjCurve.POWER to 1f, DjCurve.SMOOTH to 0f).forEach { (c, x) ->
                xf["${c.name} $x"] = level(1000.0) { curve = c; crossfader = x }
            }
            // Expected centre gains are −3.01 dB for POWER (gain √0.5), 0 dB for SMOOTH and −6.02
            // dB for LINEAR (gain 0.5).
            check(abs(xf["POWER 0.5"]!! + 3.01) < 0.2) { "sabit güç orta: ${xf["POWER 0.5"]}" }
            check(abs(xf["SMOOTH 0.5"]!!) < 0.2) { "yumuşak orta: ${xf["SMOOTH 0.5"]}" }
            check(abs(xf["LINEAR 0.5"]!! + 6.02) < 0.2) { "doğrusal orta: ${xf["LINEAR 0.5"]}" }
            // CUT must still pass deck 0 at full level at 0.94, close to the far end.
            check(abs(xf["CUT 0.94"]!!) < 0.2) { "kesme kenarda: ${xf["CUT 0.94"]}" }
            // Crossfader tam karşı uçta o deste hiç duyulmuyor
            check(xf["POWER 1.0"]!! < -80.0) { "karşı uçta A duyuluyor: ${xf["POWER 1.0"]}" }
            // SMOOTH at 0 is deck 0's own end, so the level must be unchanged.
            check(abs(xf["SMOOTH 0.0"]!!) < 0.2) { "kendi ucunda: ${xf["SMOOTH 0.0"]}" }
            (r + xf).entries.joinToString(", ") { "${it.key} ${"%.1f".format(it.value)}" }
        }

        // ── 6. Döngü kusursuzluğu + hot cue + cue + beat-roll ─────────
        check("dj: döngü (4 vuruş), hot cue, cue, beat-roll") {
            // A 124 BPM loop gives a beat period of 44100 · 60 / 124 ≈ 21338.7 frames, so a 4-beat
            // loop is about 85355 frames.
            val m = drums(124.0, 30.0, 0.0, seed = 3)
            val t = DjTrack.of("loop", m, m)
            val e = DjEngine(1).apply {
                limiterOn = false
                load(0, t)
                decks[0].keylock = false
                play(0)
            }
            // Three seconds of playback before the loop is set.
            e.render(3 * 44100)
            e.loop(0, 4.0)
            e.render(512)
            val k = e.decks[0]
            // The loop must be on, and its length must equal four period lengths within one frame.
            check(k.loopOn && abs(k.loopEnd - k.loopStart - 4 * t.periodFrames) < 1.0) { "döngü uzunluğu" }
            // 200 blok boyunca konum döngü sınırları içinde kalmalı.
            var maxPos = 0.0
            var minPos = Double.MAX_VALUE
            // 200 blocks of 1024 frames (about 4.6 s) wrap the roughly 85k-frame loop more than
            // twice, and the position must never leave its bounds by more than one frame.
            repeat(200) {
                e.render(1024)
                maxPos = maxOf(maxPos, k.pos)
                minPos = minOf(minPos, k.pos)
            }
            check(minPos >= k.loopStart - 1 && maxPos <= k.loopEnd + 1) {
                "döngü dışına çıktı: $minPos..$maxPos"
            }

            // loopStart is read before loopOff, so the later check compares against the loop that
            // was active.
            val ls = k.loopStart
            e.loopOff(0)
            e.render(44100)
            // After one second with the loop off, the playhead must be past the old loop start and
            // the loop flag cleared.
            check(!k.loopOn && k.pos > ls) { "döngü kapanmadı" }

            // The first hotCue call on an empty slot stores a point; it must fall on a whole beat
            // of the track's grid.
            e.hotCue(0, 2) // set: vuruşa oturtulmuş olmalı
            e.render(64)
            val hc = k.hotCues[2]
            // beatAt of the stored cue must be within 1e-6 of an integer, and the slot must no
            // longer be NaN.
            check(!hc.isNaN() && abs(t.beatAt(hc) - t.beatAt(hc).roundToLong()) < 1e-6) { "hot cue vuruşa oturmadı" }
            e.render(88200)
            // The second call on the same slot jumps back to the stored point.
            e.hotCue(0, 2) // çağır: o yere
            e.render(64)
            // After 64 frames at normal speed, the playhead should be 64 frames past the hot cue,
            // within 2 frames.
            check(abs(k.pos - (hc + 64)) < 2.0) { "hot cue'ya sıçramadı: ${k.pos} / $hc" }

            // Pressing cue while playing must return to the cue point and stop playback.
            e.cue(0) // çalarken cue → noktaya dön, dur
            e.render(64)
            check(!k.playing && abs(k.pos - k.cue) < 1.0) { "cue: çalarken cue'ya dönüp durmalı" }

            // Beat-roll: açıkken ses çeyrek vuruşluk periyotta kendini
            // tekrar etmeli.
            e.play(0)
            e.render(44100)
            // k2 is the deck's own fxAmount array, so writing to it changes the live effect
            // amount.
            val k2 = k.fxAmount
            k2[DjFx.ROLL.ordinal] = 0.3f
            k.fxOn[DjFx.ROLL.ordinal] = true
            val l = e.render(2 * 44100).first
            // Roll is switched off right after the two-second capture, so later blocks are not
            // affected.
            k.fxOn[DjFx.ROLL.ordinal] = false
            // Bir periyot uzaklıktaki örnekleri karşılaştır; periyot
            // tahmini için üç komşu uzunluk denenir, en iyisi alınır.
            val drift = (0 until 3).map { n ->
                val seg = (60.0 / k.bpm * 0.25 * 44100).toInt() - 1 + n
                var d = 0.0
                var em = 0.0
                // Samples from two to six periods into the capture are compared with the sample
                // one period later. Samples within 70 frames of a period boundary are skipped, so
                // splice edges do not count.
                for (i in seg * 2 until seg * 6) {
                    if (i % seg in 70..seg - 70) {
                        d += abs(l[i] - l[i + seg])
                        em += abs(l[i])
                    }
                }
                // The drift is the summed difference over the summed level; silence yields 1.0,
                // which fails the check.
                if (em > 0) d / em else 1.0
            }.min()
            // The best of the three candidates must show less than 2% relative difference.
            check(drift < 0.02) { "beat-roll tekrar etmiyor: $drift" }

            "döngü ${"%.0f".format(minPos)}..${"%.0f".format(maxPos)}, hot cue + cue doğru, roll sapması ${"%.4f".format(drift)}"
        }

        // ── 7. Otomatik geçiş: BPM eşle, 16 vuruş crossfade, bas takası
        check("dj: otomatik geçiş (BPM eşle, 16 vuruş crossfade, bas takası): tepe, LUFS, kesintisizlik") {
            // Two tone-plus-drum songs at 126 and 128 BPM on different roots, so the mix needs a
            // tempo match.
            val a = song(126.0, 40.0, root = 45, seed = 11)
            val b = song(128.0, 40.0, root = 50, seed = 12)
            // The limiter is left at its default here, which the peak check below relies on.
            val e = DjEngine(2)
            val ta = DjTrack.of("Parça A", a, a)
            e.load(0, ta)
            e.load(1, DjTrack.of("Parça B", b, b))
            e.crossfader = 0f
            e.play(0)
            // (2 · 44100 · 3) frames are six seconds of deck A alone, with the crossfader fully on
            // A.
            val (pl, pr) = e.render((2 * 44100 * 3).toInt()) // 6 sn çal
            // okFlag stays null until autoMix reports whether the transition was accepted.
            var okFlag: Boolean? = null
            e.autoMix(0, 1, 16) { okFlag = it }
            val chunks = mutableListOf<Pair<FloatArray, FloatArray>>()
            // Geçiş bitene dek 0,1 sn'lik bloklar; en çok 200 blok
            var guard = 0
            // One short block is rendered before checking okFlag, then the transition is driven to
            // completion.
            chunks += e.render(512)
            check(okFlag == true) { "geçiş başlamadı" }
            // Blocks of 4410 frames are 0.1 s each. The post-increment guard allows at most 200
            // blocks (20 s), well above 16 beats at 126 BPM (about 7.6 s).
            while (e.transition != null && guard++ < 200) {
                chunks += e.render(4410)
            }
            check(e.transition == null) { "geçiş bitmedi" }
            // Three seconds of tail after the transition, so the final state is heard in the file.
            chunks += e.render(3 * 44100)
            // The pre-roll and every rendered chunk are joined in order into one continuous
            // recording per channel.
            val l = concat(listOf(pl) + chunks.map { it.first })
            val r = concat(listOf(pr) + chunks.map { it.second })
            writeWav(File(dir, "automix.wav"), l, r)
            // After the mix, A must be stopped, B playing and the crossfader fully on B.
            check(!e.decks[0].playing && e.decks[1].playing && e.crossfader == 1f) {
                "son durum: A ${e.decks[0].playing}, B ${e.decks[1].playing}, xf ${e.crossfader}"
            }
            // B, A'nın temposuna eşlenmiş olmalı
            check(abs(ta.info.bpm - 126) < 0.5 && abs(e.decks[1].bpm - ta.info.bpm) < 1e-3) {
                "B tempoya eşlenmedi: ${e.decks[1].bpm} / ${ta.info.bpm}"
            }
            // Both decks' low EQ must be back at 0.5 once the bass swap ends.
            check(e.decks[0].eqLow == 0.5f && e.decks[1].eqLow == 0.5f) { "EQ geri dönmedi" }

            val peak = DjMeter.peakDb(l, r)
            // The peak must stay at or below −0.95 dBFS, in line with the limiter's −1 dB ceiling.
            check(peak <= -0.95) { "tepe ${"%.2f".format(peak)} dBFS (sınırlayıcı −1)" }
            val lufs = DjMeter.lufs(l, r)
            check(lufs in -20.0..-6.0) { "LUFS $lufs" }
            // Kesintisizlik: kısa pencere RMS'leri sıçramasın
            val win = 4410
            // RMS per 0.1 s window; the last, possibly partial window is dropped.
            val rms = (0 until l.size / win - 1).map {
                DjMeter.rmsDb(l, it * win, (it + 1) * win)
            }
            val med = rms.sorted()[rms.size / 2]
            val low = rms.minOrNull()!!
            // No window may fall more than 12 dB below the median, which would point to a gap in
            // the output.
            check(low > med - 12) { "ses düştü: en düşük ${"%.1f".format(low)} dB, ortanca ${"%.1f".format(med)} dB" }
            // Bas takası: geçişte toplam bas üst üste binmemeli
            val lp = DjBiquad().lp(120.0, 0.707)
            val lpb = DjBiquad().lp(120.0, 0.707)
            val bass = FloatArray(l.size) { lpb.l(lp.l(l[it])) }
            // The bass reference is taken from 2 to 6 s, while only deck A plays.
            val before = DjMeter.rmsDb(bass, 2 * 44100, 6 * 44100)
            // Half-second windows (five 0.1 s windows) slide from the sixth second to three
            // seconds before the end, covering the transition.
            val during = (60 until rms.size - 30).maxOf { i ->
                DjMeter.rmsDb(bass, i * win, (i + 5) * win)
            }
            // The loudest bass window during the mix may exceed the reference by at most 3 dB.
            check(during < before + 3.0) { "bas üst üste: önce ${"%.1f".format(before)}, geçişte en çok ${"%.1f".format(during)} dB" }
            "tepe ${"%.2f".format(peak)} dBFS, ${"%.1f".format(lufs)} LUFS, en düşük pencere ${"%.1f".format(low - med)} dB, bas önce ${"%.1f".format(before)} / geçişte ${"%.1f".format(during)} dB, ${"%.1f".format(l.size / 44100.0)} sn → automix.wav"
        }

        // ── 8. Set kaydı ───────────────────────────────────────────────
        check("dj: set kaydı (WAV, çıktıyla örnek örnek aynı)") {
            val m = drums(126.0, 10.0, 0.0, seed = 5)
            // Default engine settings (limiter included) are used, because the check compares the
            // file with whatever render returns.
            val e = DjEngine(1).apply { load(0, DjTrack.of("r", m, m)) }
            e.play(0)
            // Half a second is played before recording starts, so the file begins mid-stream.
            e.render((0.5 * 44100).toInt())
            val f = File(dir, "set.wav")
            var started = false
            e.startRecording(f) { started = it }
            // These three rendered seconds are exactly what must end up in the recorded file.
            val (l, r) = e.render(3 * 44100)
            // stopRecording yields the written file, or null when nothing was recorded.
            val out = e.stopRecording() ?: error("kayıt dosyası yok")
            check(started && out.isFile) { "kayıt başlamadı" }
            val pcm = Audio.decode(out.absolutePath) ?: error("WAV okunamadı")
            // The file must be 44.1 kHz stereo, with interleaved data exactly twice the rendered
            // frame count.
            check(pcm.rate == 44100 && pcm.ch == 2 && pcm.data.size == l.size * 2) {
                "biçim: ${pcm.rate} Hz ${pcm.ch} kanal ${pcm.data.size / 2} kare (beklenen ${l.size})"
            }
            var worst = 0f
            for (i in l.indices) {
                // Even indices are left and odd indices are right; samples are scaled back by
                // 32767 for comparison.
                worst = maxOf(worst, abs(pcm.data[i * 2] / 32767f - l[i]))
                worst = maxOf(worst, abs(pcm.data[i * 2 + 1] / 32767f - r[i]))
            }
            check(worst < 6.103702e-5f) { "örnek farkı $worst" } // ≈ 2/32767: yalnızca s16 yuvarlaması
            "${"%.2f".format(pcm.seconds)} sn, ${out.length() / 1024} KB, en büyük örnek farkı ${"%.6f".format(worst)}"
        }

        // ── 9. Kütüphane: tarama, önbellek, arama, sıralama, uyum ─────
        check("dj: kütüphane (tarama, BPM/ton önbelleği JSON, arama, sıralama, uyumlu parça)") {
            // The same C major progression as the key test, so the mixed file should analyse as
            // 8B.
            val c = chords(listOf(intArrayOf(48, 60, 64, 67), intArrayOf(41, 65, 69, 72),
                intArrayOf(43, 67, 71, 74), intArrayOf(48, 60, 64, 67)), 2.0, 2)
            val d = drums(128.0, 16.0, 0.0, seed = 9)
            // Akor + davul karışımı: hem tonu (8B) hem BPM'i olan bir parça.
            val mix = FloatArray(c.size) { c[it] * 0.6f + d[it % d.size] * 0.6f }
            writeWav(File(lib, "Işık Ünlü - Gece Çiçeği.wav"), mix, mix)
            // The cache file is deleted so the first library starts without stored analysis.
            val cache = File(dir, "library.json").apply { delete() }
            val lib1 = DjLibrary(cache)
            // scan returns the number of files found; 4 means the three loops from the BPM block
            // plus this mix.
            val n = lib1.scan(lib)
            check(n == 4) { "tarama $n" }
            lib1.analyzeMissing()
            check(lib1.entries.all { it.info != null && it.seconds > 0 }) { "çözülmemiş var" }
            // Önbellekten yeniden yükle: tüm girdiler çözümlü gelmeli.
            val lib2 = DjLibrary(cache)
            check(lib2.entries.size == 4 && lib2.entries.all { it.info != null }) { "önbellek okunamadı" }
            val before = lib2.entries.first { it.title.startsWith("Döngü 128") }
            // Taramayı tekrarla: varolan girdiler aynı nesne kalmalı.
            lib2.scan(lib)
            val same = lib2.entries.first { it.title.startsWith("Döngü 128") } === before
            check(same) { "yeniden tarama önbelleği kullanmadı" }
            // Arama: BPM, ton, sanatçı, başlık, TÜRKÇE harf katlama
            check(lib2.search("128").map { it.title }.any { it.startsWith("Döngü 128") }) { "BPM araması" }
            // "isik gece" and "IŞIK" must both find the single Işık Ünlü entry, so the search has
            // to fold Turkish letters and case.
            check(lib2.search("isik gece").size == 1 && lib2.search("IŞIK").size == 1) { "Türkçe harf katlama" }
            check(lib2.search("8B").any { it.artist == "Işık Ünlü" }) {
                "Camelot araması: ${lib2.entries.map { "${it.title} ${DjAnalysis.camelot(it.key)}" }}"
            }
            // Sıralama
            check(lib2.search("", DjLibrary.Sort.BPM).map { it.bpm }.zipWithNext().all { it.first <= it.second }) { "BPM sıralaması" }
            // Sorted descending, the first entry must be the 140 BPM loop.
            check(lib2.search("", DjLibrary.Sort.BPM, true).first().bpm >= 139.5) { "azalan sıralama" }
            check(lib2.search("", DjLibrary.Sort.ARTIST).first().artist == "Işık Ünlü") { "sanatçı sıralaması" }
            // Uyumlu parça önerisi
            val ref = lib2.entries.first { it.title.startsWith("Döngü 128") }
            // 124 counts as close to 128, 140 does not, and 64.5 counts as close, so half-tempo
            // matches are accepted.
            check(DjLibrary.tempoClose(128.0, 124.0) && !DjLibrary.tempoClose(128.0, 140.0) &&
                DjLibrary.tempoClose(128.0, 64.5)) { "tempo yakınlığı" }
            check(lib2.cached(lib2.entries.first().path) != null) { "cached()" }
            "${lib2.entries.size} parça; ${lib2.search("", DjLibrary.Sort.KEY).joinToString(", ") {
                "${it.title} ${"%.1f".format(it.bpm)} ${DjAnalysis.camelot(it.key)}"
            }}; ${ref.title} için ${lib2.compatible(ref).size} uyumlu"
        }

        // ── 10. Gerçek zaman bütçesi: 4 deste + etkiler ───────────────
        check("dj: gerçek zaman yükü (4 deste, ton kilidi, tüm efektler; 512 örneklik blok)") {
            // Four decks at 120, 123, 126 and 129 BPM, each with key lock, +6% pitch, EQ, filter
            // and every effect on, as a worst-case load.
            val e = DjEngine(4).apply {
                repeat(4) { i ->
                    val m = drums(120.0 + 3 * i, 20.0, 0.0, seed = 20L + i)
                    load(i, DjTrack.of("d$i", m, m))
                    decks[i].keylock = true
                    decks[i].pitch = 0.06
                    decks[i].side = DjSide.THRU
                    decks[i].eqLow = 0.3f
                    decks[i].filter = -0.3f
                    decks[i].fxOn.fill(true)
                    play(i)
                }
            }
            // One second of warm-up before timing starts.
            e.render(44100)
            val bl = FloatArray(512)
            val br = FloatArray(512)
            // 10 · 44100 / 512 truncates to 861 blocks of 512 frames.
            val blocks = (10.0 * 44100 / 512).toInt()
            var worst = 0.0
            val t0 = System.nanoTime()
            repeat(blocks) {
                e.process(bl, br, 512)
                // The engine's per-block load figure is tracked so the worst block can be
                // reported.
                worst = maxOf(worst, e.load)
            }
            // Elapsed wall-clock seconds divided by the nominal ten seconds of audio gives the
            // fraction of real time used.
            val rt = (System.nanoTime() - t0) / 1e9 / 10.0
            // The average must stay under half of real time.
            check(rt < 0.50) { "gerçek zamanın %${"%.0f".format(rt * 100)}'i" }
            "ortalama yük %${"%.1f".format(rt * 100)}, en kötü blok %${"%.0f".format(worst * 100)} (blok 11,6 ms; ara bellek ${DjAudio.BLOCKS.joinToString("/")} örnek)"
        }

        // ── 11. Çeviri anahtarları ve tabloyu kullanan kod eşleşmesi ──
        check("dj: metinler beş dilde eksiksiz") {
            // Ekranda dj("…") / djf("…") ile kullanılan her anahtar ve
            // enum etiketleri tabloda bulunmalı.
            val src = File("src/main/kotlin/com/dorviren/jointo/DjScreen.kt")
                .takeIf(File::isFile)?.readText()
            val used = HashSet<String>()
            // Captures the first string literal of every dj(" or djf(" call in the screen source;
            // if the file is not found from the working directory, only the enum labels are
            // checked.
            src?.let { Regex("""djf?\("([^"]+)"""").findAll(it).forEach { m -> used.add(m.groupValues[1]) } }
            // Every enum label shown on screen must also be a key of the table.
            used.addAll(DjFx.entries.map { it.label } + DjCurve.entries.map { it.label } +
                DjLibrary.Sort.entries.map { it.label } + DjFeature.entries.map { it.label })
            val missing = used.filter { it !in DjStrings.table }
            check(missing.isEmpty()) { "tabloda yok: $missing" }
            // Every table value must hold exactly four non-blank strings; the key itself is the
            // text passed to dj().
            val bad = DjStrings.table.filterValues { it.size != 4 || it.any(String::isBlank) }.keys
            check(bad.isEmpty()) { "eksik çeviri: $bad" }
            // %s / %d / %.0f belirteçleri çevirilerde de aynı sırayla
            // olmalı.
            val fmt = Regex("""%[-+]?[0-9.]*[dsf%]""")
            // For each key, every translation's ordered list of specifiers must equal the key's
            // list, so formatting arguments line up in every language.
            val wrong = DjStrings.table.filter { (k, v) ->
                v.any { fmt.findAll(it).map { m -> m.value }.toList() !=
                    fmt.findAll(k).map { m -> m.value }.toList() }
            }.keys
            check(wrong.isEmpty()) { "biçim belirteci farklı: $wrong" }
            // Doğrudan dil geçişi: dj() yeni dili izleyip dönüyor mu
            val lang0 = I18n.lang
            try {
                I18n.set(Lang.DE)
                // Switching to German must change what dj() returns right away.
                check(dj("Otomatik geçiş") == "Automatischer Übergang") { "dj() almanca" }
            } finally {
                // The finally block restores the previous language even if the German check
                // throws.
                I18n.set(lang0)
            }
            "${DjStrings.table.size} metin, ekranda ${used.size}${if (src == null) " (kaynak bulunamadı, yalnız tablo)" else ""}"
        }

        // ── 12. Pro kapısı: ücretsizde kilitler, Pro açar ─────────────
        check("dj: Pro kapısı (ücretsiz: 2 deste, set kaydı ve otomatik geçiş kilitli; Pro: hepsi açık)") {
            val m = drums(124.0, 12.0, 0.0, seed = 41)
            val t = DjTrack.of("g", m, m)
            val f = File(dir, "gate.wav")
            // Motor katmanı: deste 3/4, kayıt ve otomatik geçiş
            val got = listOf(false, true).map { pro ->
                DjGate.override = pro
                val e = DjEngine(4)
                // Slots 0–3 receive the load results for decks A–D, slot 4 the recording result
                // and slot 5 the auto-mix result.
                val r = BooleanArray(6)
                e.load(0, t) { r[0] = it }
                e.load(1, t) { r[1] = it }
                e.load(2, t) { r[2] = it }
                e.load(3, t) { r[3] = it }
                e.play(0)
                e.render((1.0 * 44100).toInt())
                e.startRecording(f) { r[4] = it }
                e.autoMix(0, 1, 8) { r[5] = it }
                e.render(512)
                // stopRecording must give a file only when recording was allowed.
                val rec = e.stopRecording()
                check(r[0] && r[1]) { "A/B yüklenmeli (pro=$pro)" }
                // Decks C and D may load only in Pro, and a refused load must leave the deck
                // empty.
                check(r[2] == pro && r[3] == pro && (e.decks[2].track != null) == pro) {
                    "C/D yükleme (pro=$pro): ${r[2]} ${r[3]}"
                }
                check(r[4] == pro && (rec != null) == pro) { "set kaydı (pro=$pro): ${r[4]}" }
                // In Pro the transition must have started; in free mode the callback must report a
                // refusal.
                check(r[5] == pro && (e.transition != null || !pro)) {
                    "otomatik geçiş (pro=$pro): ${r[5]}"
                }
                // deckAllowed(1) must hold in both modes, while deckAllowed(3) must follow the Pro
                // flag.
                check(DjGate.deckAllowed(1) && DjGate.deckAllowed(3) == pro) { "deckAllowed" }
                // Ekran: dört deste istense de ücretsizde iki deste görünür
                DjScreenState(e, DjLibrary(File(dir, "gate-lib.json"))).apply {
                    fourDecks = true
                    check(visible == if (pro) 4 else 2) { "görünen deste $visible (pro=$pro)" }
                }
                "${if (pro) "Pro: 4 deste, kayıt, geçiş açık" else "ücretsiz: C/D, kayıt, geçiş reddedildi"}"
            }
            // Ücretsiz görünümün ekran görüntüsü (Türkçe, dört deste tercihiyle).
            DjGate.override = false
            val lang0 = I18n.lang
            try {
                I18n.set(Lang.TR)
                // The stored four-deck preference is turned on, so the screenshot shows the free
                // limit overriding it.
                Prefs.of("jointo").put("dj.four", true)
                val e = DjEngine(4).apply { load(0, t); load(1, t) }
                e.render(64)
                val sc = ImageComposeScene(1600, 960, density = Density(1f), content = {
                    JointoTheme { DjScreen(e, DjLibrary(File(dir, "gate-lib.json")), {}, false) }
                })
                try {
                    var img = sc.render(0)
                    // Renders at 40 ms steps (times are in nanoseconds), up to 160 ms, so
                    // time-driven UI has advanced before capture.
                    for (i in 1 until 5) img = sc.render(i * 40_000_000L)
                    // If encoding returns null, no file is written.
                    img.encodeToData()?.bytes?.let { File(dir, "dj_tr_free.png").writeBytes(it) }
                } finally {
                    sc.close()
                }
            } finally {
                // The override goes back to true rather than to its earlier value, because run
                // keeps the gate open for the rest of the session.
                DjGate.override = true
                I18n.set(lang0)
                Prefs.of("jointo").put("dj.four", false)
            }
            got.joinToString("; ") + "; dj_tr_free.png"
        }

        // ── 13. Ekran görüntüsü: tr/en, 2 ve 4 deste ──────────────────
        check("dj: ekran görüntüsü (iki ve dört deste, tr / en)") {
            val e = DjEngine(4)
            // A/B parçaları başlık ve sanatçı adıyla yüklenir.
            val a = song(126.0, 60.0, 45, seed = 31)
            val b = song(128.0, 60.0, 50, seed = 32)
            // The named tracks take their pcm and info from tracks built by DjTrack.of, so they
            // carry analysis along with a title and artist.
            val ta = DjTrack("", "Gece Yolu", "Jointo Demo", DjTrack.of("x", a, a).pcm, DjTrack.of("x", a, a).info)
            val tb = DjTrack("", "Sabah Işığı", "Northwind Beats", DjTrack.of("y", b, b).pcm, DjTrack.of("y", b, b).info)
            e.load(0, ta)
            e.load(1, tb)
            e.load(2, DjTrack.of("Bas Döngüsü", a, a))
            // The same seed gives identical left and right drum arrays.
            e.load(3, DjTrack.of("Davul 140", drums(140.0, 20.0, 0.0, 4), drums(140.0, 20.0, 0.0, 4)))
            e.play(0)
            // Nine seconds of A playing, so hot cues and the loop are placed mid-track.
            e.render((9 * 44100))
            e.hotCue(0, 0)
            e.hotCue(0, 3)
            e.loop(0, 8.0)
            // B is moved to four seconds, synced and started, so the screenshot shows two running
            // decks.
            e.seek(1, 4.0 * 44100); e.sync(1); e.play(1)
            e.render(44100)
            e.decks[0].eqLow = 0.35f
            e.decks[1].filter = -0.4f
            e.decks[1].fxOn[DjFx.ECHO.ordinal] = true
            e.crossfader = 0.4f
            // Half a second more lets the echo build a tail before capture.
            e.render(22050) // efekt kuyruğunu ısıt
            // Reads the cache written by the library block, so the library list is filled.
            val L = DjLibrary(File(dir, "library.json"))
            val lang0 = I18n.lang
            val out = mutableListOf<String>()
            try {
                // Son çiftte 4 deste tercihi açık.
                for ((lang, four) in listOf(Lang.TR to false, Lang.EN to false, Lang.TR to true)) {
                    I18n.set(lang)
                    Prefs.of("jointo").put("dj.four", four)
                    val sc = ImageComposeScene(1600, 960, density = Density(1f), content = {
                        JointoTheme { DjScreen(e, L, {}, false) }
                    })
                    try {
                        var img = sc.render(0)
                        for (i in 1 until 7) img = sc.render(i * 40_000_000L)
                        // The image is copied into a Bitmap so single pixels can be read.
                        val pixels = Bitmap.makeFromImage(img)
                        // Boş ekran değil: 8 pikselde bir örneklenen
                        // noktalardan yeterince parlak olanı bulunmalı.
                        var bright = 0
                        var y = 0
                        // Samples every 8th pixel on both axes (200 × 120 points); a point counts
                        // as bright when R + G + B, taken from the ARGB int, exceeds 300.
                        while (y < 960) {
                            var x = 0
                            while (x < 1600) {
                                val c = pixels.getColor(x, y)
                                if (((c shr 16) and 0xff) + ((c shr 8) and 0xff) + (c and 0xff) > 300) bright++
                                x += 8
                            }
                            y += 8
                        }
                        // More than 300 bright sample points are required, otherwise the render is
                        // treated as empty.
                        check(bright > 300) { "ekran boş görünüyor ($bright)" }
                        // Files are named dj_<language code>.png, with _4 added for the four-deck
                        // pass.
                        val name = "dj_${lang.code}${if (four) "_4" else ""}.png"
                        img.encodeToData()?.bytes?.let { File(dir, name).writeBytes(it) }
                        out += name
                    } finally {
                        sc.close()
                    }
                }
            } finally {
                I18n.set(lang0)
                // The four-deck preference is switched back off after the screenshots.
                Prefs.of("jointo").put("dj.four", false)
            }
            out.joinToString(", ")
        }
    }

    /** Sentetik davul döngüsü: her vuruşta kick, 2. ve 4. vuruşta
     *  trampet, vuruş aralarında hi-hat. */
    fun drums(bpm: Double, sec: Double, offset: Double, seed: Long): FloatArray {
        // The buffer length is the duration in seconds times 44100 Hz; hits that would run past
        // the end are cut off.
        val n = (sec * 44100).toInt()
        val x = FloatArray(n)
        // A seeded java.util.Random makes the snare and hi-hat noise the same for every call with
        // the same seed.
        val rnd = Random(seed)
        val beat = 60.0 / bpm
        var k = 0
        // One iteration per beat, starting at offset, until a beat would begin at or after the
        // end.
        while (true) {
            val t0 = offset + k * beat
            if (t0 >= sec) break
            val s0 = (t0 * 44100).toInt()
            // Tekme: düşen sinüs
            var ph = 0.0
            // The kick lasts 6615 samples (0.15 s) and sweeps from 150 Hz down toward 45 Hz with a
            // 30 ms time constant. Accumulating the phase keeps the sweep continuous, and the
            // amplitude decays with a 60 ms time constant.
            for (i in 0 until 6615) {
                val j = s0 + i
                if (j >= n) break
                val t = i / 44100.0
                val f = 45 + 105 * exp(-t / 0.030)
                ph += 2 * PI * f / 44100
                x[j] += (0.85 * sin(ph) * exp(-t / 0.060)).toFloat()
            }
            // Trampet: gürültü + 190 Hz ton
            if (k % 4 == 1 || k % 4 == 3) for (i in 0 until 5292) {
                val j = s0 + i
                if (j >= n) break
                val t = i / 44100.0
                x[j] += ((rnd.nextDouble() * 2 - 1) * 0.25 * exp(-t / 0.040) +
                    0.15 * sin(2 * PI * 190 * t) * exp(-t / 0.030)).toFloat()
            }
            // Hi-hat: yarım vuruşta kısa gürültü
            val h0 = ((t0 + beat / 2) * 44100).toInt()
            var prev = 0.0
            for (i in 0 until 2205) {
                val j = h0 + i
                if (j >= n) break
                val w = rnd.nextDouble() * 2 - 1
                // Taking the difference of successive noise values tilts the noise toward high
                // frequencies before the 12 ms decay is applied.
                x[j] += ((w - prev) * 0.08 * exp(-i / 44100.0 / 0.012)).toFloat()
                prev = w
            }
            k++
        }
        return x
    }

    /** Akor dizisi: her nota ilk dört harmoniğiyle, yumuşak zarfla. */
    fun chords(prog: List<IntArray>, chordSec: Double, repeat: Int): FloatArray {
        // per is the length of one chord in samples; each chord fills its own slot and the
        // progression repeats repeat times.
        val per = (chordSec * 44100).toInt()
        val x = FloatArray(per * prog.size * repeat)
        var o = 0
        repeat(repeat) {
            for (c in prog) {
                for ((vi, m) in c.withIndex()) {
                    // MIDI note to Hz with 69 = 440 Hz; for example note 60 gives 440 · 2^(−9/12)
                    // ≈ 261.6 Hz.
                    val f = 440.0 * 2.0.pow((m - 69) / 12.0)
                    // The first note of each chord, the bass, is louder than the others.
                    val amp = if (vi == 0) 0.22 else 0.14
                    for (i in 0 until per) {
                        val t = i / 44100.0
                        // The envelope has a 20 ms attack and a 50 ms release before the chord
                        // ends, and sinks from 1.0 toward 0.6 with a 0.6 s time constant.
                        val env = minOf(1.0, t / 0.02) * minOf(1.0, (chordSec - t) / 0.05) *
                            (0.6 + 0.4 * exp(-t / 0.6))
                        var v = 0.0
                        for ((h, a) in listOf(1 to 1.0, 2 to 0.35, 3 to 0.15, 4 to 0.08)) {
                            // Harmonics at or above 22050 Hz (half the sample rate) are left out.
                            if (f * h < 22050) v += a * sin(2 * PI * f * h * t)
                        }
                        // Notes are added into the buffer, so the voices of a chord sum.
                        x[o + i] += (amp * env * v).toFloat()
                    }
                }
                o += per
            }
        }
        return x
    }

    /** Davul + ton: hem BPM'i hem tonu olan parça. */
    fun song(bpm: Double, sec: Double, root: Int, seed: Long): FloatArray {
        // The drum track starts at offset 0 and sets the tempo grid; the tone is mixed on top of
        // it.
        val x = drums(bpm, sec, 0.0, seed)
        val beat = 60.0 / bpm
        val f = 440.0 * 2.0.pow((root - 69) / 12.0)
        // Her sekizlikte yeniden vurulup sönen kök ses, üstünde sabit
        // 4., 5. ve 6. harmonikler.
        val eighth = (beat / 2 * 44100).toInt()
        for (i in x.indices) {
            // t restarts at every eighth, so the 5 ms attack and 0.18 s decay repeat on the grid.
            val t = (i % eighth) / 44100.0
            val env = minOf(1.0, t / 0.005) * exp(-t / 0.18)
            // The drums are scaled by 0.8. The sine phase uses absolute time, so the tone stays
            // continuous across retriggers, while the 4th–6th harmonics play at a constant 0.04
            // each.
            x[i] = x[i] * 0.8f + (0.35 * env * sin(2 * PI * f * (i / 44100.0)) +
                0.04 * (sin(2 * PI * f * 4 * (i / 44100.0)) + sin(2 * PI * f * 5 * (i / 44100.0)) +
                    sin(2 * PI * f * 6 * (i / 44100.0)))).toFloat()
        }
        return x
    }

    /** Zarf yükselişlerinden başlangıç zaman damgaları (saniye). */
    fun onsets(x: FloatArray): List<Double> {
        // Windows of 44 samples (about 1 ms) form the RMS envelope; samples after the last full
        // window are ignored.
        val h = 44
        val env = DoubleArray(x.size / h) { i ->
            var s = 0.0
            for (j in i * h until (i + 1) * h) s += (x[j] * x[j]).toDouble()
            sqrt(s / h)
        }
        // The threshold is 30% of the loudest window; an empty envelope gives 0.
        val thr = (env.maxOrNull() ?: 0.0) * 0.3
        val out = mutableListOf<Double>()
        var last = -1000
        for (i in 1 until env.size) {
            // An onset is a rise across the threshold at least 150 windows (about 150 ms) after
            // the previous one, so each hit is counted once.
            if (env[i] >= thr && env[i - 1] < thr && i - last > 150) {
                // Önceki ve bu pencere içinde eşiği aşan ilk örnek:
                // zarf penceresinin içindeki gerçek vuruş anına indir.
                var s = i * h - h
                // The search ends at the end of the current window, so it stops there if no single
                // sample reaches the threshold.
                while (s < (i + 1) * h && abs(x[s]) < thr) s++
                out += s / 44100.0
                last = i
            }
        }
        return out
    }

    /** Negatiften pozitife sıfır geçişleriyle temel frekans tahmini. */
    fun freq(x: FloatArray, from: Int, to: Int): Double {
        var first = -1.0
        var last = -1.0
        var cnt = 0
        for (i in from + 1 until minOf(to, x.size)) {
            if (x[i - 1] < 0f && x[i] >= 0f) {
                // The zero crossing is found by linear interpolation between the two samples; for
                // example −0.2 followed by 0.6 gives a crossing a quarter of the way between them.
                val t = (i - 1) + (-x[i - 1] / (x[i] - x[i - 1])).toDouble()
                if (first < 0) first = t else cnt++
                last = t
            }
        }
        // Full cycles divided by their span in seconds: 440 cycles after the first crossing,
        // spread over 44100 samples, give 440 Hz. Fewer than two crossings return 0.
        return if (cnt > 0) cnt * 44100 / (last - first) else 0.0
    }

    /**
     * Joins the arrays end to end in list order into one new array.
     */
    private fun concat(parts: List<FloatArray>): FloatArray {
        val out = FloatArray(parts.sumOf { it.size })
        var o = 0
        for (p in parts) {
            System.arraycopy(p, 0, out, o, p.size)
            o += p.size
        }
        return out
    }

    /**
     * Converts both channels with DjTrack.f2s into interleaved 16-bit samples (left at even
     * indices) and writes them as 44.1 kHz stereo.
     */
    fun writeWav(f: File, l: FloatArray, r: FloatArray) {
        val s = ShortArray(l.size * 2)
        for (i in l.indices) {
            s[i * 2] = DjTrack.f2s(l[i])
            s[i * 2 + 1] = DjTrack.f2s(r[i])
        }
        Audio.writeWav(Audio.Pcm(s, 44100, 2), f)
    }
}
