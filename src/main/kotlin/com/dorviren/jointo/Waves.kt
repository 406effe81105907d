/*
 * The first get for a source queues work on one daemon thread, which decodes the source, caches
 * its duration and a waveform, then bumps version on the Swing event thread; until then get
 * returns null.
 */
package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.swing.SwingUtilities

// per-clip audio envelopes (+ cached durations) computed on a background thread
internal object Waves {
    val map = ConcurrentHashMap<String, FloatArray>()
    val durs = ConcurrentHashMap<String, Float>()
    var version by mutableIntStateOf(0)
    private val exec = Executors.newSingleThreadExecutor { r -> Thread(r, "jointo-film-wave").apply { isDaemon = true } }
    private val asked = Collections.synchronizedSet(HashSet<String>())
    fun get(src: String): FloatArray? {
        map[src]?.let { return it }
        if (asked.add(src)) exec.execute {
            // If decode returns null, the source stays in asked, so it is never retried and get
            // keeps returning null.
            val p = Audio.decode(src, 600f) ?: return@execute
            durs[src] = p.seconds          // duration cached from the decode
            // This requests about 20 points per second, kept within 40 to 6000, so a 10-second
            // clip gets 200.
            map[src] = FilmAudio.waveform(src, (p.seconds * 20).toInt().coerceIn(40, 6000)) ?: FloatArray(0)
            SwingUtilities.invokeLater { version++ }
        }
        return null
    }
}
