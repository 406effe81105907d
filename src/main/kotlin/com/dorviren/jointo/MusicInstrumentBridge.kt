/*
 * Builds a playable instrument from catalog JSON according to its type: sampler, sf2, or
 * Instruments.fromJson for every other type. An sf2 whose bank cannot be loaded drops to a
 * built-in drum machine or synth preset. The result is wrapped so that its output is scaled by a
 * gain. calibration computes that gain by rendering one second of a test note or drum pattern and
 * comparing its RMS with TARGET_RMS. Gains are cached per identity in a shared map. If building
 * throws, create returns BasicSynth.
 */
package com.dorviren.jointo

import com.dorviren.jointo.instruments.DrumMachine
import com.dorviren.jointo.instruments.Instrument
import com.dorviren.jointo.instruments.Instruments
import com.dorviren.jointo.instruments.Sampler
import com.dorviren.jointo.instruments.Sf2Bank
import com.dorviren.jointo.instruments.Sf2Library
import com.dorviren.jointo.instruments.Sf2Player
import com.dorviren.jointo.instruments.Synth
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.sqrt
import org.json.JSONObject

/**
 * Katalogun ([MusicInstrumentSpec]) ürettiği JSON'dan çalgıyı kurar ve
 * [MusicNoteEngine] olarak sarar.
 */
object MusicInstrumentBridge {

    /** Üretilen çalgıyı kurar; oluşturulamazsa [BasicSynth]'e düşer. */
    fun create(o: JSONObject?): MusicNoteEngine? {
        // Null input gives null, not the fallback synth.
        o ?: return null
        return runCatching {
            when (o.optString("type")) {
                "sampler" -> Sampler().apply { loadJson(o, MusicStore.audioDir) }
                "sf2" -> {
                    val bank = sf2Bank(o.optString("bankFile"))
                    if (bank != null) Sf2Player(bank).apply { loadJson(o) } else fallbackFor(o)
                }
                else -> Instruments.fromJson(o) { sf2Bank(it) }
            }
        }.onFailure { System.err.println("Jointo müzik: çalgı kurulamadı: $it") }
            .getOrNull()?.let { inst -> Wrap(inst, calibration(o)) }
            // Kur çökerse bile SESSİZLİK değil temel sentezleyici çalar.
            ?: BasicSynth(o)
    }

    const val TARGET_RMS = 0.12589f

    /**
     * Gains keyed by the identity JSON string. Entries are never removed.
     */
    private val cal = ConcurrentHashMap<String, Float>()

    /** @return yalnızca kimlik alanlarını (type, preset, model, bank, program, bankFile, file, rootNote) taşıyan JSON. */
    fun identity(o: JSONObject): JSONObject = JSONObject().put("type", o.optString("type")).apply {
        // Only these keys are copied, so other settings neither split the cache nor affect the
        // measurement.
        listOf("preset", "model", "bank", "program", "bankFile", "file", "rootNote")
            .forEach { k -> if (o.has(k)) put(k, o.get(k)) }
    }

    /**
     * Tür başına TEK kazanç: 0,8 vuruşla 1 sn ölçülüp [TARGET_RMS] değerine çekilir
     * ([Wrap]); sonuç kimliğe göre önbelleklenir, ölçüm hatasında 1 döner.
     */
    fun calibration(o: JSONObject): Float {
        val id = identity(o)   // önbellek anahtarı yalnızca kimliktir
        val key = id.toString()
        // A failed measurement gives 1, and that value is cached too, so the identity is not
        // measured again.
        return cal[key] ?: runCatching {
            val e = when (id.optString("type")) {
                "sampler" -> Sampler().apply { loadJson(id, MusicStore.audioDir) }
                "sf2" -> sf2Bank(id.optString("bankFile"))?.let { Sf2Player(it).apply { loadJson(id) } } ?: fallbackFor(id)
                else -> Instruments.fromJson(id) { sf2Bank(it) }
            } ?: return@runCatching 1f
            // n is sr frames, which is one second; the buffer holds interleaved stereo, so its
            // size is n*2.
            val sr = MUSIC_SR; val n = sr   // 1.0 sn
            // With sr frames per second, hits land at 0, 1/8, 1/4, 3/8, 1/2 and 3/4 s, and each is
            // released 0.1 s after it starts.
            if (MusicInstrumentSpec.isDrums(o) ||
                (id.optString("type") == "sf2" &&
                 (sf2Bank(id.optString("bankFile")) == null && MusicInstrumentSpec.isDrums(id)))) {
                // davul: tek nota yerine kısa bir vuruş kalıbı ölçülür
                listOf(36 to 0L, 38 to sr/4L, 42 to sr/8L, 42 to 3L*sr/8, 36 to sr/2L, 38 to 3L*sr/4)
                    .forEach { (p, at) -> e.noteOn(p, 0.8f, at); e.noteOff(p, at + sr/10) }
            } else {
                // Samplers are measured at their root note (default 60), the listed bass presets
                // at 36, and everything else at 60.
                val pitch = when {
                    id.optString("type") == "sampler" -> id.optInt("rootNote", 60)
                    id.optString("preset") in setOf("sub_bass", "reese_bass", "acid") -> 36
                    else -> 60
                }
                // The note is released at 0.75 s, so the last quarter second measures the release
                // tail.
                e.noteOn(pitch, 0.8f, 0L); e.noteOff(pitch, sr * 3L/4)
            }
            val buf = FloatArray(n * 2); e.render(buf, n, sr)
            // RMS over both channels. A constant 0.06 gives a gain of 0.12589/0.06 ≈ 2.1, while an
            // RMS of 0.01 would give 12.6, which is clamped to 8.
            val rms = sqrt(buf.sumOf { it.toDouble() * it } / buf.size).toFloat()
            when {
                rms < 1e-5f -> 1f   // çalmıyor (eksik örnek) — abartılmasın
                else -> (TARGET_RMS / rms).coerceIn(0.25f, 8f)
            }
        }.getOrElse { 1f }.also { cal[key] = it }
    }

    /** Adı verilen SoundFont bankasını yükler; ad boşsa ya da "builtin" ise yerleşik bankayı döner. */
    fun sf2Bank(name: String?): Sf2Bank? {
        // The library's built-in bank may itself be null.
        if (name.isNullOrBlank() || name == "builtin") return Sf2Library.bankOrNull()
        // Relative names resolve under MusicStore.dir/soundfonts. A missing file or a load
        // exception gives null.
        val f = File(name).let { if (it.isAbsolute) it else File(MusicStore.dir, "soundfonts/$name") }
        return if (f.isFile) runCatching { Sf2Bank.load(f) }.getOrNull() else null
    }

    /** Bu sf2 ÇÖZÜLEMEYECEK mi? (banka bulunamadı → dayanak) */
    fun usesFallback(o: JSONObject?): Boolean =
        MusicInstrumentSpec.type(o) == "sf2" &&
            sf2Bank(o?.optString("bankFile")) == null

    /**
     * Soundfont BANKASIZKEN sf2 düğümü yerleşik dayanağa iner — davulsa 909,
     * değilse YALNIZCA program ailesine göre bir synth ön ayarı.
     */
    private fun fallbackFor(o: JSONObject): Instrument =
        if (MusicInstrumentSpec.isDrums(o)) DrumMachine().apply { loadJson(MusicInstrumentSpec.drums("909")) }
        else Synth().apply { loadJson(MusicInstrumentSpec.synth(when (o.optInt("program") / 8) {
            4 -> "sub_bass"; 5, 6, 11, 12 -> "warm_pad"; 10 -> "supersaw_lead"
            0, 1, 3, 13, 14 -> "pluck"; else -> "pluck"})) }

    /**
     * Forwards every call to the instrument and scales only the rendered output by level.
     */
    private class Wrap(val i: Instrument, val level: Float = 1f) : MusicNoteEngine {
        override val position get() = i.position
        override fun noteOn(pitch: Int, vel: Float, atSample: Long) = i.noteOn(pitch, vel, atSample)
        override fun noteOff(pitch: Int, atSample: Long) = i.noteOff(pitch, atSample)
        override fun allNotesOff(atSample: Long, hard: Boolean) = i.allNotesOff(atSample, hard)
        override fun render(out: FloatArray, frames: Int, sampleRate: Int) {
            i.render(out, frames, sampleRate)
            // Scales the frames*2 interleaved samples in place after rendering; skipped when the
            // gain is exactly 1.
            if (level != 1f) for (k in 0 until frames * 2) out[k] *= level
        }
        override fun reset() = i.reset()
        // Otomasyon için sarılmış Synth'in drive/filtre parametrelerini açar.
        override fun getParam(key: String): Float? {
            // Instruments other than Synth expose no parameters.
            val s = i as? Synth ?: return null
            return when (key) { "inst.drive" -> s.params.drive; "inst.cutoff" -> s.params.cutoff; "inst.resonance" -> s.params.resonance; else -> null }
        }
        /**
         * Clamps drive and resonance to 0–1 and cutoff to 20–20000. Returns false for unknown keys
         * or when the instrument is not a Synth.
         */
        override fun setParam(key: String, v: Float): Boolean {
            val s = i as? Synth ?: return false
            when (key) {
                "inst.drive" -> { s.params.drive = v.coerceIn(0f, 1f); return true }
                "inst.cutoff" -> { s.params.cutoff = v.coerceIn(20f, 20000f); return true }
                "inst.resonance" -> { s.params.resonance = v.coerceIn(0f, 1f); return true }
            }
            return false
        }
    }
}
