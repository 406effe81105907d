package com.dorviren.jointo

import java.io.File

import kotlin.io.nameWithoutExtension
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt

/** Una canción analizada y lista para tocar: PCM en memoria + beats detectados. */
class DjTrack(
    val path: String,
    val title: String,
    val artist: String,
    internal val pcm: ShortArray,              // estéreo 44.1 kHz intercalado L,R,L,R
    info: DjAnalysis.Info,
) {
    /**
     * The beat getters read info on every call, so replacing it changes beatAt and frameOfBeat
     * immediately.
     */
    @Volatile var info: DjAnalysis.Info = info          // @Volatile: puede reemplazarse desde otro hilo
    val frames: Int = pcm.size / 2
    val wave: DjWave by lazy { DjWave.of(pcm) }

    val seconds: Double get() = frames / 44100.0
    /**
     * When bpm is 1 or less, the period falls back to 22050 frames, which is 120 BPM. At 128 BPM
     * it is 60/128*44100 = 20671.875 frames.
     */
    val periodFrames: Double get() = if (info.bpm > 1.0) 60.0 / info.bpm * DJ_SR else 22050.0
    val firstFrame: Double get() = info.firstBeat * DJ_SR
    /** Frame → coordenada de beat (entero = golpe de referencia). */
    fun beatAt(frame: Double): Double = (frame - firstFrame) / periodFrames
    fun frameOfBeat(b: Double): Double = firstFrame + b * periodFrames

    companion object {
        /**
         * Artista y título desde el nombre de archivo con la forma
         * "Artista - Título.ext". Sin " - " se usa el nombre entero como
         * título y el artista queda vacío.
         */
        fun names(path: String): Pair<String, String> {
            val n = File(path).nameWithoutExtension.replace('_', ' ').trim()
            val i = n.indexOf(" - ")
            // Splits on the first " - ", so "A - B - C" gives artist "A" and title "B - C".
            return if (i > 0) n.substring(0, i).trim() to n.substring(i + 3).trim()
            else "" to n
        }

        /**
         * Decodifica + analiza. Bloqueante — úsalo en Dispatchers.IO.
         * `cached` (opcional) evita el re-análisis: si viene, carga el PCM y
         * lo reutiliza salteando el análisis de beats.
         */
        fun load(path: String, cached: DjAnalysis.Info? = null): DjTrack? {
            val pcmAudio = Audio.decode(path, 600f) ?: return null
            val stereo = toStereo(pcmAudio)
            if (stereo.size < 44100) return null      // menos de medio segundo útil
            val (artist, title) = names(path)
            val info = cached ?: DjAnalysis.analyze(stereo)
            return DjTrack(path, title, artist, stereo, info).apply { wave }   // forzar carga perezosa de la onda
        }

        /** Track desde PCM ya decodificado en memoria (samples float −1..1), sin archivo. `info` opcional evita re-analizar algo ya conocido. */
        fun of(title: String, l: FloatArray, r: FloatArray = l, info: DjAnalysis.Info? = null): DjTrack {
            // The shorter channel sets the length, and extra samples in the longer one are
            // dropped.
            val frames = minOf(l.size, r.size)
            val pcm = ShortArray(frames * 2)
            for (i in 0 until frames) {
                pcm[i * 2] = f2s(l[i])
                pcm[i * 2 + 1] = f2s(r[i])
            }
            return DjTrack(path = "", title = title, artist = "", pcm = pcm, info = info ?: DjAnalysis.analyze(pcm))
        }

        /**
         * 1.0 maps to 32767 and -1.0 to -32767. Anything outside -1..1 is clamped.
         */
        internal fun f2s(v: Float): Short = (v * 32767f).roundToInt().coerceIn(-32768, 32767).toShort()

        /** Mono/estéreo cualquier rate → estéreo 44.1 k con interpolación lineal. */
        internal fun toStereo(p: Audio.Pcm): ShortArray {
            val frames = p.data.size / p.ch
            if (frames == 0) return ShortArray(0)
            val ratio = p.rate.toDouble() / DJ_SR
            // Output length keeps the last read position i*ratio within frames-1. For example,
            // 48000 frames at 48000 Hz give floor(47999 / 1.0884) + 1 = 44100 frames.
            val outFrames = if (p.rate == DJ_SR) frames else floor((frames - 1) / ratio).toInt() + 1
            val out = ShortArray(outFrames * 2)
            // Mono input reads the same sample for both outputs. Channels beyond the second are
            // ignored.
            val right = if (p.ch >= 2) 1 else 0
            for (i in 0 until outFrames) {
                if (p.rate == DJ_SR) {
                    out[i * 2] = p.data[i * p.ch]
                    out[i * 2 + 1] = p.data[i * p.ch + right]
                } else {
                    val src = i * ratio
                    val i0 = src.toInt()
                    // Clamping i1 makes the final frame interpolate with itself instead of reading
                    // past the end of data.
                    val i1 = min(frames - 1, i0 + 1)
                    val f = (src - i0).toFloat()
                    val l = p.data[i0 * p.ch] + (p.data[i1 * p.ch] - p.data[i0 * p.ch]) * f
                    val r = p.data[i0 * p.ch + right] + (p.data[i1 * p.ch + right] - p.data[i0 * p.ch + right]) * f
                    out[i * 2] = l.roundToInt().coerceIn(-32768, 32767).toShort()
                    out[i * 2 + 1] = r.roundToInt().coerceIn(-32768, 32767).toShort()
                }
            }
            return out
        }
    }
}
