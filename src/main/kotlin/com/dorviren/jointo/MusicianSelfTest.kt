/*
 * Runs a set of repeatable checks on the musician mode: pitch detection, metronome click
 * placement, punch-in recording, take storage and comping, loopback latency estimation, MIDI event
 * timing, silent-microphone detection, device listing, translation tables and rendered panel
 * screenshots. Each block goes to the caller's check function with a label and returns a short
 * summary string. Failures inside a block surface as exceptions from the standard check and error
 * calls. The blocks share only the output directory and the global I18n language, and each block
 * that changes the language resets it to Turkish in a finally clause. Test signals are synthesized
 * locally, and the device block is the one that opens a real input.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import java.io.File
import java.util.Random
import javax.sound.sampled.AudioSystem
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sin
import org.jetbrains.skia.Bitmap
import org.json.JSONObject

/** Müzisyen modunun otomatik denetimleri (perde denetleyicisi, metronom,
 * punch-in, take'ler, comping, gecikme ölçümü, MIDI olay arabelleği, izinsiz
 * mikrofon uyarısı, aygıtlar, dil metinleri ve arayüz). */
object MusicianSelfTest {

    /**
     * Each call to the check parameter passes a label and a block that returns the summary. The
     * Boolean-first check(...) { } calls inside the blocks resolve to the standard library's
     * check, which throws IllegalStateException with the lazily built message.
     */
    fun run(outDir: File, check: (String, () -> String) -> Unit) {
        // The PNG screenshots and the WAV file go into a "musician" subfolder; mkdirs does nothing
        // when the folder already exists.
        val dir = File(outDir, "musician").apply { mkdirs() }

        // Temel + iki harmonikli test sesi.
        fun tone(hz: Double, sr: Int, n: Int, phase: Double = 0.3): FloatArray {
            // Sums a fundamental with its 2nd and 3rd harmonics at amplitudes 0.50, 0.25 and 0.12,
            // so the peak stays under 0.87 and the fundamental is the strongest partial; only the
            // fundamental's phase can be changed.
            val out = FloatArray(n)
            for (i in 0 until n) {
                val t = i.toDouble() / sr
                out[i] = (0.50 * sin(2 * PI * hz * t + phase) +
                    0.25 * sin(2 * PI * 2 * hz * t + 1.1) +
                    0.12 * sin(2 * PI * 3 * hz * t + 2.0)).toFloat()
            }
            return out
        }

        // Bilinen sinyalde perde denetimi: A4 / E2 / C5 ±1 sent doğru mu
        // (referans perdeye göre de).
        check("müzisyen: akort A4 / E2 / C5 ±1 sent (YIN)") {
            // Each target note is detuned by 0, +7, −13 and +24 cents, using the frequency factor
            // 2^(cents/1200); for example, +24 cents multiplies the frequency by about 1.0140.
            val sr = 48000
            val cases = ArrayList<String>()
            for (name in listOf("A4", "E2", "C5")) {
                val midi = Tuner.parseNote(name)!!
                for (cents in listOf(0.0, 7.0, -13.0, 24.0)) {
                    val hz = Tuner.noteHz(midi) * 2.0.pow(cents / 1200.0)
                    // 4096 samples last about 85 ms at 48 kHz, so E2 gives the detector only about
                    // seven periods.
                    val det = Tuner.detect(tone(hz, sr, 4096), sr.toDouble()) ?: error("$name $cents: perde yok")
                    val r = Tuner.reading(det.hz)
                    // The note and the cents are checked separately; the ±1 cent tolerance is
                    // about 0.06 % in frequency.
                    check(r.midi == midi) { "$name $cents: nota ${r.label}" }
                    check(abs(r.cents - cents) <= 1.0) { "$name $cents: ${fmt("%.2f", r.cents)} sent" }
                    // Only the undetuned readings go into the summary string.
                    if (cents == 0.0) cases.add("$name ${fmt("%+.2f", r.cents)}¢")
                }
            }
            // A=432 referansıyla okuma
            val r432 = Tuner.reading(Tuner.detect(tone(432.0, sr, 4096), sr.toDouble())!!.hz, 432.0)
            check(r432.label == "A4" && abs(r432.cents) <= 1.0 && r432.inTune) { "A=432: ${r432.label} ${r432.cents}" }
            // Sessizlik → perde yok (hayalet nota yok)
            check(Tuner.detect(FloatArray(4096), sr.toDouble()) == null) { "sessizlikte perde" }
            // Gürültü → güvenilir perde yok
            val noise = Random(7).let { r -> FloatArray(4096) { (r.nextGaussian() * 0.30).toFloat() } }
            // The check passes when detect returns null (null != false) or returns a clarity below
            // 0.8. It fails only for a noise reading with clarity 0.8 or more. Seed 7 makes the
            // noise the same on every run.
            check(Tuner.detect(noise, sr.toDouble())?.let { it.clarity < 0.8 } != false) { "gürültüde güvenli perde" }

            // Akışlı denetleyici: 256 örneklik parçalarla beslenince E2 +5 sent okur
            val tuner = TunerSession(sr.toDouble())
            val src = tone(Tuner.noteHz(40) * 2.0.pow(5.0 / 1200.0), sr, sr / 2)
            // feed takes the source array, the frame count, the channel count and the start
            // offset, so the chunks are read in place rather than sliced.
            for (off in src.indices step 256) tuner.feed(src, min(256, src.size - off), 1, off)
            // latest is null until the session has produced a reading, and error turns that into a
            // failure.
            val reading = tuner.latest ?: error("akış okuması yok")
            check(reading.label == "E2" && abs(reading.cents - 5.0) <= 1.0) {
                "akış ${reading.label} ${reading.cents}"
            }
            cases.joinToString(", ") + "; A=432 ok; akış E2 ${fmt("%+.2f", reading.cents)}¢"
        }

        // Metronom tıklarının örnek konumları ve vurgu; tık öncesi sessiz;
        // ön sayım ofseti.
        check("müzisyen: metronom tık konumları (örnek doğruluğunda), vurgu, ön sayım") {
            val sr = 48000
            // At 120 BPM one beat is 60/120·48 000 = 24 000 frames, and a 4/4 bar is 96 000
            // frames.
            val metro = Metronome(120.0, 4)
            // 120 BPM, 4 sn: yarım saniyede bir tık, ölçü başları vurgulu.
            val clicks = metro.clicks(sr, 0L, 4L * sr)
            check(clicks.size == 8 && clicks.withIndex().all { (k, c) ->
                c.frame == k * 24_000L && c.accent == (k % 4 == 0) && c.beat == k % 4
            }) { "120 BPM: ${clicks.map { it.frame }}" }
            // 97 BPM: bir dakika boyunca kayma birikmez.
            val m97 = Metronome(97.0, 3)
            val c97 = m97.clicks(44_100, 0L, 60L * 44_100)
            check(c97.withIndex().all { (k, c) -> c.frame == (k * 44_100.0 * 60 / 97).roundToLong() }) { "97 BPM kayma" }
            // Clicks k = 0..96 fall before 2 646 000, and k = 97 lands exactly on the end. In 3/4
            // the accented clicks are k = 0, 3, …, 96, which makes 33.
            check(c97.size == 97 && c97.count { it.accent } == 33) { "97 BPM sayısı ${c97.size} / vurgu ${c97.count { it.accent }}" }
            // Ön sayım: 2 ölçü 4/4 @120 → 4 sn önden başlar; çıkışın 1. kanalı (stereo).
            val sess = TakeRecorder(RecordConfig(sampleRate = sr), metro, 2)
            check(sess.transportStart == -192_000L) { "ön sayım başlangıcı ${sess.transportStart}" }
            // 288 000 frames cover the 192 000-frame count-in plus 2 s of recording. That
            // recording holds clicks at 0, 24 000, 48 000 and 72 000, so 8 + 4 = 12 clicks are
            // expected.
            val total = 288_000
            val outLog = FloatArray(total)
            // Holds 256 interleaved stereo frames. Only the left channel (even indices) is copied
            // into outLog, whose index 0 stands for transport frame −192 000.
            val outStereo = FloatArray(512)
            val rendered = ArrayList<Click>()
            var off = 0
            while (off < total) {
                // Cleared before every block so outLog shows only what that block rendered.
                outStereo.fill(0f)
                val n = min(256, total - off)
                rendered.addAll(sess.renderOutput(outStereo, n, 2))
                for (i in 0 until n) outLog[off + i] = outStereo[i * 2]
                off += n
            }
            check(rendered.size == 12 && rendered.first().frame == -192_000L && rendered.first().bar == -2 && rendered.first().accent) {
                "tık listesi ${rendered.size} ${rendered.firstOrNull()}"
            }
            for (c in rendered) {
                // Converts a click's transport frame to a log index; for example, frame 24 000
                // becomes 24 000 + 192 000 = 216 000.
                val at = (c.frame - sess.transportStart).toInt()
                // The sample before the click and the click's first sample must be zero, and the
                // next one non-zero, which pins the onset to the exact frame. Sample 40 must match
                // the metronome's own waveform within 1e-6.
                check(at == 0 || outLog[at - 1] == 0f) { "tık öncesi sessiz değil @${c.frame}" }
                check(outLog[at] == 0f && outLog[at + 1] != 0f) { "tık başlangıcı kaymış @${c.frame}" }
                check(abs(outLog[at + 40] - metro.clickSample(40, c.accent, sr)) < 1e-6) { "tık dalgası @${c.frame}" }
            }
            // Vurgu ayırt edilir...
            val accentPk = (0 until 1000).maxOf { abs(outLog[it]) }
            val normPk = (24_000 until 25_000).maxOf { abs(outLog[it]) }
            check(accentPk > normPk * 1.4) { "vurgu ayırt edilmiyor" }
            // ...ve kayıtta tık kapalıyken yalnız ön sayım tıkları (negatif kareler) çalar.
            val off2 = TakeRecorder(RecordConfig(sampleRate = sr), metro, 1, clickWhileRecording = false)
            val quiet = ArrayList<Click>()
            val buf2 = FloatArray(1024)
            repeat(375) { buf2.fill(0f); quiet.addAll(off2.renderOutput(buf2, 512, 2)) }
            check(quiet.size == 4 && quiet.all { it.frame < 0L }) { "kayıtta tık kapalıyken ${quiet.size}" }
            "120/97 BPM kesin; ön sayım 2 ölçü (${rendered.size} tık), vurgu " +
                "${fmt("%.2f", accentPk / normPk)}×"
        }

        // Punch-in: yalnız aralığa yazma — gecikme telafili, çok kanallı seçimde
        // doğru kaynak kanallar; punch'sız kayıt, seviye ölçer ve WAV yazımı.
        check("müzisyen: punch-in aralığına yazma (gecikme telafili, çok kanallı seçim)") {
            val sr = 48000
            val ch = 4
            val metro = Metronome(120.0, 4)
            // Kanal ve konuma göre ayırt edilebilir örnek değeri.
            fun v(c: Int, i: Long) = i % 9973 / 9973f + c
            val log = ArrayList<String>()
            for (latency in listOf(0, 480, 1013)) {
                val cfg = RecordConfig(deviceChannels = ch, selected = listOf(1, 3), sampleRate = sr)
                // Bars count from 1. Bar 3 starts after 2·96 000 = 192 000 frames, and the range
                // ends at the start of bar 5 (384 000), giving a length of 192 000.
                val punch = PunchRange.bars(3, 5, metro, sr)
                check(punch.inFrame == 192_000L && punch.outFrame == 384_000L) { "ölçü→kare $punch" }
                // The block repeats for latencies of 0, 480 and 1013 frames; the latency shifts
                // which input frame lands on each transport frame.
                val sess = TakeRecorder(cfg, metro, 1, punch, latency, 96_000L)
                var read = 0L
                val block = FloatArray(256 * ch)
                // Feeds 4-channel interleaved blocks until the recorder reports the punch range
                // done. The 10 000 000-frame cap turns a punch that never ends into a failure
                // instead of an endless loop.
                while (!sess.punchDone) {
                    for (i in 0 until 256) for (c in 0 until ch) block[i * ch + c] = v(c, read + i)
                    sess.processInput(block, 256)
                    read += 256
                    check(read < 10_000_000L) { "punch bitmedi" }
                }
                // Aralık bittikten sonra gelen girdi take'e yazılmamalı.
                repeat(10) {
                    for (i in 0 until 256) for (c in 0 until ch) block[i * ch + c] = v(c, read + i)
                    sess.processInput(block, 256)
                    read += 256
                }
                val take = sess.finish("p") ?: error("take yok")
                // The take must start at the punch in-point and be exactly punch.length frames
                // long. It must hold only the two selected channels, in the order 1 then 3.
                check(take.startFrame == punch.inFrame && take.frames.toLong() == punch.length && take.channels.size == 2) {
                    "take ${take.startFrame}+${take.frames}×${take.channels.size}"
                }
                check(take.sourceChannels == listOf(1, 3)) { "kaynak kanallar" }
                for (probe in listOf(0L, 1L, 4999L, punch.length - 1L)) {
                    // Transport frame inFrame + probe was read at input index frame −
                    // transportStart, and latency delays the matching input by that many frames.
                    // For example, latency 480 and probe 0 give 192 000 − transportStart + 480.
                    val inIdx = punch.inFrame + probe - sess.transportStart + latency
                    check(take.channels[0][probe.toInt()] == v(1, inIdx) &&
                        take.channels[1][probe.toInt()] == v(3, inIdx)) {
                        "lat $latency k $probe: ${take.channels[0][probe.toInt()]} ≠ ${v(1, inIdx)}"
                    }
                }
                log.add("$latency kare")
            }

            // Punch'sız kayıt: ön sayımdan sonra baştan sona; ölçer.
            val sessAll = TakeRecorder(RecordConfig(sampleRate = sr), metro, 1, startFrame = 0L)
            val blk2 = FloatArray(1024) { 0.25f }
            // blk2 gives 1024 values per 512 frames, two per frame, all 0.25. 300 blocks make 153
            // 600 frames; the one-bar count-in takes the first 96 000, leaving 57 600 recorded
            // frames.
            repeat(300) { sessAll.processInput(blk2, 512) }
            val take = sessAll.finish("x")!!
            check(take.startFrame == 0L && take.frames == 57_600) { "punch'sız take ${take.startFrame}+${take.frames}" }
            // The first channel of the peak meter must report the 0.25 input level within ±0.01.
            check(sessAll.meter.peak[0] in 0.24f..0.26f) { "seviye ölçer ${sessAll.meter.peak[0]}" }
            // Yazma yolu (JDK ile geri okunur): stereo, 24 bit.
            val wav = File(dir, "take.wav")
            // Two channels of 4800 frames, the second silent. AudioSystem reads the file back to
            // confirm 2 channels, 24-bit samples and the frame count.
            val mono = Take("w", "w", 0L, sr, arrayOf(FloatArray(4800) { sin(it * 0.05).toFloat() * 0.5f }, FloatArray(4800)))
            mono.writeWav(wav)
            val af = AudioSystem.getAudioFileFormat(wav)
            check(af.format.channels == 2 && af.format.sampleSizeInBits == 24 && af.frameLength == 4800) {
                "wav ${af.format} ${af.frameLength}"
            }
            "gecikme ${log.joinToString("/")}: aralık dışı yazılmadı; punch'sız " +
                "${take.frames} kare; WAV 24 bit"
        }

        // Take saklama: en iyi take ve öneri; comping parçaları; JSON; silme.
        check("müzisyen: take saklama, en iyi take ve comping") {
            val sr = 48000
            // Sabit seviyeli 1 sn'lik mono take.
            fun mk(id: String, level: Float, stamp: Long) = Take(
                id, id, 0L, sr, arrayOf(FloatArray(sr) { level }), createdAt = stamp
            )
            val lane = CompLane(sr)
            val ta = mk("t1", 0.1f, 1); val tb = mk("t2", 0.2f, 2); val tc = mk("t3", 1f, 3)
            lane.add(ta); lane.add(tb); lane.add(tc)
            // The first take added must become the best take.
            check(lane.bestId == "t1") { "ilk take en iyi değil" }
            // A take at level 1.0 must be flagged as clipped, and one at 0.1 must not.
            check(tc.clipped && !ta.clipped) { "kırpılma algısı" }
            // Öneri: en çok yıldız alan kırpılmamış take (t3 kırpılmış).
            lane.rate("t2", 4)
            lane.rate("t3", 5)
            // t3 has the highest rating (5) but is clipped, so the suggestion must fall to t2,
            // rated 4.
            check(lane.suggestBest()?.id == "t2") { "öneri ${lane.suggestBest()?.id} (kırpılmış t3 öne geçmemeli)" }
            lane.chooseBest("t1")
            // Parçalar: t1, t2, t1, t3, kalan t1
            lane.setSegment(12_000L, 24_000L, "t2")
            lane.setSegment(30_000L, 36_000L, "t3")
            check(lane.segments.map { it.takeId } == listOf("t1", "t2", "t1", "t3", "t1")) { "parçalar ${lane.segments}" }
            // Çıkış: parça içinde sabit değer, sınırlarda geçiş.
            val out = lane.render(0, 0L, sr.toLong(), 64)
            check(abs(out[6_000] - 0.1f) < 1e-6 && abs(out[18_000] - 0.2f) < 1e-6 &&
                abs(out[27_000] - 0.1f) < 1e-6 && abs(out[33_000] - 1f) < 1e-6) { "comp değerleri" }
            // Sınırdaki geçiş yumuşak, sıçrama yok.
            val mid = out[12_000]
            check(mid > 0.1f && mid < 0.284f) { "geçiş $mid" }
            check((11_968 until 12_032).all { abs(out[it + 1] - out[it]) < 0.02f }) { "geçişte sıçrama" }
            // Kalıcılık (JSON): ses verisi dışarıdan id ile çözülür.
            val audios = mapOf("t1" to ta.channels, "t2" to tb.channels, "t3" to tc.channels)
            // The JSON is turned into text and parsed again, as a file round trip would be. The
            // lambda resolves each take id to its channel arrays. Ratings [0, 4, 5] show that t1
            // kept 0.
            val back = CompLane.fromJson(JSONObject(lane.toJson().toString())) { audios[it] }
            check(back.bestId == "t1" && back.segments == lane.segments &&
                back.takes.map { it.rating } == listOf(0, 4, 5)) { "json" }
            // Silinen take parçalardan çıkar; en iyi t2'ye geçer.
            back.remove("t1")
            check(back.bestId == "t2" && back.segments.none { it.takeId == "t1" }) {
                "silince en iyi ${back.bestId}"
            }
            "3 take, öneri t2, 5 parçalı comp, json ok"
        }

        // Gecikme ölçümü: yapay gecikmeli döngüde ±2 ms; ardından telafi.
        check("müzisyen: gecikme ölçümü (yapay gecikmeli döngü ±2 ms) ve telafi") {
            val sr = 48000
            val burst = LatencyProbe.signal(sr)
            val rnd = Random(11)
            val detected = ArrayList<String>()
            for (delayMs in listOf(2.9, 11.7, 42.25, 187.3, 410.0)) {
                // Kesirli gecikme, alçak geçiren süzgeç ve hafif gürültülü döngü.
                val delay = delayMs * sr / 1000.0
                val whole = delay.toInt()
                val frac = (delay - whole).toFloat()
                // The recording is the burst length plus 0.6 s of Gaussian noise (σ 0.01), enough
                // for the longest delay of 410 ms (19 680 frames). Seed 11 keeps the noise
                // repeatable.
                val rec = FloatArray(burst.size + sr * 6 / 10) { (rnd.nextGaussian() * 0.01).toFloat() }
                var lp = 0f
                for (i in burst.indices) {
                    val a = burst[i]
                    val b = if (i > 0) burst[i - 1] else 0f
                    // Interpolates between the current and previous burst samples by frac, then
                    // runs a one-pole low-pass with coefficient 0.6 and adds the result at 0.30
                    // gain. Samples past the end of rec are dropped.
                    lp += 0.6f * (a * (1 - frac) + b * frac - lp)
                    if (whole + i < rec.size) rec[whole + i] += 0.30f * lp
                }
                val est = LatencyProbe.estimate(burst, rec, sr) ?: error("$delayMs ms: bulunamadı")
                // 2 ms is 96 frames at 48 kHz.
                check(abs(est.ms - delayMs) <= 2.0) { "$delayMs ms → ${fmt("%.2f", est.ms)}" }
                detected.add(fmt("%.1f→%.2f", delayMs, est.ms))
            }
            // Bağlanmamış (yalnız gürültü) sinyalde sonuç yok.
            val silence = FloatArray(burst.size + sr / 2) { (rnd.nextGaussian() * 0.1).toFloat() }
            check(LatencyProbe.estimate(burst, silence, sr) == null) { "döngüsüzde sonuç" }
            // Telafi: çıkış, girişe 1234 karelik gecikmeyle döner; telafiyle
            // tıklar take'te ızgaraya oturur.
            val comp = 1234
            val metro = Metronome(120.0, 4)
            val sess = TakeRecorder(RecordConfig(deviceChannels = 1, sampleRate = sr), metro, 1, latencyFrames = comp)
            // A FIFO pre-filled with 1234 zeros delays the left output channel by exactly 1234
            // frames before it is fed back as mono input.
            val line = ArrayDeque<Float>().also { repeat(comp) { _ -> it.addLast(0f) } }
            val o2 = FloatArray(512)
            val dry = FloatArray(256)
            // 750 blocks of 256 frames make 192 000 frames: one bar of count-in and one bar of
            // recording. The recorded clicks at 0, 24 000 and 48 000 are checked.
            repeat(750) {
                o2.fill(0f)
                sess.renderOutput(o2, 256, 2)
                for (i in 0 until 256) {
                    line.addLast(o2[i * 2]); dry[i] = line.removeFirst()
                }
                sess.processInput(dry, 256)
            }
            val take = sess.finish("loop")!!
            for (k in 0 until 3) {
                val at = k * 24_000
                // With latencyFrames equal to the loop delay, each click must start exactly on its
                // grid frame in the take: zero at the frame, non-zero just after, and zero just
                // before.
                check(take.channels[0][at] == 0f && take.channels[0][at + 1] != 0f && (at == 0 || take.channels[0][at - 1] == 0f)) {
                    "telafili tık $k kaymış"
                }
            }
            "${detected.joinToString(", ")} ms; telafi $comp kare → tıklar ızgarada"
        }

        // MIDI olay arabelleği: örnek doğruluğunda zamanlama, sustain olayı,
        // velocity 0 → nota bırakma, aynı nota yeniden basılırsa yeni nota.
        check("müzisyen: MIDI olay arabelleği zamanlaması, sustain, velocity 0") {
            val sr = 48_000.0
            val buf = MidiRecordBuffer(sr)
            val anchor = 5_000_000_000L
            // Maps the nanosecond timestamp anchor to frame −96 000, so b0 = anchor + 2 s falls on
            // frame 0 at 48 kHz.
            buf.sync(anchor, -96_000L)  // anchor anı = kare -96000
            // Silahlanmamışken yazılmaz, basılı notalar yine izlenir.
            buf.push(0x90, 60, 100, anchor)
            check(buf.events().isEmpty() && buf.held.contains(60)) { "silahsızken yazıldı" }
            buf.push(0x80, 60, 0, anchor)
            buf.armed = true
            val ns = 1_000_000_000L
            val b0 = anchor + 2 * ns                              // kare 0
            buf.push(0x90, 60, 90, b0)
            // 20 834 ns × 48 000 / 10^9 ≈ 1.00003 frames, which gives frame 1.
            buf.push(0x90, 64, 70, b0 + 20_834)                   // ~1 kare sonra
            buf.push(0xB0, 64, 127, b0 + ns / 4)                  // pedal bas
            buf.push(0x80, 60, 0, b0 + ns / 2)
            // ns / 48 000 is 20 833 in integer division, so three of them make 62 499 ns ≈ 2.99995
            // frames. The expected frame 24 003 needs rounding to nearest; truncation would give
            // 24 002.
            buf.push(0x90, 64, 0, b0 + ns / 2 + ns / 48_000 * 3)  // velocity 0 = bırakma, 3 kare sonra
            buf.push(0xB0, 64, 0, b0 + ns)                        // pedal bırak
            buf.push(0x91, 67, 50, b0 + ns + ns / 8)              // kanal 2
            buf.push(0x91, 67, 60, b0 + ns + ns / 4)              // yeniden basış → yeni nota
            buf.push(0x81, 67, 0, b0 + 2 * ns)
            // 0x90/0x80 is MIDI channel 1 and 0x91/0x81 is channel 2. The program change 0xC0 is
            // the only one of the ten armed pushes that must not be stored, hence 9 events.
            buf.push(0xC0, 5, 0, b0 + 2 * ns)                     // program change kaydedilmez
            val ev = buf.events()
            check(ev.size == 9) { "olay sayısı ${ev.size}" }
            // Event 2 is the pedal press at 0.25 s, which is 12 000 frames. Event 4 is the
            // velocity-0 note-on, stored as NOTE_OFF.
            check(ev[0].frame == 0L && ev[1].frame == 1L && ev[2].kind == MidiEvent.Kind.SUSTAIN && ev[2].frame == 12_000L) {
                "kareler ${ev.map { it.frame }}"
            }
            check(ev[4].kind == MidiEvent.Kind.NOTE_OFF && ev[4].frame == 24_003L) { "velocity 0 ${ev[4]}" }
            // Notalar: 60 ve 64 pedal bırakılınca biter, 67 yeniden basışla ikiye bölünür
            val notes = buf.notes(100_000L)
            check(notes == listOf(
                MidiNote(60, 90, 0, 0, 48_000),
                MidiNote(64, 70, 0, 1, 48_000),
                MidiNote(67, 50, 1, 54_000, 60_000),
                MidiNote(67, 60, 1, 60_000, 96_000),
            )) { "notalar $notes" }
            // frameAt uses the same mapping: b0 + 1 s gives 48 000.
            check(buf.frameAt(b0 + ns) == 48_000L) { "frameAt" }
            // Yeniden eşleme: yeni anchor ve kare
            buf.sync(anchor + 10 * ns, 400_000L)
            buf.push(0x90, 72, 1, anchor + 10 * ns + ns / 100)  // +0.01 sn
            check(buf.events().last().frame == 400_480L) { "yeniden eşleme ${buf.events().last().frame}" }
            "9 olay örnek doğruluğunda; sustain/velocity 0/yeniden basma eşleşti"
        }

        // İzinsiz mikrofon hep tam sıfır akış verir; ~1 sn sonra tek bir uyarı,
        // gürültü tabanında yanlış alarm yok.
        check("müzisyen: izinsiz mikrofon (hep tam sıfır akış) uyarısı") {
            val sr = 48_000
            val g = InputSilenceGuard(sr)
            // 480 stereo frames are 10 ms at 48 kHz, so each feed call moves the guard on by 10
            // ms. listOf(1) makes the second channel the watched one.
            val buf = FloatArray(480 * 2)
            var alarms = 0
            // 0.9 sn tam sıfır: eşiğin altında, uyarı yok
            repeat(90) { if (g.feed(buf, 480, 2, listOf(1))) alarms++ }
            check(!g.suspected && alarms == 0) { "erken tetiklendi" }
            // Toplam ~1.1 sn → tek uyarı
            repeat(20) { if (g.feed(buf, 480, 2, listOf(1))) alarms++ }
            check(g.suspected && alarms == 1) { "tetiklenmedi ($alarms)" }
            // Dinlenen kanalda en küçük 16 bit adım gelince kalkar
            val one = FloatArray(480 * 2).also { it[101] = 1f / 32768f }
            g.feed(one, 480, 2, listOf(1))
            check(!g.suspected && g.heard) { "ses gelince kalkmadı" }
            // Seyrek en küçük adımlar (gürültü tabanı) alarm üretmez.
            val floorGuard = InputSilenceGuard(sr)
            // Only odd indices (channel 1) divisible by 7 are non-zero, which gives one smallest
            // step every 7 frames. Two seconds of this must never count as a silent microphone.
            val floor = FloatArray(480 * 2) { i -> if (i % 2 == 1 && i % 7 == 0) 1f / 32768f else 0f }
            repeat(200) { floorGuard.feed(floor, 480, 2, listOf(1)) }
            check(!floorGuard.suspected) { "gürültü tabanında yanlış alarm" }
            // Yalnız seçilmemiş kanalda ses varsa yine de uyarı verilir.
            val guard = InputSilenceGuard(sr)
            // 0.3 is on channel 0 only, while channel 1 is watched; 1.2 s of this must raise the
            // alarm.
            val wrongChannelOnly = FloatArray(480 * 2) { i -> if (i % 2 == 0) 0.3f else 0f }
            repeat(120) { guard.feed(wrongChannelOnly, 480, 2, listOf(1)) }
            check(guard.suspected) { "seçilmemiş kanal sesi izin sayıldı" }

            // Uçtan uca: 1 sn geçince tost + şerit (platforma göre metin)
            val shots = ArrayList<String>()
            try {
                // TR and DE run with the macOS hint text and EN without it, so both platform texts
                // are covered, each with at least one non-Turkish language.
                for ((l, mac) in listOf(Lang.TR to true, Lang.EN to false, Lang.DE to true)) {
                    I18n.set(l)
                    val st = MusicianState(live = false).apply {
                        macHints = mac; levels = floatArrayOf(0f); holds = floatArrayOf(0f); clips = booleanArrayOf(false)
                    }
                    // 110 mono blocks of 480 zeros give the state's guard 1.1 s of silence, and
                    // poll then turns the alarm into the toast.
                    repeat(110) { st.engine.silence.feed(FloatArray(480), 480, 1, listOf(0)) }
                    st.poll()
                    val t = st.toast ?: error("$l: toast yok")
                    check(st.noInput && t.error && t.holdMs >= 8000L) { "$l: uyarı açılmadı" }
                    val expected = if (mac) "Mikrofon izni yok: Sistem Ayarları › Gizlilik ve Güvenlik › Mikrofon › Jointo"
                    else "Mikrofon izni yok: Ayarlar › Gizlilik › Mikrofon"
                    // The toast must equal the translation of the Turkish source. Outside TR it
                    // must also differ from that source, which shows a real translation was used.
                    check(t.text == mx(expected) && (l == Lang.TR || t.text != expected)) { "$l metin: ${t.text}" }
                    // With macHints the device text must end with the restart hint; without it,
                    // the text must not mention the app at all.
                    check(!mac || st.devicesFoundText().endsWith(mx("Yeni aygıt görünmüyorsa Jointo'yu yeniden başlat."))) { "$l: MIDI ipucu yok" }
                    check(mac || !st.devicesFoundText().contains("Jointo")) { "$l: Windows'ta MIDI ipucu" }
                    // A second poll must keep the same toast stamp, so the warning is raised once,
                    // not on every poll.
                    st.poll()
                    check(st.toast?.stamp == t.stamp) { "uyarı her yoklamada yinelendi" }
                    // Screenshots are taken only for TR and EN; DE only exercises the texts.
                    if (l != Lang.DE) {
                        val scene = ImageComposeScene(1280, 860, Density(1f)) {
                            JointoTheme { MusicianPanel(st, Modifier.fillMaxSize()) }
                        }
                        try {
                            var img = scene.render(0L)
                            // Renders five frames at 0, 50, 100, 150 and 200 ms (times are in
                            // nanoseconds) so animations move forward before the last frame is
                            // saved.
                            for (i in 1 until 5) img = scene.render(i * 50_000_000L)
                            val f = File(dir, "musician_nomic_${l.code}.png")
                            f.writeBytes(img.encodeToData()!!.bytes)
                            shots.add(f.name)
                        } finally {
                            scene.close()
                        }
                    }
                }
            } finally {
                // Restores Turkish even on failure, so later checks see the default language.
                I18n.set(Lang.TR)
            }
            "1 sn sıfırda tetik, gürültü tabanında yok; toast + şerit (mac/win metni); ${shots.joinToString(", ")}"
        }

        // Aygıt envanteri (donanımsız ortamda varlık denetlenmez; giriş + MIDI
        // listele, varsa kısa bir açılış denemesi de).
        check("müzisyen: aygıtlar (ses girişi + MIDI; yoksa atlanır)") {
            // No device count is required, so the check passes on machines with no audio or MIDI
            // hardware.
            val ins = AudioInputs.devices()
            val midis = MidiInput.devices()
            val parts = ArrayList<String>()
            parts.add("${ins.size} giriş: " + ins.take(4).joinToString(", ") { "${it.name} (${it.maxChannels} ch, ${it.sampleRates.joinToString("/")})" })
            parts.add("${midis.size} MIDI: " + midis.take(4).joinToString(", ") { it.name })
            if (ins.isEmpty()) parts.add("ses girişi yok — açma adımı atlandı") else {
                val dev = RecordEngine(RecordConfig(deviceChannels = 1, sampleRate = 48_000))
                // runCatching captures a failure to open the input, and stop is called whatever
                // happened. Only a successful open must have moved the position past 0 within the
                // 400 ms wait.
                val opened = runCatching {
                    dev.startMonitor()
                    Thread.sleep(400)
                    dev.state
                }
                val pos = dev.position
                dev.stop()
                parts.add(opened.fold(
                    onSuccess = { st -> "dinleme açıldı ($st, $pos kare okundu)" },
                    onFailure = { e -> "açılamadı: ${e.message} — atlandı" },
                ))
                if (opened.isSuccess) check(pos > 0L) { "giriş akmıyor" }
            }
            parts.joinToString("; ")
        }

        // Dil paketi eksiksizliği: panelde kullanılan her mx("...") anahtarının
        // 4 dilde de çevirisi (kaynak yoksa tablo anahtarları).
        fun musicianKeys(): Set<String> {
            // The path is relative to the working directory, so the panel source is found only
            // when run from the project root. Otherwise the table's own keys are used, and the
            // check only covers the entries that already exist.
            val panel = listOf(File("src/main/kotlin/com/dorviren/jointo/MusicianPanel.kt"))
                .firstOrNull { it.isFile }
            if (panel != null) {
                // Captures the literal inside mx(" or mxf(", allowing escaped characters such as
                // \". The escapes are kept as written, not unescaped.
                return Regex("""mxf?\("((?:[^"\\]|\\.)*)"""")
                    .findAll(panel.readText()).map { it.groupValues[1] }.toSet()
            }
            return MusicianStrings.table.keys
        }
        check("müzisyen: 5 dil metinleri eksiksiz") {
            val keys = musicianKeys()
            // An entry counts as complete only with exactly 4 strings, none blank. Keys absent
            // from the table count as missing.
            val missing = keys.filter { MusicianStrings.table[it]?.let { a -> a.size == 4 && a.all { s -> s.isNotBlank() } } != true }
            check(missing.isEmpty()) { "eksik: $missing" }
            // Biçim belirteçleri dile göre kaymamalı (%.2f, %d, %s).
            fun spec(s: String) = Regex("%[.0-9]*[dsf]").findAll(s).count()
            val inconsistent = MusicianStrings.table.filter { (k, tr) -> tr.any { spec(it) != spec(k) } }
            check(inconsistent.isEmpty()) { "biçim belirteci uyuşmuyor: ${inconsistent.keys}" }
            "${keys.size} anahtar, ${MusicianStrings.table.size} metin × 4 dil"
        }

        // Arayüz: panelin ekran görüntüsü (sahte durumla, tr ve en).
        check("müzisyen: panel ekran görüntüsü (tr / en)") {
            val shots = ArrayList<String>()
            try {
                for (l in listOf(Lang.TR, Lang.EN)) {
                    I18n.set(l)
                    val state = MusicianState(live = false)
                    // Aygıt seçili, canlı sayaçlar, denetleyicide bir nota, kayıt
                    // sürüyor, 3 take'ten biri en iyi.
                    state.inputs = listOf(AudioInputDevice("demo|Focusrite", "Focusrite Scarlett 4i4", "", 4, listOf(44_100, 48_000, 96_000), null))
                    state.deviceId = "demo|Focusrite"
                    state.deviceChannels = 4
                    state.selected.clear()
                    state.selected.addAll(listOf(0, 1))
                    state.levels = floatArrayOf(0.42f, 0.18f)
                    state.holds = floatArrayOf(0.61f, 0.30f)
                    state.clips = booleanArrayOf(false, false)
                    // 2^0.005 is 6 cents (0.005·1200) above note 57, the A3 the comment names.
                    state.reading = Tuner.reading(Tuner.noteHz(57) * 2.0.pow(0.005)) // A3 +6¢
                    state.state = RecordEngine.State.RECORDING
                    // 504 000 frames at 96 000 per bar is 5.25 bars: the sixth bar, second beat
                    // (beat index 1 below).
                    state.position = 504_000L // ölçü 6, vuruş 2
                    state.beat = 1
                    state.punchOn = true
                    state.autoLatencyMs = 11.7
                    state.manualLatencyMs = -1.5
                    state.midiDevices = listOf(MidiInDevice("Arturia KeyStep 37", "Arturia", "", null))
                    state.midiDeviceId = state.midiDevices[0].id
                    state.midiHeld = setOf(60, 64, 67)
                    state.midiCount = 42
                    val sr = 48_000
                    // Each take is 8 s of a sine at the given level, with a silent second channel.
                    fun take(n: String, level: Float, rt: Int) = Take(n, n, 0L, sr, arrayOf(FloatArray(sr * 8) { sin(it * 0.01).toFloat() * level }, FloatArray(sr * 8)), rt)
                    state.engine.lane.add(take("Take 1", 0.4f, 3))
                    state.engine.lane.add(take("Take 2", 0.7f, 5))
                    state.engine.lane.add(take("Take 3", 1f, 2))      // kırpılmış
                    state.engine.lane.chooseBest("Take 2")            // kullanıcı seçimi
                    state.syncTakes()
                    state.toast = MToastMsg(mx("Kayıt başlıyor…"), true)
                    val st = state
                    val scene = ImageComposeScene(1280, 860, Density(1f)) {
                        JointoTheme { MusicianPanel(st, Modifier.fillMaxSize()) }
                    }
                    try {
                        var img = scene.render(0L)
                        for (i in 1 until 5) img = scene.render(i * 50_000_000L)
                        val f = File(dir, "musician_${l.code}.png")
                        f.writeBytes(img.encodeToData()!!.bytes)
                        shots.add(f.name)
                        // Kayıt sürerken kırmızı düğme gerçekten çizilmiş mi?
                        val bmp = Bitmap.makeFromImage(img)
                        var red = 0
                        for (x in 0 until 1280 step 4) for (y in 0 until 860 step 4) {
                            val pix = bmp.getColor(x, y)
                            if (((pix shr 16) and 0xFF) > 200 && ((pix shr 8) and 0xFF) < 100 && (pix and 0xFF) < 110) red++
                        }
                        check(red > 20) { "kayıt düğmesi (kırmızı) görünmüyor: $red" }
                    } finally {
                        scene.close()
                    }
                }
            } finally {
                // Restores Turkish even if a render fails.
                I18n.set(Lang.TR)
            }
            shots.joinToString(", ")
        }
    }
}
