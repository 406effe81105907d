/*
 * Runs the music engine's self-tests. Each entry in run hands a label and a lambda to the caller's
 * check callback, and the lambda returns a short summary string. Inside the lambdas, calls of the
 * form check(Boolean) { message } resolve to Kotlin's standard check, which throws
 * IllegalStateException with that message. The small signal helpers at the top (RMS, decibels,
 * first-crossing search, sine-file writer) turn rendered buffers into numbers. demoSong builds the
 * shared project that the UI, limiter, MIDI, stem and load tests start from, and ui renders the
 * editor offscreen in every language.
 */
package com.dorviren.jointo

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.sin
import kotlin.math.sqrt

/** Music engine self tests. */
object MusicProSelfTest {

    /**
     * RMS of x over the half-open range [from, to). Both bounds are clamped into the array, so a
     * window that runs past either end shrinks instead of throwing, and an empty window returns
     * 0.0. A full-scale sine gives about 0.707.
     */
    private fun rms(x: FloatArray, from: Int, to: Int): Double {
        var s = 0.0
        val a = from.coerceIn(0, x.size)
        val b = to.coerceIn(a, x.size)
        for (i in a until b) s += x[i].toDouble() * x[i]
        return if (b > a) sqrt(s / (b - a)) else 0.0
    }

    /**
     * Converts an amplitude ratio to decibels. Anything at or below 1e-12, including zero and
     * negative values, maps to a −240 floor so log10 never sees zero. For example, 0.1 gives −20
     * dB.
     */
    private fun db(x: Double): Double = if (x <= 1e-12) -240.0 else 20 * log10(x)

    /**
     * Locale.ROOT keeps the decimal point a dot in summaries even while ui switches the app
     * language.
     */
    private fun fmt1(v: Double): String = String.format(Locale.ROOT, "%.1f", v)

    /** A plain sine source clip at 48 kHz, returns its audio file name. */
    private fun sineFile(freq: Double, sec: Double, amp: Double): String {
        // The frame count is truncated, so 2.0 s at 48 kHz gives 96000 samples. The file is mono
        // and has no fade, so the tone starts and stops abruptly.
        val n = (sec * 48000).toInt()
        val x = FloatArray(n) { (sin(2 * PI * freq * it / 48000) * amp).toFloat() }
        val f = MusicNames.newFile()
        MusicSynth.writeMono(MusicStore.audio(f), x)
        MusicSamples.forget(f)
        return f
    }

    /**
     * Returns the index of the first sample whose absolute value is strictly above thr, scanning
     * from `from` with a negative start clamped to 0. It returns −1 when nothing crosses.
     */
    private fun firstAbove(x: FloatArray, from: Int, thr: Float): Int {
        for (i in from.coerceAtLeast(0) until x.size) if (kotlin.math.abs(x[i]) > thr) return i
        return -1
    }

    // ── the test entries ────────────────────────────────────────────────────
    fun run(check: (String, () -> String) -> Unit, outDir: File = File(AppDirs.cache, "music-test")) {

        // The returned summary is ui's own count of rendered images.
        check("müzik arayüzü: editör sekmeleri (piyano rulosu, davul adımları, çalgı, " +
              "otomasyon, miks) pencere açmadan çizilir, 5 dil") {
            ui(outDir)
        }

        check("müzik çekirdeği: veri modeli (nota klibi, çalgı, otomasyon, EQ, gönderme, " +
              "bölüm, ton) gidiş-dönüş + bilinmeyen alanlar") {
            val p = MusicProject(name = "model", bpm = 128.0)
            // The extra "futureParam" key on the instrument spec is checked later under the
            // track's "instrument" object, so unknown instrument keys must survive too.
            val t = MusicOps.addInstrumentTrack(p, MusicInstrumentSpec.synth("acid").put("futureParam", 7))
            MusicOps.addNotesClip(p, t.id, 1.0, 2.0, 1.0, "bas",
                listOf(MNote(36, 0.0, 0.5, 0.9f), MNote(48, 1.5, 0.25)))
            MusicOps.addAutoPoints(p, t.id, "fx.lowpass", listOf(MAutoPoint(0.0, 0.2f, AutoCurve.EXP),
                MAutoPoint(4.0, 1.0f)))
            // The mix JSON sets eq_low −6 and send_a 0.3. These are read back below as eq.low ==
            // −6f and sendA == 0.3f.
            MusicOps.setMix(p, t, JSONObject().put("eq_low", -6).put("send_a", .3).put("send_b", .1))
            MusicOps.setSection(p, 0.0, SectionKind.INTRO)
            MusicOps.setSection(p, 8.0, SectionKind.DROP, "Büyük drop")
            // This sets key 9 with minor scale and lock on. The check after reparsing expects key
            // 9, scale "minor" and scaleLock true.
            MusicOps.setKey(p, 9, "minor", true)
            p.lufsTarget = -14.0
            val j = p.toJson()
            // Unknown fields at every level, as a newer build would write them.
            j.put("futureTop", 1)
            // Each getJSONObject/getJSONArray here throws if toJson did not write that member. The
            // round trip therefore also requires track 0 to emit eq, fx, one clip with one note,
            // and one automation lane.
            j.getJSONArray("tracks").getJSONObject(0).apply {
                put("futureTrack", "x"); getJSONObject("eq").put("futureEq", true)
                getJSONObject("fx").put("futureFx", 2)
                getJSONArray("clips").getJSONObject(0).apply {
                    put("futureClip", JSONArray().put(1))
                    getJSONArray("notes").getJSONObject(0).put("futureNote", "n")
                }
                getJSONArray("auto").getJSONObject(0).put("futureLane", 3)
            }
            j.getJSONArray("sections").getJSONObject(0).put("futureSection", 4)
            // JSON string around it too — like a real file.
            val back = MusicProject.from(JSONObject(j.toString())).toJson()
            // Top-level and track-level unknowns, including those inside eq and fx, must all come
            // back unchanged.
            check(back.getInt("futureTop") == 1 &&
                back.getJSONArray("tracks").getJSONObject(0).let { tj ->
                    tj.getString("futureTrack") == "x" &&
                    tj.getJSONObject("eq").getBoolean("futureEq") &&
                    tj.getJSONObject("fx").getInt("futureFx") == 2
                }) { "kanal düzeyi alanlar" }
            back.getJSONArray("tracks").getJSONObject(0).let { tj ->
                tj.getJSONArray("clips").getJSONObject(0).let { cj ->
                    check(cj.getJSONArray("futureClip").length() == 1 &&
                        cj.getJSONArray("notes").getJSONObject(0).getString("futureNote") == "n")
                        { "klip / nota alanları" }
                }
                check(tj.getJSONArray("auto").getJSONObject(0).getInt("futureLane") == 3 &&
                    back.getJSONArray("sections").getJSONObject(0).getInt("futureSection") == 4)
                    { "otomasyon / bölüm alanları" }
                check(tj.getJSONObject("instrument").getInt("futureParam") == 7)
                    { "çalgı alanı" }
            }
            // q is parsed again from the already round-tripped JSON, so these checks read typed
            // fields, not raw JSON.
            val q = MusicProject.from(back)
            check(q.key == 9 && q.scale == "minor" && q.scaleLock && q.lufsTarget == -14.0 &&
                q.sections.size == 2 && q.sections[1].title == "Büyük drop") { "ton / bölüm / LUFS" }
            check(q.tracks[0].clips[0].kind == ClipKind.NOTES &&
                q.tracks[0].clips[0].notes.size == 2 && q.tracks[0].eq.low == -6f &&
                q.tracks[0].sendA == 0.3f) { "klip / miks" }
            // A second from/toJson pass must match the first under Ops.same, so a file stays
            // stable after one save.
            check(Ops.same(back, MusicProject.from(back).toJson()))
                { "ikinci tur farklı" }
            // Old project (no new keys anywhere) still plays the same at bit level.
            val old = MusicDemo.project()
            // Removing every newer key at the top and track level imitates an older file. Its
            // render must match the untouched project within 1e-6 on both channels.
            val oldJson = old.toJson().also { j ->
                listOf("key", "scale", "scaleLock", "sections", "busA", "busB", "masterAuto",
                    "lufsTarget").forEach { j.remove(it) }
                j.getJSONArray("tracks").let { tj ->
                    repeat(tj.length()) { tj.getJSONObject(it).apply { listOf("instrument", "eq",
                        "sendA", "sendB", "sidechain", "auto", "armed").forEach { k -> remove(k) } } }
                }
            }
            // Both renders cover the first 6 s. The comparison takes the largest absolute sample
            // difference over left and right.
            val a = MusicMix.render(MusicProject.from(oldJson), toSec = 6.0)
            val b = MusicMix.render(old, toSec = 6.0)
            var diff = 0f
            for (i in a.l.indices) diff = maxOf(diff, maxOf(kotlin.math.abs(a.l[i] - b.l[i]),
                kotlin.math.abs(a.r[i] - b.r[i])))
            check(diff < 1e-6f) { "eski biçim farklı çaldı: $diff" }
            // Export to a phone session.
            old.tracks.add(t.apply { id = MusicNames.newId() })
            val sess = MusicImport.toSession(old).toJson()
            check(sess.getJSONArray("loops").length() == 3 &&
                sess.getJSONArray("takes").length() == 1) { "telefon oturumu: $sess" }
            "${back.length()} alan; eski proje bit düzeyinde aynı"
        }

        check("müzik çekirdeği: nota zamanlaması (çalgı kanalı, örnek doğruluğunda, ±1 ms; " +
              "tekrar, ofset, bölme)") {
            val rows = mutableListOf<String>()
            // Four tempo and meter pairs cover a fractional bpm (93.5) and the non-4/4 meters 3/4
            // and 7/8.
            for ((bpm, ts) in listOf(120.0 to (4 to 4), 93.5 to (4 to 4), 140.0 to (3 to 4),
                                     174.0 to (7 to 8))) {
                val p = MusicProject(name = "nt", bpm = bpm, tsNum = ts.first,
                    tsDen = ts.second)
                // The same plain MFx() master is used here as in the stem test, so timing is
                // measured without extra master processing.
                p.master = MFx()
                val dr = MusicOps.addInstrumentTrack(p, MusicInstrumentSpec.drums("909"))
                // One odd-length clip, two scattered steps — then split in the middle.
                val q = MusicNotes.qPerBar(p)
                val c = MusicOps.addNotesClip(p, dr.id, 0.5, 4.0, 1.0, "n",
                    listOf(MNote(36, 0.0, 0.1, 1f), MNote(36, q / 2, 0.1, 1f)))
                // The split happens at 2.75 bars in seconds. The expected pulses below do not
                // change, so splitting must neither move nor drop any hit.
                val later = MusicOps.split(p, c.id, 2.75 * p.barSec)
                check(p.clip(later) != null) { "bölme" }
                // Expect a kick pulse at (0.5+k) bars and half a bar later, for k=0..3.
                val mix = MusicMix.render(p, 0.0, toSec = 5.0 * p.barSec)
                // Pulse times are in quarters, converted through 60/bpm seconds to 48 kHz samples.
                // At 120 bpm 4/4 with k=0, the hits are at 2.0 quarters (1.0 s, sample 48000) and
                // 4.0 quarters (sample 96000).
                val want = buildList {
                    for (k in 0 until 4) for (beat in listOf((0.5 + k) * q, (0.5 + k) * q + q / 2))
                        add(Math.round(beat * 60.0 / bpm * 48000).toInt())
                }
                val peak = mix.peak
                var worst = 0
                for (w in want) {
                    // The search starts 480 samples (10 ms) before the expected hit, with a
                    // threshold of 1% of the mix peak. An early transient is therefore found
                    // instead of skipped.
                    val got = firstAbove(mix.l, w - 480, peak * 0.01f)
                    check(got >= 0) { "$bpm: $w civarında ses yok" }
                    worst = maxOf(worst, kotlin.math.abs(got - w))
                }
                // 48 samples is 1 ms at 48 kHz, the tolerance stated in the label.
                check(worst <= 48) { "$bpm bpm ${ts.first}/${ts.second}: en büyük sapma " +
                    "$worst örnek" }
                // No audio before the first pulse (start offset must not shift the track).
                check(rms(mix.l, 0, want.first() - 10) < 1e-6) { "ilk notadan önce ses" }
                rows += "$bpm/${ts.first}:${ts.second}=${worst}smp"
            }
            rows.joinToString(" ")
        }

        check("müzik çekirdeği: LUFS ölçer (BS.1770: iki kanalda 1 kHz −20 dBFS sinüs = −20,0 LUFS) " +
              "ve gerçek tepe") {
            // 240000 samples is 5 s at 48 kHz. Amplitude 0.1 is −20 dBFS, and the same signal is
            // fed to both channels.
            val n = 240_000
            val x = FloatArray(n) { (sin(2 * PI * 1000.0 * it / 48000) * 0.1).toFloat() }
            val r = MusicLoudness.measure(x, x)
            check(abs(r.integrated - -20.0) < 0.2) { "bütünleşik ${r.integrated}" }
            // At 1 kHz the period is exactly 48 samples, and sample 12 lands on the crest. The
            // sample peak is therefore exactly 0.1, which justifies the 0.05 dB tolerance.
            check(abs(r.peakDb - -20.0) < 0.05) { "tepe ${r.peakDb}" }
            // Trailing silence must not change the gated loudness.
            val mono = FloatArray(n * 2).also { System.arraycopy(x, 0, it, 0, n) }
            val r2 = MusicLoudness.measure(mono, mono)
            check(abs(r2.integrated - r.integrated) < 0.2) { "kapı: ${r2.integrated}" }
            // True peak above the sample peak: 12 kHz at 48 kHz sampled at 45° off the crests,
            // so samples reach only about 0.354 while the true peak is 0.5.
            val tp = FloatArray(4800) { (sin(kotlin.math.PI / 2 * it + kotlin.math.PI / 4) * 0.5).toFloat() }
            // The threshold 0.36 is just above the ≈0.354 sample peak. truePeak passes only if it
            // reconstructs more than the raw samples show.
            check(MusicLoudness.db(MusicLoudness.truePeak(tp, tp)) > MusicLoudness.db(0.36f)) { "gerçek tepe" }
            "−20 dBFS → ${fmt1(r.integrated)} LUFS; yarı sessiz ${fmt1(r2.integrated)}"
        }

        check("müzik çekirdeği: çalgı + akor + miks → hedefe sınırla (−14 akış, −9 kulüp; " +
              "tavan −1 dBTP)") {
            // demoSong already carries a limiter on the master, so this checks the demo's own
            // level before normalisation.
            val p = demoSong()
            // The demo at its natural level: audible and not clipping.
            val raw = MusicLoudness.measure(p)
            check(raw.integrated in -40.0..-3.0 && raw.peakDb < 0.0)
                { "ham: ${raw.integrated} LUFS tepe ${raw.peakDb}" }
            val out = buildList {
                for (target in listOf(-14.0, -9.0)) {
                    // Each target works on its own copy, so −9 does not start from the result of
                    // −14. The render below uses q, so the normalised settings are what gets
                    // measured for latency.
                    val q = p.copy()
                    val r = MusicLoudness.normalize(q, target)
                    check(abs(r.integrated - target) <= 0.5) { "$target: ${r.integrated}" }
                    // The limit of −0.7 allows 0.3 dB over the −1 dBTP ceiling named in the label.
                    check(r.truePeakDb <= -0.7) { "$target: gerçek tepe ${r.truePeakDb}" }
                    // The rendered mix must start without added latency.
                    val m = MusicMix.render(q, toSec = 1.0)
                    // The first audible sample must fall within 48 samples (1 ms) of the start.
                    val first = firstAbove(m.l, 0, m.peak * 0.01f)
                    check(first in 0..48) { "$target: gecikme $first örnek" }
                    add("${fmt1(target)}→${fmt1(r.integrated)} LUFS/TP ${fmt1(r.truePeakDb)}")
                }
            }
            "ham ${fmt1(raw.integrated)} LUFS tepe ${fmt1(raw.peakDb)} dBFS; ${out.joinToString("; ")}"
        }

        check("müzik çekirdeği: 3 bantlı EQ (raf ve tepe kazançları ölçülür)") {
            // Renders a 2 s sine of amplitude 0.25 through one track's EQ and returns the gain in
            // dB against the dry RMS of 0.25/√2 ≈ 0.177. The window 24000–72000 (0.5–1.5 s) skips
            // the clip's start and end.
            fun gainOf(freq: Double, low: Float, mid: Float, high: Float): Double {
                val p = MusicProject(name = "eq", bpm = 120.0); p.master = MFx()
                val t = MusicOps.addTrack(p); MusicOps.addClip(p, t.id, sineFile(freq, 2.0, 0.25), false)
                t.eq = MEq(low, mid, high, 1000f)
                val m = MusicMix.render(p, 0.0, toSec = 2.0)
                return db(rms(m.l, 24_000, 72_000) / (0.25 / sqrt(2.0)))
            }
            val lo = gainOf(60.0, -12f, 0f, 0f)
            val mi = gainOf(1000.0, 0f, 6f, 0f)
            val hi = gainOf(12000.0, 0f, 0f, 6f)
            // Cross-contamination: a 1 kHz tone must not respond much to the shelves.
            val flat = gainOf(1000.0, -12f, 0f, 6f)
            // The pass bands are asymmetric: −12 requested must land in −13…−10.5, +6 at the peak
            // in 5.5…6.5, and the high shelf in 5.0…6.5.
            check(lo in -13.0..-10.5) { "alçak raf $lo" }
            check(mi in 5.5..6.5) { "tepe $mi" }
            check(hi in 5.0..6.5) { "yüksek raf $hi" }
            check(abs(flat) < 1.5) { "1 kHz raflardan az etkilenmeli: $flat" }
            "60 Hz ${fmt1(lo)} dB, 1 kHz ${fmt1(mi)} dB, 12 kHz ${fmt1(hi)} dB, 1 kHz (raflar) ${fmt1(flat)} dB"
        }

        check("müzik çekirdeği: sidechain pompalama (kick'e göre ≥ 6 dB kısma) ve gönderme kanalı " +
              "kuyruğu") {
            // ── pump ──
            val p = MusicProject(name = "sc", bpm = 120.0); p.master = MFx()
            val kick = MusicOps.addInstrumentTrack(p, MusicInstrumentSpec.drums("909"), "Kick")
            // The 16-step pattern has an "x" every four steps, so the kick's second hit is the one
            // at sample 24000 that padLevel looks around.
            MusicOps.drumPattern(p, MusicOps.addNotesClip(p, kick.id, 0.0, 2.0, 1.0).id, mapOf(36 to "x...x...x...x..."))
            val pad = MusicOps.addTrack(p, "Pad"); MusicOps.addClip(p, pad.id, sineFile(220.0, 4.0, 0.3), false)
            // Returns the pad's RMS just after the second kick and just before it, rendering only
            // the pad. Each call works on a copy, so the two amounts never share sidechain
            // settings.
            fun padLevel(amount: Float): Pair<Double, Double> {
                val q = p.copy()
                q.tracks.first { it.name == "Kick" }.mute = false
                q.tracks.first { it.name == "Pad" }.sidechain =
                    MSidechain(q.tracks.first { it.name == "Kick" }.id, amount, 0.20f)
                // Compare the pad just after the second kick with the stretch just before it.
                val m = MusicMix.render(q, toSec = 2.0, only = q.tracks.first { it.name == "Pad" }.id)
                val b = 24000 // one beat at 120 bpm
                // The after window runs 20–50 ms past the kick and the before window 50–10 ms
                // ahead of it, both in 48 kHz samples.
                return Pair(rms(m.l, b + 960, b + 2400), rms(m.l, b - 2400, b - 480))
            }
            val duck = padLevel(0.85f).first
            val (dry, dryBefore) = padLevel(0f)
            val depth = db(dry) - db(duck)
            check(depth >= 6.0) { "kısma ${fmt1(depth)} dB" }
            // With amount 0 the levels before and after the kick must stay within 1 dB. This shows
            // the 6 dB dip comes from the sidechain, not from the kick or the render.
            check(abs(db(dry) - db(dryBefore)) < 1.0) { "kapalıyken kısma var" }
            // ── send bus: the wet return leaves a tail after the dry tone ends ──
            val r = MusicProject(name = "send", bpm = 120.0); r.master = MFx()
            val t = MusicOps.addTrack(r); MusicOps.addClip(r, t.id, sineFile(440.0, 0.5, 0.4), false)
            var mix = MusicMix.render(r, 1.0)
            // The tone lasts 0.5 s. Samples 33600–57600 of the rendered buffer (0.7–1.2 s) are
            // measured once dry and once with sendA 0.6.
            val dryTail = rms(mix.l, 33_600, 57_600)
            t.sendA = 0.6f
            mix = MusicMix.render(r, 1.0)
            val wetTail = rms(mix.l, 33_600, 57_600)
            // The wet tail must be audible (above −60 dB) and more than 30 dB louder than the dry
            // tail in the same window.
            check(db(wetTail) > -60.0 && db(wetTail) - db(dryTail) > 30.0)
                { "yankı kuyruğu ${fmt1(db(wetTail))} dB (kuru ${fmt1(db(dryTail))})" }
            "kick'te kısma ${fmt1(depth)} dB; yankı kuyruğu ${fmt1(db(wetTail))} dBFS"
        }

        check("müzik çekirdeği: otomasyon (ses rampası, süzgeç süpürmesi, ana çıkış, hazır 'riser')") {
            // ── gain lane ramps a ×7 level across the clip ──
            val p = MusicProject(name = "auto", bpm = 120.0); p.master = MFx()
            val t = MusicOps.addTrack(p); MusicOps.addClip(p, t.id, sineFile(440.0, 8.0, 0.3), false)
            // The gain lane ramps from 0 at bar 0 to 1 at bar 4.
            MusicOps.addAutoPoints(p, t.id, "gain", listOf(MAutoPoint(0.0, 0.0f), MAutoPoint(4.0, 1.0f)))
            val m = MusicMix.render(p, 0.0, toSec = 8.0)
            // This is one bar in samples; at 120 bpm in 4/4 it is 96000. The later sections reuse
            // it for projects with the same tempo.
            val bar = p.barSec * 48000
            val lo = rms(m.l, (0.4 * bar).toInt(), (0.6 * bar).toInt())
            val hi = rms(m.l, (3.4 * bar).toInt(), (3.6 * bar).toInt())
            // A linear ramp over 4 bars gives 0.5/4 = 0.125 at the early window and 3.5/4 = 0.875
            // at the late one. Their ratio is 1/7 ≈ 0.143, and the tolerance is ±0.03.
            check(abs(lo / hi - 1.0 / 7.0) < 0.03)
                { "rampa ${lo / hi}" }
            // ── riser sweeps a bright source up: instantaneous energy climbs sharply ──
            val q = MusicProject(name = "sweep", bpm = 120.0); q.master = MFx()
            val u = MusicOps.addTrack(q)
            // This is a naive sawtooth: the phase it·220/48000 wraps at 1 and maps to −1…1. That
            // gives a 220 Hz tone rich in harmonics, scaled to 0.3, lasting 8 s.
            val saw = FloatArray(48000 * 8) { (it * 220.0 / 48000 % 1.0 * 2 - 1).toFloat() * 0.3f }
            val sf = MusicNames.newFile(); MusicSynth.writeMono(MusicStore.audio(sf), saw)
            MusicSamples.forget(sf)
            MusicOps.addClip(q, u.id, sf, false)
            MusicOps.autoShape(q, u.id, "riser", 0.0, 4.0)
            val s = MusicMix.render(q, 0.0, toSec = 8.0)
            // RMS of the sample-to-sample difference: rises with high-frequency content.
            fun hiEnergy(x: FloatArray, a: Int, b: Int): Double {
                var e = 0.0
                for (i in a.coerceAtLeast(1) until b) { val d = x[i] - x[i - 1]; e += (d * d).toDouble() }
                return sqrt(e / (b - a))
            }
            val early = hiEnergy(s.l, (0.2 * bar).toInt(), (0.5 * bar).toInt())
            val late = hiEnergy(s.l, (3.6 * bar).toInt(), (3.9 * bar).toInt())
            check(late > early * 3) { "riser süzgeci açılmadı: $early → $late" }
            // ── master lane (no track) cuts the output ──
            val w = p.copy(); w.tracks[0].auto.clear()
            MusicOps.addAutoPoints(w, null, "gain",
                listOf(MAutoPoint(0.0, 1.0f), MAutoPoint(2.0, 1.0f, AutoCurve.STEP), MAutoPoint(2.0001, 0.0f)))
            val mm = MusicMix.render(w, 0.0, toSec = 6.0)
            check(rms(mm.l, (1.5 * bar).toInt(), (1.9 * bar).toInt()) > 0.1 &&
                rms(mm.l, (2.2 * bar).toInt(), (2.8 * bar).toInt()) < 1e-4) { "ana çıkış otomasyonu" }
            // ── instrument cutoff lane: a saw lead's harmonics appearing as the filter opens
            // is the proof ──
            val sy = MusicProject(name = "inst", bpm = 120.0); sy.master = MFx()
            val st = MusicOps.addInstrumentTrack(sy, MusicInstrumentSpec.synth("supersaw_lead"))
            MusicOps.addNotesClip(sy, st.id, 0.0, 4.0,
                notes = listOf(MNote(57, 0.0, 15.5, 0.9f)))
            // Cutoff sweeps exponentially from 200 to 12000 over bars 0–4 while one long note
            // (pitch 57, length 15.5) plays throughout.
            MusicOps.addAutoPoints(sy, st.id, "inst.cutoff", listOf(MAutoPoint(0.0, 200f, AutoCurve.EXP),
                MAutoPoint(4.0, 12000f)))
            val ss = MusicMix.render(sy, 0.0, toSec = 4 * sy.barSec)
            // Dividing by RMS measures brightness independent of loudness. The 1e-9 keeps a silent
            // window from dividing by zero.
            val e1 = hiEnergy(ss.l, (0.3 * bar).toInt(), (0.6 * bar).toInt()) /
                (rms(ss.l, (0.3 * bar).toInt(), (0.6 * bar).toInt()) + 1e-9)
            val e2 = hiEnergy(ss.l, (3.4 * bar).toInt(), (3.7 * bar).toInt()) /
                (rms(ss.l, (3.4 * bar).toInt(), (3.7 * bar).toInt()) + 1e-9)
            check(e2 > e1 * 2) { "synth kesim otomasyonu etkisiz: $e1 → $e2" }
            "rampa oranı ${"%.3f".format(Locale.ROOT, lo / hi)} (beklenen 0.143), riser tiz ×${fmt1(late / early)}, " +
                "synth kesim süpürmesi parlaklık ×${fmt1(e2 / e1)}"
        }

        check("müzik çekirdeği: nota işlemleri (nicemle, swing, insan dokunuşu, aktar, dizi " +
              "kilidi, akor, arpej, tekrar)") {
            val n = mutableListOf(MNote(60, 0.07, .5), MNote(62, 0.52, .5), MNote(64, 0.99, .5))
            // On a 0.25 grid, 0.07→0.0, 0.52→0.5 and 0.99→1.0.
            MusicNotes.quantize(n, 0.25)
            check(n.map { it.start } == listOf(0.0, 0.5, 1.0)) { "nicemle ${n.map { it.start }}" }
            // ── swing delays off-beats only ──
            val s = mutableListOf(MNote(60, 0.0, .2), MNote(60, 0.5, .2))
            // Only the off-beat moves, from 0.5 to 2/3. The note on the beat stays at 0.0.
            MusicNotes.swing(s, 0.5, 1.0)
            check(abs(s[1].start - 2.0 / 3.0) < 1e-9 && s[0].start == 0.0) { "swing ${s[1].start}" }
            // ── humanize moves notes, but no further than 0.02 from the grid ──
            val h = MutableList(32) { MNote(60, it * 0.5, .25, 0.8f) }
            // 32 notes sit on a 0.5 grid. The check needs at least one note off the grid and every
            // note within 0.020 of its nearest half.
            MusicNotes.humanize(h, 0.020, 0.1f, 3)
            check(h.any { kotlin.math.abs(it.start - Math.round(it.start * 2) / 2.0) > 1e-6 } &&
                h.all { kotlin.math.abs(it.start - Math.round(it.start * 2) / 2.0) <= 0.020 + 1e-9 })
                { "insan dokunuşu" }
            // ── scale lock & progressions ──
            check(MusicTheory.snapToScale(61, 0, "major") in setOf(60, 62) &&
                MusicTheory.snapToScale(66, 9, "minor") == 65) { "dizi kilidi" }
            val am = MusicTheory.diatonic(9, "minor").map { it.getName() }
            check(am == listOf("Am", "B°", "C", "Dm", "Em", "F", "G")) { "La minör akorları: $am" }
            // V7 in C major at octave 4 is G–B–D–F (67, 71, 74, 77). F♯m7 at octave 3 is 54, 57,
            // 61, 64.
            check(MusicTheory.parseChord("V7", 0, "major")!!.pitches(4) == listOf(67, 71, 74, 77)) { "V7" }
            check(MusicTheory.parseChord("F#m7", 0, "major")!!.pitches(3) == listOf(54, 57, 61, 64)) { "F#m7" }
            // ── arpeggiator ──
            val arp = MusicTheory.arpeggiate(listOf(60, 64, 67), 0.0, 2.0, 0.25, MusicTheory.ArpMode.UPDOWN)
            // UPDOWN over 2.0 at steps of 0.25 yields 8 notes. The cycle 60-64-67-64 does not
            // repeat the top or bottom note at the turn.
            check(arp.size == 8 && arp.map { it.pitch } == listOf(60, 64, 67, 64, 60, 64, 67, 64))
                { "arpej ${arp.map { it.pitch }}" }
            // ── triplet parsing & pitch parsing ──
            check(abs(MusicNotes.parseGrid("1/8T")!! - 1.0 / 3.0) < 1e-9 &&
                MusicTheory.parsePitch("C4") == 60 && MusicTheory.parsePitch("Bb2") == 46) { "ayrıştırma" }
            // ── ops through the shared API, with key lock ──
            val p = MusicProject(name = "ops", bpm = 120.0); MusicOps.setKey(p, 0, "major", true)
            val pl = MusicOps.addInstrumentTrack(p, MusicInstrumentSpec.synth("pluck"))
            val c = MusicOps.addNotesClip(p, pl.id, 0.0, 1.0)
            // With key lock on, adding a note snaps it, so the stored pitch must be a C-major
            // neighbour.
            MusicOps.addNotes(p, c.id, listOf(MNote(61, 0.0, 1.0)))   // C#4 in C major → snaps
            check(c.notes[0].pitch in listOf(60, 62)) { "kilitli yazım ${c.notes[0].pitch}" }
            // An empty NoteSel with repeat 3 every 1.0 turns the one note into 4.
            MusicOps.editNotes(p, c.id, NoteSel(), JSONObject().put("repeat", 3).put("repeat_every_q", 1.0))
            check(c.notes.size == 4) { "tekrar" }
            // The returned count must be 12 for four chords, i.e. three per chord here.
            MusicOps.addProgression(p, MusicOps.addNotesClip(p, pl.id, 1.0, 4.0).id, listOf("I", "V", "vi", "IV"))
                .let { check(it == 12) { "ilerleme $it" } }
            // ── suggestions for a minor key start with a minor progression ──
            check(MusicTheory.suggest(9, "minor").first().first.minor) { "minör öneri" }
            "8 işlem doğru"
        }

        check("müzik çekirdeği: canlı nota (durmuşken dinletme) ve çalgı değişince ses sürekliliği") {
            val p = MusicProject(name = "live", bpm = 120.0); p.master = MFx()
            val t = MusicOps.addInstrumentTrack(p, MusicInstrumentSpec.synth("pluck"))
            // The renderer is driven directly in 256-frame blocks, always at position 0. Only the
            // live notes make sound.
            val r = MusicRenderer(p)
            val l = FloatArray(256); val rr = FloatArray(256)
            r.render(0, 256, l, rr, false)
            check(l.all { it == 0f }) { "notasız ses" }
            // A live entry with velocity 0.9 and true starts pitch 60. The energy summed over 20
            // blocks must exceed 0.01.
            r.live.add(MusicRenderer.Live(t.id, 60, 0.9f, true))
            var e = 0.0
            repeat(20) { r.render(0, 256, l, rr, false); e += rms(l, 0, 256) }
            check(e > 0.01) { "canlı nota çalmadı" }
            // An entry with velocity 0 and false releases the note. After 400 blocks (102400
            // samples, about 2.1 s) the last block must be nearly silent.
            r.live.add(MusicRenderer.Live(t.id, 60, 0f, false))
            repeat(400) { r.render(0, 256, l, rr, false) }
            check(rms(l, 0, 256) < 1e-3) { "nota bırakılınca sönmedi" }
            "canlı nota ${fmt1(db(e / 20))} dBFS"
        }

        check("müzik çekirdeği: MIDI dışa → içe gidiş-dönüş (perde, zaman, süre, hız, davul " +
              "kanalı, tempo, ton)") {
            val p = demoSong()
            // mkdirs on the parent is needed because the test's cache folder may not exist yet.
            val f = File(AppDirs.cache, "music-test/rt.mid")
            f.parentFile.mkdirs()
            // export returns a count that must exceed 20, and the file must be larger than 100
            // bytes.
            val n = MusicMidi.export(p, f)
            check(n > 20 && f.length() > 100) { "dışa $n nota" }
            val q = MusicProject(name = "imp")
            // importInto returns the new tracks. Tempo, key and scale must come back equal, and at
            // least one track must be a drum instrument.
            val ts = MusicMidi.importInto(q, f)
            check(q.bpm == p.bpm && q.key == p.key && q.scale == "minor")
                { "tempo / ton: ${q.bpm} ${q.key} ${q.scale}" }
            check(ts.any { MusicInstrumentSpec.isDrums(it.instrument) }) { "davul kanalı" }
            // Note lists must match, compared in 1/480 quarter ticks.
            fun notes(x: MusicProject, tracks: List<MTrack>) = tracks.flatMap { tr ->
                tr.clips.flatMap { c -> MusicNotes.occurrences(x, c) }
            }.map {
                // Each note becomes (pitch, onset, length) in ticks of 1/480 quarter. Sorting by
                // onset, then pitch, then length makes the comparison ignore track and clip order.
                Triple(it.pitch, Math.round(it.on * 480), Math.round((it.off - it.on) * 480))
            }.sortedWith(compareBy({ it.second }, { it.first }, { it.third }))
            val want = notes(p, p.tracks); val got = notes(q, ts)
            check(want == got) { "notalar farklı: ${want.size} / ${got.size}" }
            "$n nota, ${ts.size} kanal"
        }

        check("müzik çekirdeği: stem dışa aktarma (stem toplamı = ana işlemesiz karışım) ve " +
              "proje paketi") {
            val p = demoSong()
            // Measure the stems without the master stage or ceiling (both are non-linear).
            p.master = MFx(); p.masterGain = 1f; p.lufsTarget = null
            p.tracks.forEach { it.gain = 0.5f }
            // The nanoTime suffix gives each run a new folder, so old stems are never counted.
            val dir = File(AppDirs.cache, "music-test/stems-${System.nanoTime()}")
            val st = MusicStems.export(p, dir)
            // One stem is expected per track that has at least one unmuted clip, and every stem
            // file must exist.
            check(st.size == p.tracks.count { t -> t.clips.any { !it.mute } } && st.all { it.file.isFile }) { "stem sayısı" }
            val mix = MusicMix.render(p)
            // Sum the stems; a sample shift or a double effect would skew the comparison.
            val sum = FloatArray(mix.l.size)
            // Only the left channel is summed, up to the shorter of the mix and each stem.
            for (s in st) { val w = MusicWav.read(s.file)!!; for (i in 0 until minOf(sum.size, w.frames)) sum[i] += w.l[i] }
            var err = 0.0
            for (i in sum.indices) { val d = sum[i] - mix.l[i]; err += d * d }
            // This is the residual RMS relative to the mix RMS in dB. Below −40 dB means the error
            // stays under 1% of the mix amplitude.
            val rel = db(sqrt(err / sum.size)) - db(rms(mix.l, 0, mix.l.size))
            check(rel < -40.0) { "stem toplamı farkı ${fmt1(rel)} dB" }
            // A package carries every file and the project opens alone.
            val pk = File(AppDirs.cache, "music-test/p.jointomusic")
            MusicPackage.export(p, pk)
            val back = MusicPackage.import(pk)
            // The import must get a new id, keep the track count and have every referenced audio
            // file on disk.
            check(back.id != p.id && back.tracks.size == p.tracks.size &&
                back.files().all { MusicStore.audio(it).isFile }) { "paket" }
            val a = MusicMix.render(back, toSec = 3.0); val b = MusicMix.render(p, toSec = 3.0)
            var d = 0f; for (i in a.l.indices) d = maxOf(d, kotlin.math.abs(a.l[i] - b.l[i]))
            // The first 3 s must match the source project within 1e-5 on the left channel.
            check(d < 1e-5f) { "paket farklı çaldı $d" }
            // Only the imported copy is deleted, by its own id.
            MusicStore.delete(back.id)
            "${st.size} stem, toplam farkı ${fmt1(rel)} dB; paket ${pk.length() / 1024} KB"
        }

        check("müzik çekirdeği: gerçek zamanlı yük (16 kanal, çalgılar + efektler; blok " +
              "süresinin altında)") {
            val p = demoSong()
            val kinds = listOf(MusicInstrumentSpec.synth("warm_pad"), MusicInstrumentSpec.synth("pluck"),
                MusicInstrumentSpec.synth("acid"), MusicInstrumentSpec.drums("808"),
                MusicInstrumentSpec.synth("sub_bass"), MusicInstrumentSpec.sf2(0),
                MusicInstrumentSpec.synth("supersaw_lead"))
            // 13 tracks are added to the demo's 3 to reach the 16 checked below. The seven kinds
            // repeat in order, drum kinds get a pattern, and the rest get a progression whose last
            // argument cycles through 3, 4 and 5.
            repeat(13) { i ->
                val t = MusicOps.addInstrumentTrack(p, kinds[i % kinds.size], "K$i")
                val c = MusicOps.addNotesClip(p, t.id, 0.0, 8.0)
                if (MusicInstrumentSpec.isDrums(t.instrument)) MusicOps.drumPattern(p, c.id,
                    mapOf(36 to "x...x...x...x...", 42 to "x.x.x.x.x.x.x.x."))
                else MusicOps.addProgression(p, c.id, listOf("i", "VI", "III", "VII"), 2.0, 3 + i % 3)
                // Every added track gets the same MFx(0.3f, 0.2f) effects and a 0.2 send, so the
                // effect stages run on all of them.
                t.fx = MFx(0.3f, 0.2f)
                t.sendA = 0.2f
            }
            // The renderer works on a copy, so its state is independent of p.
            val r = MusicRenderer(p.copy())
            val l = FloatArray(256); val rr = FloatArray(256)
            // 200 untimed blocks run first so start-up work is excluded. The timed blocks then
            // continue from frame 200·256.
            repeat(200) { r.render(it.toLong() * 256, 256, l, rr) }   // warm up
            val blocks = 1000
            val t0 = System.nanoTime()
            repeat(blocks) { r.render((200 + it).toLong() * 256, 256, l, rr) }
            val per = (System.nanoTime() - t0) / 1e6 / blocks
            // 256/48000 s is about 5.33 ms. The average block must stay under 60% of that, about
            // 3.2 ms.
            val budget = 256.0 * 1000 / 48000   // one 256-frame block at 48 kHz, in ms
            check(p.tracks.size == 16) { "kanal sayısı ${p.tracks.size}" }
            check(per < budget * 0.6) { "blok ${kotlin.String.format(Locale.ROOT, "%.2f", per)} ms " +
                "(bütçe ${kotlin.String.format(Locale.ROOT, "%.2f", budget)} ms)" }
            "${p.tracks.size} kanal: blok ${kotlin.String.format(Locale.ROOT, "%.2f", per)} ms / " +
                "${kotlin.String.format(Locale.ROOT, "%.2f", budget)} ms (yük %${(per / budget * 100).toInt()})"
        }
    }

    // ── UI rendering: every editor tab, offscreen, all locales ──────────────
    private fun ui(outDir: File): String {
        // The current language is saved so the finally block can restore it after the loop
        // switches through every Lang.
        val lang0 = I18n.lang
        val out = mutableListOf<String>()
        outDir.mkdirs()
        try {
            val p = demoSong()
            // The demo is saved before any screen is built and deleted by id once every language
            // is done.
            MusicStore.save(p)
            for (l in Lang.entries) {
                I18n.set(l)
                // Six tab/track pairs are rendered. The names match the tracks demoSong creates,
                // and null leaves no track selected, giving the "master" file name.
                for ((tab, track) in listOf(
                    "notes" to "Akorlar", "notes" to "Davul", "instrument" to "Bas",
                    "auto" to "Akorlar", "fx" to "Bas", "fx" to null)) {
                    // Each screen gets a freshly parsed project, so edits from one render cannot
                    // leak into the next.
                    val st = MusicEditorState(MusicProject.from(p.toJson()))   // fresh copy
                    val track0 = if (track != null) st.project.tracks.first { it.name == track } else null
                    st.selTrack = track0?.id; st.fxTarget = track0?.id; st.autoTrack = track0?.id
                    st.tab = tab
                    st.rollClip = track0?.clips?.firstOrNull()?.id
                    // The playhead sits 1.5 bars in, inside the demo's clips, which span 8 bars.
                    st.playhead = (1.5 * st.project.barSec).toFloat()
                    // The scene is 1600×1000 at density 1, so the PNG's pixel size equals its
                    // layout size.
                    val scene = ImageComposeScene(width = 1600, height = 1000, density = Density(1f)) {
                        JointoTheme { MusicEditorScreen(st) }
                    }
                    try {
                        // Several frames so the UI settles.
                        var img = scene.render(0)
                        // Seven frames are rendered in total, at 0 ns and then every 50 ms up to
                        // 300 ms.
                        for (f in 1..6) img = scene.render(f * 50_000_000L)
                        val name = "studio_${l.code}_${tab}_${track ?: "master"}.png"
                        // Write TR and EN images plus every notes tab.
                        if (l == Lang.TR || l == Lang.EN || tab == "notes")
                            img.encodeToData()?.bytes?.let { File(outDir, name).writeBytes(it) }
                        out += name
                    } finally {
                        // The scene is closed even when rendering throws.
                        scene.close()
                    }
                }
            }
            MusicStore.delete(p.id)
        } finally {
            I18n.set(lang0)
            MusicPlayer.stop()
        }
        // The count covers every render, including those whose PNG was not written.
        return "${out.size} görüntü → ${outDir.name}/studio_*.png"
    }

    // ── shared demo song: davul + bas + synth pad + akorlar + bölümler + ton ──
    fun demoSong(): MusicProject {
        val p = MusicProject(name = td("Gece ritmi") + " (çekirdek)", bpm = 124.0)
        // Key 9 minor is the A minor the MIDI test expects back after import.
        MusicOps.setKey(p, 9, "minor")
        // Drum kit.
        val drums = MusicOps.addInstrumentTrack(p, MusicInstrumentSpec.drums("909"), "Davul")
        val dc = MusicOps.addNotesClip(p, drums.id, 0.0, 8.0, 1.0)
        // Each 16-step string marks hits with "x", and the map key is the drum note number.
        MusicOps.drumPattern(p, dc.id, mapOf(36 to "x...x...x...x...", 39 to "....x.......x...",
            42 to "..x...x...x...x."))
        // Bass with sidechain from the kick.
        val bass = MusicOps.addInstrumentTrack(p, MusicInstrumentSpec.synth("sub_bass"), "Bas")
        MusicOps.addNotesClip(p, bass.id, 0.0, 8.0, 2.0,
            notes = listOf(MNote(33, 0.0, .75), MNote(33, 1.5, .5), MNote(36, 3.0, .75),
                   MNote(41, 4.0, 1.5), MNote(43, 6.0, 1.5)))
        // Amount 0.6 and 0.15 feed the same MSidechain as in the sidechain test, keyed to the drum
        // track's id.
        bass.sidechain = MSidechain(drums.id, 0.6f, 0.15f)
        // Pad with a riser and a progression.
        val pad = MusicOps.addInstrumentTrack(p, MusicInstrumentSpec.synth("warm_pad"), "Akorlar")
        // The progression i–VI–III–VII fills an 8-long clip, with 2.0 and 4 as in the load test's
        // call.
        MusicOps.addProgression(p, MusicOps.addNotesClip(p, pad.id, 0.0, 8.0).id,
            listOf("i", "VI", "III", "VII"), 2.0, 4)
        pad.sendA = 0.35f
        pad.eq = MEq(-6f)
        MusicOps.autoShape(p, pad.id, "riser", 0.0, 4.0)
        MusicOps.setSection(p, 0.0, SectionKind.INTRO)
        MusicOps.setSection(p, 4.0, SectionKind.DROP)
        // The master has a limiter on. The stem test replaces it with a plain MFx() before
        // comparing sums.
        p.master = MFx(limiter = true)
        return p
    }
}
