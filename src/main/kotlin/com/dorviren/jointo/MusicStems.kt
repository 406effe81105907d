/*
 * Exports each audible track to its own WAV file, rendered without master processing. One
 * MusicRenderer renders a copy of the project with the master chain stripped, one block at a time.
 * After each render call, the per-track buffers in its stems map are read and written to that
 * track's WavStream. The writers are closed even if rendering throws. The result pairs each track
 * with its file and peak.
 */
package com.dorviren.jointo

import java.io.File

/** Stem dışa aktarımı: her duyulabilir kanal kendi WAV dosyasına,
 *  master işlemi uygulanmadan. */
object MusicStems {

    class Stem(val track: String, val name: String, val file: File, val peak: Float)

    /** @param progress 0..1 */
    fun export(
        p: MusicProject, dir: File,
        samples: (String) -> MSample? = { MusicSamples[it] },
        progress: (Float) -> Unit = {},
    ): List<Stem> {
        MusicPro.require(MusicFeature.STEMS)
        dir.mkdirs()
        // Length plus a 1.5 s tail, at least 0.05 s, is converted to frames; a 10 s project
        // renders 11.5 s.
        val total = MusicRenderer.secFrame((p.lengthSec() + 1.5).coerceAtLeast(0.05)).toInt()
        // Yalnız duyulabilir kanallar — boş/mute kanallardan sessiz dosya üretmeyiz
        val hasSolo = p.tracks.any { it.solo }
        val tracks = p.tracks.filter {
            // A track is kept only if it is unmuted, is soloed whenever any solo exists, and has
            // an unmuted clip.
            !it.mute && (!hasSolo || it.solo) && it.clips.any { c -> !c.mute }
        }
        // Master işlemden arındırılmış kopya üzerinde rendere bağla
        val clean = p.copy().apply {
            master = MFx()
            masterGain = 1f; lufsTarget = null; masterAuto.clear()
        }
        val rr = MusicRenderer(clean, samples)
        val map = HashMap<String, MusicRenderer.Stem>()
        // The 256 here equals blk, the largest frame count passed to render.
        tracks.forEach { map[it.id] = MusicRenderer.Stem(256) }
        rr.stems = map
        val opened = ArrayList<WavStream>()
        val writers = try {
            tracks.mapIndexed { i, t ->
                val safe = t.name.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { "track" }
                t to WavStream(File(dir, "%02d_%s.wav".format(i + 1, safe)), total).also { opened += it }
            }
        } catch (e: Throwable) {
            // If a later file fails to open, the streams already opened are closed before the
            // error is rethrown.
            opened.forEach { runCatching { it.close() } }
            throw e
        }
        val blk = 256
        val bl = FloatArray(blk); val br = FloatArray(blk)
        var pos = 0; var lastReport = 0
        try {
            while (pos < total) {
                val n = minOf(blk, total - pos)
                rr.render(pos.toLong(), n, bl, br)
                for ((t, w) in writers) {
                    val s = map[t.id]!!
                    w.write(s.l, s.r, n)
                }
                pos += n
                // Progress is reported once at least 96000 new frames have been written, not after
                // every block.
                if (pos - lastReport >= 48000 * 2) {
                    lastReport = pos; progress(pos.toFloat() / total)
                }
            }
        } finally {
            writers.forEach { it.second.close() }
        }
        progress(1f)
        return writers.map { (t, w) -> Stem(t.id, t.name, w.file, w.peak) }
    }
}
