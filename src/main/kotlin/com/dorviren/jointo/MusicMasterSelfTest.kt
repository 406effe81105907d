/*
 * Runs self-checks for music mastering, compression, 24-bit WAV, gain automation, instrument
 * levels, stem and effect-sound export, and free versus Pro limits. Each case goes to the caller's
 * check callback as a label plus a lambda, and the lambda returns a short summary string. Inside
 * each lambda, Kotlin's check throws as soon as a condition fails. The rms, db and f1 helpers turn
 * rendered 48 kHz buffers into comparable levels and text. Cases write files under outDir, and the
 * Pro case changes the shared MusicPro.override, restoring it in finally.
 */
package com.dorviren.jointo

import java.io.File
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject

/**
 * Müzik mastering, seviye, dışa aktarma ve Pro sınırları için kendi kendine sınamalar.
 */
object MusicMasterSelfTest {
  /**
   * Gives the RMS of x over [a, b) after clamping both ends to the array, so an out-of-range
   * window shrinks instead of throwing. For example, a = -5 and b = 10 on 4 samples becomes 0
   * until 4, and an empty window returns 0.0.
   */
  private fun rms(x: FloatArray, a: Int, b: Int): Double {
    var s = 0.0
    val f = a.coerceIn(0, x.size)
    val t = b.coerceIn(f, x.size)
    for (i in f until t) s += x[i].toDouble() * x[i]
    return if (t > f) sqrt(s / (t - f)) else 0.0
  }

  /**
   * Anything at or below 1e-12 maps to -240 dB, so silence or zero never reaches log10.
   */
  private fun db(x: Double) = if (x <= 1e-12) -240.0 else 20 * log10(x)

  /**
   * Locale.ROOT keeps the decimal point as '.' whatever the device locale is.
   */
  private fun f1(v: Double) = "%.1f".format(Locale.ROOT, v)

  fun run(check: (String, () -> String) -> Unit, outDir: File) {
    check("müzik mastering: tek sınırlayıcı (5 ms ileri bakış, 4× true peak) — tavan −1 / −2 dBTP, hedef −9 / −11 LUFS ±0,5, dinamik korunur") {
      val report = ArrayList<String>()
      // Each pair is a loudness target and a true-peak ceiling, built on its own fresh project so
      // the first normalize cannot affect the second.
      for ((target, ceil) in listOf(-9.0 to -1.0, -11.0 to -2.0)) {
        val p = MusicQuick.build("m", "energetic", "edm", 30, null, 9, false, false)
        p.ceilingDb = ceil
        val r = MusicLoudness.normalize(p, target)
        check(abs(r.integrated - target) <= 0.5) { "$target: ${r.integrated} LUFS" }
        // Allows 0.15 dB of true-peak overshoot above the ceiling.
        check(r.truePeakDb <= ceil + 0.15) { "$target: true peak ${r.truePeakDb} > $ceil" }
        report += "${f1(target)}/${f1(ceil)} → ${f1(r.integrated)} LUFS TP ${f1(r.truePeakDb)}"
      }
      val p = MusicQuick.build("m", "energetic", "edm", 40, null, 5, false, false)
      check(p.master.limiter) { "yeni projede ana sınırlayıcı açık olmalı (tek sınırlayıcı)" }
      // raw swaps the master chain for a default MFx, while loud keeps the generated master and is
      // normalized to −10 LUFS. Comparing their break-to-drop spreads shows whether loudness
      // processing flattened the dynamics.
      val raw = p.copy().also { it.master = MFx() }
      val loud = p.copy()
      MusicLoudness.normalize(loud, -10.0)
      // Son drop ile ilk break arasındaki yükseklik farkı (4 bar, LUFS).
      fun breakDrop(q: MusicProject): Double {
        // Each window is 4 bars of samples at 48000 Hz from the section's bar, and only the end is
        // clipped to the buffer. For example, with bar 16 and barSec 2.0 the window runs from
        // sample 1,536,000 to 1,920,000.
        val m = MusicMix.render(q)
        fun at(s: MSection) = MusicLoudness.measure(
          m.l.copyOfRange((s.bar * q.barSec * 48000).toInt(), ((s.bar + 4) * q.barSec * 48000).toInt().coerceAtMost(m.l.size)),
          m.r.copyOfRange((s.bar * q.barSec * 48000).toInt(), ((s.bar + 4) * q.barSec * 48000).toInt().coerceAtMost(m.r.size)),
        ).integrated
        // first and last throw if the project has no BREAK or no DROP section, which fails this
        // case.
        val br = q.sections.first { it.kind == SectionKind.BREAK }
        val dr = q.sections.last { it.kind == SectionKind.DROP }
        return at(dr) - at(br)
      }
      val rawD = breakDrop(raw)
      val loudD = breakDrop(loud)
      // The mastered spread may shrink by at most 3 dB compared with the raw spread.
      check(loudD >= rawD - 3.0) { "dinamik ezildi: ham ${f1(rawD)} dB → ${f1(loudD)} dB" }
      report.joinToString("; ") + "; ara↔drop farkı ham ${f1(rawD)} dB, −10 LUFS'ta ${f1(loudD)} dB"
    }

    check("müzik mastering: sıkıştırıcı (eşik −20 dBFS, oran 4, yumuşak diz) ve 24 bit WAV") {
      val p = MusicProject(name = "c", bpm = 120.0)
      p.master = MFx()
      val t = MusicOps.addTrack(p)
      // An amplitude of 0.3162 is a −10 dBFS peak, 10 dB over the −20 threshold. A ratio of 4
      // keeps 10/4 = 2.5 dB above the threshold, hence the expected −17.5.
      val x = FloatArray(2 * 48000) { (sin(2 * PI * 440.0 * it / 48000) * 0.3162).toFloat() }
      val f = MusicNames.newFile()
      MusicSynth.writeMono(MusicStore.audio(f), x)
      MusicSamples.forget(f)
      MusicOps.addClip(p, t.id, f, false)
      t.fx = MFx(comp = 0.5f, compThreshold = -20f, compRatio = 4f, compMakeup = 0f)
      val m = MusicMix.render(p, 0.0, toSec = 2.0)
      // Samples 48000–72000 cover 1.0–1.5 s, after the compressor has settled on the steady tone.
      val peak = (48000 until 72000).maxOf { abs(m.l[it]) }.toDouble()
      val outDb = db(peak)
      check(abs(outDb - (-17.5)) <= 0.8) { "çıkış tepesi ${f1(outDb)} dBFS (beklenen −17,5)" }

      val w = File(outDir, "bit24.wav")
      // Holds 4800 samples (0.1 s) at 0.001 amplitude, so 24-bit rounding error is visible against
      // the signal.
      val hot = FloatArray(48000 / 10) { (sin(2 * PI * 1000.0 * it / 48000) * 0.001).toFloat() }
      MusicWav.write(w, hot, hot, bits = 24)
      val hdr = w.readBytes()
      // In the canonical 44-byte header, byte 34 is bits per sample. The size must be 44 + 4800
      // frames × 2 channels × 3 bytes = 28,844.
      check((hdr[34].toInt() and 0xff) == 24 && w.length() == 44L + hot.size * 6) { "24 bit başlık" }
      val back = MusicWav.read(w)!!
      // Eşik: 24 bit adımının üç katı.
      val err = (hot.indices).maxOf { abs(back.l[it] - hot[it]) }.toDouble()
      // 3 / (2^23 − 1) is about 3.6e-7, three steps of the 24-bit scale.
      check(err < 3.0 / ((1 shl 23) - 1)) { "24 bit hassasiyet $err" }
      "−10 dBFS giriş → ${f1(outDb)} dBFS; 24 bit hata ${"%.1e".format(Locale.ROOT, err)}"
    }

    check("müzik seviye: kazanç otomasyonu kanal kazancının çarpanı; gap kalıbı (kanal ve ana çıkış) gerçekten sessiz") {
      val p = MusicProject(name = "g", bpm = 120.0)
      p.master = MFx()
      val t = MusicOps.addTrack(p)
      val x = FloatArray(8 * 48000) { (sin(2 * PI * 220.0 * it / 48000) * 0.3).toFloat() }
      val f = MusicNames.newFile()
      MusicSynth.writeMono(MusicStore.audio(f), x)
      MusicSamples.forget(f)
      MusicOps.addClip(p, t.id, f, false)
      t.gain = 0.5f
      // Two points at 1.0 keep the automation flat, so the result isolates whether the lane
      // multiplies the track gain: 0.5 × 1.0 should give 0.5.
      MusicOps.addAutoPoints(p, t.id, "gain", listOf(
        MAutoPoint(0.0, 1.0f), MAutoPoint(4.0, 1.0f)))
      val bar = p.barSec * 48000
      val m = MusicMix.render(p, 0.0, toSec = 4 * p.barSec)
      // 0.3/√2 is the RMS of the 0.3 sine, so the ratio is the applied gain, measured from half a
      // bar to one bar.
      val g1 = rms(m.l, (0.5 * bar).toInt(), bar.toInt()) / (0.3 / sqrt(2.0))
      check(abs(g1 - 0.5) < 0.02) { "çarpan: $g1" }
      // Re-rendering after the change must give 1.0, which proves the automation is applied on top
      // of the live gain instead of replacing it.
      t.gain = 1f // kazanç değişince otomasyonlu kanal da değişmeli
      val g2 = (rms(MusicMix.render(p, 0.0, toSec = 4 * p.barSec).l,
        (0.5 * bar).toInt(), bar.toInt()) / (0.3 / sqrt(2.0)))
      check(abs(g2 - 1.0) < 0.02) { "kazanç değişince otomasyonlu kanal da değişmeli" }
      // Clearing the lane keeps the earlier gain points from shaping the gap test.
      t.auto.clear()
      // Kanal gap kalıbı.
      MusicOps.autoShape(p, t.id, "gap", 0.0, 2.0, 2.0)
      // Ana çıkış gap kalıbı.
      MusicOps.autoShape(p, null, "gap", 0.0, 4.0, 1.0)
      val g = MusicMix.render(p, 0.0, toSec = 4 * p.barSec)
      val beat = p.beatSec * 48000
      // Gap kenarlarında geçiş payı bırakılır.
      check(rms(g.l, (2 * bar - 2 * beat + 200).toInt(), (2 * bar - 50).toInt()) < 1e-4) {
        "kanal gap sessiz değil"
      }
      // The bar right after the track gap must carry signal again.
      check(rms(g.l, (2 * bar + 200).toInt(), (3 * bar).toInt()) > 0.1) { "gap sonrası ses dönmedi" }
      // The master gap covers the last beat before bar 4, measured with the same edge margins.
      check(rms(g.l, (4 * bar - beat + 200).toInt(), (4 * bar - 50).toInt()) < 1e-4) {
        "ana çıkış gap sessiz değil"
      }
      "kazanç 0,5 × şerit 1 = 0,5; 2 vuruşluk kanal ve 1 vuruşluk ana çıkış sessizliği"
    }

    check("müzik seviye: çalgı kalibrasyonu (hız 0,8'de −18 dBFS ±3 dB; synth hazır ayarları, 909/808, yedek GM)") {
      val report = ArrayList<String>()
      val sr = 48000
      // Pairs are MIDI key and sample offset. For example, sr/4 = 12000 samples = 0.25 s, and each
      // note is released sr/10 = 4800 samples later.
      val drumNotes = listOf(
        36 to 0L, 38 to sr / 4L, 42 to sr / 8L, 42 to 3L * sr / 8,
        36 to sr / 2L, 38 to 3L * sr / 4,
      )
      val instruments = MusicInstrumentSpec.SYNTH_PRESETS.map { MusicInstrumentSpec.synth(it.first) } +
        listOf(MusicInstrumentSpec.drums("909"), MusicInstrumentSpec.drums("808"))
      for (spec in instruments) {
        // !! makes a missing engine fail the case instead of skipping it.
        val e = MusicInstrumentBridge.create(spec)!!
        if (MusicInstrumentSpec.isDrums(spec)) {
          for ((k, at) in drumNotes) {
            e.noteOn(k, 0.8f, at)
            e.noteOff(k, at + sr / 10)
          }
        } else {
          // Bass presets play at MIDI 36 and the others at 60.
          val bass = spec.optString("preset") in setOf("sub_bass", "reese_bass", "acid")
          val midi = if (bass) 36 else 60
          e.noteOn(midi, 0.8f, 0L)
          e.noteOff(midi, sr * 3L / 4)
        }
        val b = FloatArray(2 * sr)
        e.render(b, sr, sr)
        // RMS over the whole 2 s buffer, including the tail after release, is what must land
        // within ±3 dB of −18.
        val lvl = db(sqrt(b.sumOf { it * it.toDouble() } / b.size))
        check(abs(lvl - (-18.0)) <= 3.0) { "${MusicInstrumentSpec.label(spec)}: ${f1(lvl)} dBFS" }
        // Labels by preset, or by model for the drum kits, whose preset is blank.
        report += (spec.optString("preset").ifBlank { spec.optString("model") }) + " ${f1(lvl)}"
      }
      report.joinToString(", ")
    }

    check("müzik çıkış: tek geçişli stem (16 kanal; süre ana karışımın birkaç katını aşmaz) ve efekt sesleri") {
      val p = MusicProSelfTest.demoSong()
      // The 13 added tracks alternate pluck and sub_bass at octaves 3 and 4, each with a send, and
      // together with the demo song they must give 16 stems.
      repeat(13) { i ->
        val t = MusicOps.addInstrumentTrack(p, MusicInstrumentSpec.synth(if (i % 2 == 0) "pluck" else "sub_bass"), "K$i")
        val c = MusicOps.addNotesClip(p, t.id, 0.0, 8.0)
        MusicOps.addProgression(p, c.id, listOf("i", "VI"), barsEach = 4.0,
          octave = 3 + i % 2)
        t.sendA = 0.2f
      }
      for (t in p.tracks) t.gain = 0.3f
      // nanoTime differences divided by 1e6 give milliseconds for the mix and the stem export.
      val t0 = System.nanoTime()
      MusicMix.render(p)
      val mt = (System.nanoTime() - t0) / 1e6
      val t1 = System.nanoTime()
      // A nanoTime suffix gives each run a fresh folder.
      val st = MusicStems.export(p, File(outDir, "stems16-${System.nanoTime()}"))
      val st0 = (System.nanoTime() - t1) / 1e6
      check(st.size == 16) { "stem ${st.size}" }
      // Tek geçişli stem süresi ana karışımın birkaç katını aşmamalı.
      check(st0 < mt * 4 + 1500) { "stem ${st0.toInt()} ms, karışım ${mt.toInt()} ms" }

      val q = MusicProject(name = "fx", bpm = 128.0)
      q.master = MFx()
      val riser = MusicFxSounds.add(q, null, MusicFxSounds.Kind.RISER, atBar = 8.0, bars = 4.0)
      // The riser is placed so that it ends exactly on bar 8, where the impact starts.
      check(abs(riser.startSec + riser.lengthSec - 8 * q.barSec) < 0.01) { "riser bitişi" }
      val imp = MusicFxSounds.add(q, null, MusicFxSounds.Kind.IMPACT, atBar = 8.0)
      check(abs(imp.startSec - 8 * q.barSec) < 1e-6) { "impact başlangıcı" }
      val m = MusicMix.render(q, 0.0)
      // Riser yükseliyor: son çeyrek ilk çeyreğin en az üç katı.
      val a = (riser.startSec * 48000).toInt()
      val b = ((riser.startSec + riser.lengthSec) * 48000).toInt()
      // Splits the riser span into quarters, and the last quarter's RMS must exceed three times
      // the first's.
      val qn = (b - a) / 4
      check(rms(m.l, b - qn, b) > rms(m.l, a, a + qn) * 3) {
        "riser yükselmiyor"
      }
      // Impact 8. barda duyuluyor.
      val ip = (8 * q.barSec * 48000).toInt()
      // 4800 samples are the first 0.1 s from bar 8.
      check(rms(m.l, ip, ip + 4800) > 0.05) { "impact yok" }
      // Her efekt sesinin tepesi 0,5 ile 0,75 arasında.
      MusicFxSounds.Kind.entries.forEach {
        // Every Kind is synthesized directly with the argument 2.0 and checked for a peak between
        // 0.5 and 0.75.
        val s = MusicFxSounds.synth(it, 2.0)
        val peak = s.l.maxOf { v -> abs(v) }
        check(peak in 0.5f..0.75f) { "${it.key} tepe" }
      }
      "16 stem ${st0.toInt()} ms (karışım ${mt.toInt()} ms); 6 efekt sesi"
    }

    check("müzik Pro: ücretsiz plan (MP3 ≤ 3 dk, 8 kanal, stem / MIDI / WAV / LUFS / SF2 kilitli; eski 9 kanallı proje açılır ve çalar) ve Pro") {
      // The previous override is saved so that finally restores it even when a check throws
      // partway through.
      val prev = MusicPro.override
      try {
        MusicPro.override = false
        val p = MusicProject(name = "free", bpm = 120.0)
        // Eight tracks fill the free limit, so adding a ninth must throw MusicProLocked.
        repeat(8) { MusicOps.addInstrumentTrack(p, MusicInstrumentSpec.synth("pluck")) }
        check(runCatching { MusicOps.addTrack(p) }.exceptionOrNull() is MusicProLocked) { "9. kanal eklendi" }
        check(
          runCatching { MusicOps.addInstrumentTrack(MusicProject(), MusicInstrumentSpec.sf2(0)) }
            .exceptionOrNull() is MusicProLocked
        ) { "SF2 kilitsiz" }
        val small = MusicProject(name = "s", bpm = 120.0).also {
          val t = MusicOps.addInstrumentTrack(it, MusicInstrumentSpec.synth("pluck"))
          MusicOps.addNotesClip(it, t.id, 0.0, 4.0, notes = listOf(MNote(60, 0.0, 4.0)))
        }
        val d = File(outDir, "free").apply { mkdirs() }
        check(
          runCatching { MusicMix.export(small, File(d, "a.wav")) }
            .exceptionOrNull() is MusicProLocked
        ) { "WAV kilitsiz" }
        // freeFormat supplies the one export format the free plan accepts, and its ext names the
        // file.
        val fmt = MusicPro.freeFormat()
        check(runCatching { MusicMix.export(small, File(d, "a.${fmt.ext}"), fmt) }.isSuccess) {
          "ücretsiz ${fmt.ext} olmadı"
        }
        // 3 dk üstü dışa aktarma ücretsizde reddedilir.
        val long = MusicProject(name = "l", bpm = 60.0)
        val tl = MusicOps.addInstrumentTrack(long, MusicInstrumentSpec.synth("pluck"))
        MusicOps.addNotesClip(long, tl.id, 0.0, 50.0, notes = listOf(MNote(60, 0.0, 1.0)))
        // The long project must be refused specifically with LONG_EXPORT, not just any lock.
        check(
          runCatching { MusicMix.export(long, File(d, "l.${fmt.ext}"), fmt) }
            .exceptionOrNull().let { it is MusicProLocked && it.feature == MusicFeature.LONG_EXPORT }
        ) { "3 dk sınırı" }
        check(
          runCatching { MusicStems.export(small, d) }.exceptionOrNull() is MusicProLocked &&
            runCatching { MusicMidi.export(small, File(d, "a.mid")) }.exceptionOrNull() is MusicProLocked
        ) { "stem / MIDI kilitsiz" }
        check(runCatching { MusicLoudness.normalize(small, -14.0) }.exceptionOrNull() is MusicProLocked) {
          "LUFS hedefi kilitsiz"
        }
        // Eski proje: JSON'a 9. kanal eklenir; kilit olmadan açılır ve çalar.
        val o = JSONObject(p.toJson().toString())
        o.getJSONArray("tracks").put(MTrack(MusicNames.newId(), "9", 0).toJson())
        val older = MusicProject.from(o)
        check(older.tracks.size == 9 && MusicMix.render(older, toSec = 1.0).l.size == 48000) {
          "eski proje çalmadı"
        }
        // Exporting that nine-track project must be refused with UNLIMITED_TRACKS.
        check(
          runCatching { MusicMix.export(older, File(d, "o.${fmt.ext}"), fmt) }
            .exceptionOrNull().let { it is MusicProLocked && it.feature == MusicFeature.UNLIMITED_TRACKS }
        ) { "9 kanallı dışa aktarma kilitsiz" }
        // Ücretsiz hızlı üretim SF2 kullanmaz; DJ'de yalnız tek deste açık.
        val q = MusicQuick.build("q", "calm", "cinematic", 20, null, 1, false)
        // Free quick builds must not use sf2 instruments, and DJ allows deck 1 but not deck 2.
        check(
          q.tracks.none { MusicInstrumentSpec.type(it.instrument) == "sf2" } &&
            !DjGate.deckAllowed(2) && DjGate.deckAllowed(1)
        ) { "ücretsiz kitaplık / DJ" }
        check(MusicProLocked(MusicFeature.STEMS).message!!.startsWith("Stem export needs Jointo Pro")) { "ileti" }
        // Pro: aynı kararlar tersine döner.
        MusicPro.override = true
        MusicOps.addTrack(p)
        check(p.tracks.size == 9) { "Pro: 9. kanal" }
        MusicMix.export(long, File(d, "l.wav"), bits = 24) // Pro'da WAV ve süre sınırı yok
        check(MusicWav.read(File(d, "l.wav"))!!.seconds > 180.0) { "Pro: uzun WAV" }
        "ücretsiz: ${fmt.ext} ≤ 3 dk, 8 kanal; kilitler ve iletiler doğru; Pro: 9 kanal, ${f1(MusicWav.read(File(d, "l.wav"))!!.seconds)} sn 24 bit WAV"
      } finally {
        MusicPro.override = prev
      }
    }
  }
}
