package com.dorviren.jointo

import com.dorviren.jointo.instruments.DrumMachine
import com.dorviren.jointo.instruments.Instrument
import com.dorviren.jointo.instruments.Instruments
import com.dorviren.jointo.instruments.SampleData
import com.dorviren.jointo.instruments.Sampler
import com.dorviren.jointo.instruments.Synth
import com.dorviren.jointo.instruments.midiHz
import java.io.File
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Music instrument self-checks: the synth, the sampler and the drum machine render audible sound
 * at the pitch they were asked for, stop when released, and come back the same from JSON.
 */
object MusicInstrumentsSelfTest {

    private const val RATE = 48_000

    /** Renders [sec] seconds of [inst] after [play] queued its events; interleaved stereo. */
    private fun render(inst: Instrument, sec: Float, play: (Instrument) -> Unit): FloatArray {
        inst.reset()
        play(inst)
        val frames = (sec * RATE).toInt()
        val out = FloatArray(frames * 2)
        // Rendered in blocks as the audio path does, so events land inside a block too.
        val block = 512
        val buf = FloatArray(block * 2)
        var done = 0
        while (done < frames) {
            val n = minOf(block, frames - done)
            inst.render(buf, n, RATE)
            System.arraycopy(buf, 0, out, done * 2, n * 2)
            done += n
        }
        return out
    }

    /** Left channel of [x] between [from] and [to] seconds. */
    private fun left(x: FloatArray, from: Float, to: Float): FloatArray {
        val a = (from * RATE).toInt(); val b = minOf((to * RATE).toInt(), x.size / 2)
        return FloatArray(maxOf(0, b - a)) { x[2 * (a + it)] }
    }

    private fun rms(x: FloatArray): Float =
        if (x.isEmpty()) 0f else sqrt(x.fold(0.0) { s, v -> s + v * v } / x.size).toFloat()

    /** Positive-going zero crossings per second: the pitch of a plain periodic tone. */
    private fun pitch(x: FloatArray): Float {
        var n = 0
        for (i in 1 until x.size) if (x[i - 1] < 0f && x[i] >= 0f) n++
        return n * RATE / x.size.toFloat()
    }

    /** Writes the render to outDir/instruments/[name].wav for listening. */
    private fun save(outDir: File, name: String, x: FloatArray) {
        val dir = File(outDir, "instruments").apply { mkdirs() }
        val pcm = ShortArray(x.size) { (x[it].coerceIn(-1f, 1f) * 32000).toInt().toShort() }
        Audio.writeWav(Audio.Pcm(pcm, RATE, 2), File(dir, "$name.wav"))
    }

    /**
     * [check] runs each case by name; a block returns its summary and fails by throwing.
     */
    fun run(outDir: File, check: (name: String, block: () -> String) -> Unit) {

        check("enstrüman: synth sinüs A4/A5 doğru perdede, bırakınca susar") {
            val s = Synth()
            // A plain sine from oscillator 1, filter wide open, so the zero crossings give the pitch.
            s.params.osc1Wave = 0; s.params.oscMix = 0f; s.params.cutoff = 18000f
            s.loadJson(s.toJson())
            val res = listOf(69, 81).map { note ->
                val x = render(s, 1.0f) { it.noteOn(note, 0.9f, 0); it.noteOff(note, (0.6f * RATE).toLong()) }
                save(outDir, "synth_$note", x)
                val held = left(x, 0.1f, 0.55f)
                val f = pitch(held)
                val want = midiHz(note.toFloat())
                check(rms(held) > 0.02f) { "synth $note sessiz: rms ${rms(held)}" }
                check(abs(f - want) / want < 0.02f) { "synth $note: $f Hz, beklenen $want Hz" }
                // The default release is 0.25 s, so 0.35 s after the note-off nothing is left.
                val tail = rms(left(x, 0.95f, 1.0f))
                check(tail < 0.002f) { "synth $note bırakınca susmadı: rms $tail" }
                "%d → %.1f Hz".format(note, f)
            }
            "synth: ${res.joinToString()}"
        }

        check("enstrüman: sampler kök notadan oktav üstü iki kat perde") {
            // One second of a 440 Hz sine at 44.1 kHz with root note 69 (A4).
            val src = 44_100
            val wave = FloatArray(src) { (0.5 * sin(2 * PI * 440 * it / src)).toFloat() }
            val smp = Sampler(SampleData(wave, null, src)).apply { rootNote = 69 }
            val root = render(smp, 0.5f) { it.noteOn(69, 1f, 0) }
            val up = render(smp, 0.5f) { it.noteOn(81, 1f, 0) }
            save(outDir, "sampler_69", root); save(outDir, "sampler_81", up)
            val f0 = pitch(left(root, 0.05f, 0.45f))
            val f1 = pitch(left(up, 0.05f, 0.45f))
            check(rms(left(root, 0.05f, 0.45f)) > 0.05f) { "sampler sessiz" }
            check(abs(f0 - 440f) < 9f) { "kök nota $f0 Hz (beklenen 440)" }
            check(abs(f1 - 880f) < 18f) { "oktav üstü $f1 Hz (beklenen 880)" }
            "kök %.1f Hz, oktav üstü %.1f Hz".format(f0, f1)
        }

        check("enstrüman: davul makinesi her parça ses verir, bas davul söner") {
            val d = DrumMachine()
            val quiet = mutableListOf<String>()
            var kickRms = 0f
            for (part in DrumMachine.Part.entries) {
                val x = render(d, 0.6f) { it.noteOn(part.note, 1f, 0) }
                val head = rms(left(x, 0f, 0.1f))
                if (head < 0.005f) quiet += part.key
                if (part == DrumMachine.Part.KICK) {
                    save(outDir, "drums_kick", x)
                    kickRms = head
                    // A one-shot decays: the last 0.1 s is well below the first.
                    val tail = rms(left(x, 0.5f, 0.6f))
                    check(tail < head * 0.5f) { "bas davul sönmedi: $head → $tail" }
                }
            }
            check(quiet.isEmpty()) { "sessiz parçalar: $quiet" }
            // Nothing played, nothing heard.
            val silent = rms(render(d, 0.2f) {})
            check(silent == 0f) { "nota yokken ses: $silent" }
            "${DrumMachine.Part.entries.size} parça ses verdi, bas davul rms %.3f".format(kickRms)
        }

        check("enstrüman: JSON gidiş-dönüş aynı sesi verir") {
            val s = Synth().apply { params.osc1Wave = 1; params.cutoff = 2500f; params.resonance = 0.4f }
            val again = Instruments.fromJson(s.toJson()) ?: error("synth JSON'dan kurulamadı")
            check(again is Synth) { "tür: ${again.type}" }
            val a = render(s, 0.3f) { it.noteOn(60, 0.8f, 0) }
            val b = render(again, 0.3f) { it.noteOn(60, 0.8f, 0) }
            val diff = a.indices.maxOf { abs(a[it] - b[it]) }
            check(rms(a) > 0.01f && diff < 1e-4f) { "gidiş-dönüş farklı ses: en büyük fark $diff, rms ${rms(a)}" }
            val drums = Instruments.fromJson(DrumMachine().apply { model = "808" }.toJson())
            check(drums is DrumMachine && drums.model == "808") { "davul modeli JSON'da kayboldu" }
            check(Instruments.fromJson(org.json.JSONObject().put("type", "yok")) == null) { "bilinmeyen tür kabul edildi" }
            "synth aynı sesi verdi (en büyük fark %.1e), davul modeli korundu".format(diff)
        }
    }
}
