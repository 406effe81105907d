package com.dorviren.jointo

import org.json.JSONObject
import java.util.PriorityQueue
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sin

/**
 * Hafif yerleşik synth: saf dalga üreteçleri + basit zarf.
 *
 * - Perdeli sesler: testere ve sinüs karışımı.
 * - Davul (drums): saf kosinüs, çok kısa sönüm.
 *
 * noteOn ataklı başlar, noteOff'ta zarf söner; en fazla 24 eş zamanlı ses.
 */
internal class BasicSynth(o: JSONObject) : MusicNoteEngine {
    private val drums = MusicInstrumentSpec.isDrums(o)

    @Volatile override var position: Long = 0L; private set

    private class NoteEvent(val at: Long, val on: Boolean, val pitch: Int, val vel: Float, val all: Boolean = false, val hard: Boolean = false, val seq: Long = 0L)
    /**
     * The queue is ordered by time, and events for the same sample are applied in the order they
     * were queued.
     */
    private var queued = 0L
    private val events = PriorityQueue<NoteEvent>(compareBy<NoteEvent>({ it.at }, { it.seq }))
    @Synchronized override fun noteOn(pitch: Int, vel: Float, atSample: Long) { events.add(NoteEvent(atSample, true, pitch, vel, seq = queued++)) }
    @Synchronized override fun noteOff(pitch: Int, atSample: Long) { events.add(NoteEvent(atSample, false, pitch, 0f, seq = queued++)) }
    @Synchronized override fun allNotesOff(atSample: Long, hard: Boolean) { events.add(NoteEvent(atSample, false, -1, 0f, all = true, hard = hard, seq = queued++)) }

    @Synchronized override fun reset() { events.clear(); voices.clear(); position = 0 }

    private class Voice(var pitch: Int, var vel: Float, var phase: Double, var env: Float, var stage: Int)
    private val voices = ArrayList<Voice>()

    @Synchronized override fun render(out: FloatArray, frames: Int, sampleRate: Int) {
        // Zarf parametreleri. stage: 0=atak, 1=sönüm(sustain), 2=serbest.
        val attack = 1f / (0.0005f * sampleRate)               // ~0.5ms atak (hızlı, vurmalı dokunuş)
        /**
         * The time constant is 0.12 s, so dropping to the 1e-4 removal threshold takes about 9.2
         * constants, roughly 1.1 s.
         */
        val releaseCoef = exp(-1.0 / (0.12 * sampleRate)).toFloat() // noteOff sonrası ~120ms sönüm
        val decayCoef = exp(-1.0 / ((if (drums) 0.08 else 1.2) * sampleRate)).toFloat() // perküsyon daha çabuk söner

        for (i in 0 until frames) {
            val n = position + i
            // Bu örneğe kadar zamanı gelen olayları işle.
            while (events.isNotEmpty() && events.peek().at <= n) {
                val e = events.poll()
                if (e.all) {  // tüm sesleri serbest bırakma aşamasına al (hard: hemen sustur)
                    if (e.hard) voices.clear() else for (v in voices) v.stage = 2
                    continue
                }
                if (e.on) {
                    // When 24 voices are active, the oldest one is cut off at once, whatever its
                    // envelope level.
                    if (voices.size >= 24) voices.removeAt(0)
                    voices.add(Voice(e.pitch, e.vel, 0.0, 0f, 0))
                } else {
                    // This releases every held voice of this pitch and leaves voices that are
                    // already releasing untouched.
                    for (v in voices.filter { it.pitch == e.pitch && it.stage < 2 }) v.stage = 2
                }
            }
            var l = 0f
            val it = voices.iterator()
            while (it.hasNext()) {
                val v = it.next()
                when (v.stage) {
                    0 -> { v.env += attack; if (v.env >= 1f) { v.env = 1f; v.stage = 1 } }
                    1 -> v.env *= decayCoef            // tuş basılı tutulsa bile yavaşça söner
                    else -> v.env *= releaseCoef       // noteOff → sönüm
                }
                // Only released voices are ever removed, so a held note stays in the list until
                // noteOff or voice stealing.
                if (v.stage == 2 && v.env < 1e-4f) { it.remove(); continue }
                // This is MIDI pitch to frequency: 69 gives 440 Hz and 81 gives 880 Hz.
                val freq = 440.0 * 2.0.pow((v.pitch - 69) / 12.0)
                v.phase += freq / sampleRate
                if (v.phase >= 1.0) v.phase -= 1.0
                val s = if (drums)
                    cos(2 * PI * v.phase)          // vurmalı: saf kosinüs
                else {
                    // perdeli: testere + sinüs karışımı
                    (2 * v.phase - 1) * 0.5 + sin(2 * PI * v.phase) * 0.5
                }
                // The 0.25 gain means four full-velocity voices can already reach ±1, and the sum
                // is not clamped.
                l += (s * v.env * v.vel * 0.25).toFloat()
            }
            // The output is interleaved stereo, so out needs at least frames * 2 floats.
            out[i * 2] = l; out[i * 2 + 1] = l
        }
        position += frames
    }

}  // BasicSynth
