package com.dorviren.jointo

// ── FilmAudio: film sesi karışımı ────────────────────────────────────
object FilmAudio {
    /**
     * Output sample rate; every mix buffer is interleaved stereo at this rate.
     */
    const val RATE = 44100
    /**
     * Film music is multiplied by this once any shot, overlay or voice audio has been added.
     */
    const val DUCK = 0.4f

    /** t ∈ [a,b] için zarf: fade-in/out kenarlarda 0..1 arasında doğrusal. */
    fun fadeGain(t: Float, a: Float, b: Float, fin: Float, fout: Float): Float {
        var g = 1f
        // Example: a=10, fin=2, t=11 gives 0.5. The smaller of the two ramps wins, so a window
        // shorter than fin+fout never reaches 1.
        if (fin > 0f) g = minOf(g, ((t - a) / fin).coerceIn(0f, 1f))
        if (fout > 0f) g = minOf(g, ((b - t) / fout).coerceIn(0f, 1f))
        return g
    }

    /** p sesini out'a ekler: timeline [a,b], srcAt saniyesinden SPEED
     *  hızıyla, linear resample + gain(t). LOOP kaynak bitince başa döner. */
    fun add(out: FloatArray, p: Audio.Pcm, a: Float, b: Float, srcAt: Float,
            speed: Float, loop: Boolean, gain: (Float) -> Float) {
        // Two floats per frame, left then right.
        val frames = out.size / 2
        val srcFrames = p.data.size / p.ch
        if (srcFrames == 0) return
        // The window is clamped to the buffer, so a negative start or an end past the film is cut
        // off.
        val f0 = ((a * RATE).toInt()).coerceAtLeast(0)
        val f1 = minOf(frames, (b * RATE).toInt())
        val dur = srcFrames.toDouble() / p.rate        // kaynak süresi (sn)
        var f = f0
        while (f < f1) {
            val t = f.toFloat() / RATE
            var s = srcAt + (t - a).toDouble() * speed  // kaynak konumu (sn)
            // Frames before the source begins stay silent until the source position reaches 0.
            if (s < 0) { f++; continue }
            if (s >= dur) {
                // Without loop, adding stops at the first frame past the source end.
                if (!loop) return
                s %= dur
            }
            val pos = s * p.rate
            // Both neighbours are clamped, so the last frame interpolates with itself.
            val i0 = pos.toInt().coerceAtMost(srcFrames - 1)
            val i1 = minOf(srcFrames - 1, i0 + 1)
            val k = (pos - i0).toFloat()
            val l0 = p.data[i0 * p.ch]; val l1 = p.data[i1 * p.ch]
            // The right side reads the last channel, so a mono source feeds both sides the same
            // sample.
            val r0 = p.data[i0 * p.ch + (p.ch - 1)]; val r1 = p.data[i1 * p.ch + (p.ch - 1)]
            val g = gain(t)
            out[f * 2] += (l0 + (l1 - l0) * k) * g
            out[f * 2 + 1] += (r0 + (r1 - r0) * k) * g
            f++
        }
    }

    /** Bir projenin sesini (müzik + klipler, tomar-yerel zamanda) add eder:
     *  src0 = kaynaktaki başlangıç, a/b = pencere. */
    private fun addProject(out: FloatArray, p: Project, a: Float, b: Float, src0: Float,
                           speed: Float, vol: Float, pcm: (String) -> Audio.Pcm?): Boolean {
        var any = false
        p.music?.let { m ->
            pcm(m)?.let { add(out, it, a, b, src0, speed, true) { p.musicVolume * (if (p.clips.isEmpty()) 1f else 0.55f) * vol }; any = true }
        }
        p.clips.forEach { c ->
            pcm(c.src)?.let { add(out, it, a, b, src0 - c.start, speed, false) { c.volume * vol }; any = true }
        }
        return any
    }

    /** Filmin sesini [0,durationUs] penceresinde mixler; hiç ses yoksa null.
     *  Çözülen PCM'ler önbellekte paylaşılır. */
    fun mix(f: Film, segs: List<Seg>, projects: Map<String, Project>, durationUs: Long): Audio.Pcm? {
        val sec = durationUs / 1_000_000f
        // At least one frame, so a zero duration still gives a buffer.
        val frames = (sec * RATE).toInt().coerceAtLeast(1)
        val out = FloatArray(frames * 2)
        val cache = HashMap<String, Audio.Pcm?>()
        fun pcm(src: String): Audio.Pcm? =
            cache.getOrPut(src) { Audio.decode(src, 600f) }

        var any = false
        // This is set by every non-music source and decides whether the film music is ducked.
        var sceneAudio = false        // sahne sesi var mı → müzik kısılsın

        // Tomar sesi: kendi videosu ya da projesinin klipleri + müziği.
        segs.forEach { sg ->
            val s = sg.shot
            if (s.muted || s.isTitle) return@forEach
            val vol = s.volume
            if (s.isVideo) {
                s.video?.let { v ->
                    pcm(v)?.let {
                        add(out, it, sg.start, sg.end, s.trimIn, s.speed, false) { vol }
                        any = true; sceneAudio = true
                    }
                }
                return@forEach
            }
            val p = sg.project ?: return@forEach
            if (addProject(out, p, sg.start, sg.end, s.trimIn, s.speed, vol, ::pcm)) { any = true; sceneAudio = true }
        }
        // Overlay sesleri (PiP): projelerinin klipleri.
        f.overlays.forEach { o ->
            if (o.muted) return@forEach
            val pl = projects[o.projectId] ?: return@forEach
            pl.clips.forEach { c ->
                pcm(c.src)?.let {
                    // Overlay clips always play at speed 1, starting from the overlay's trimIn.
                    add(out, it, o.start, o.end, o.trimIn - c.start, 1f, false) { c.volume * o.volume }
                    any = true; sceneAudio = true
                }
            }
        }
        // Filme eklenen ses kayıtları (voiceover): start'tan film sonuna dek.
        f.voices.forEach { c ->
            pcm(c.src)?.let { add(out, it, c.start, sec, 0f, 1f, false) { c.volume }; any = true; sceneAudio = true }
        }
        // Film müziği: loop, fade-in/out; sahne sesi varsa DUCK ile kısılır.
        f.music?.let { src ->
            pcm(src)?.let { m ->
                val a = f.musicStart; val b = sec
                // Ducking relies on the sources above already being added, so the music must stay
                // last.
                val duck = if (sceneAudio) DUCK else 1f
                add(out, m, a, b, 0f, 1f, true) { t ->
                    f.musicVolume * duck * fadeGain(t, a, b, f.musicFadeIn, f.musicFadeOut)
                }
                any = true
            }
        }
        if (!any) return null
        // Tepe normalizasyonu: 32000'i aşan tepe ölçeklenir.
        var peak = 1f
        // Peak starts at 1, so silence never divides by zero.
        for (v in out) if (kotlin.math.abs(v) > peak) peak = kotlin.math.abs(v)
        // Example: a peak of 64000 gives norm 0.5.
        val norm = if (peak > 32000f) 32000f / peak else 1f
        val short = ShortArray(out.size) { (out[it] * norm).toInt().coerceIn(-32768, 32767).toShort() }
        return Audio.Pcm(short, RATE, 2)
    }

    /** Dalga formu: sesin 0..1 örneklemesi (n nokta, normalize). */
    fun waveform(src: String, n: Int): FloatArray? {
        val p = Audio.decode(src, 600f) ?: return null
        val frames = p.data.size / p.ch
        if (frames == 0 || n <= 0) return null
        val out = FloatArray(n)
        var peak = 1f
        for (k in 0 until n) {
            val a = ((frames.toLong() * k) / n).toInt()
            // Each bucket reads at least one frame, even when n exceeds frames.
            val b = ((frames.toLong() * (k + 1)) / n).toInt().coerceAtLeast(a + 1)
            var m = 0
            // Only the first channel is read, at about 64 points per bucket.
            for (i in a until minOf(b, frames) step maxOf(1, (b - a) / 64))
                m = maxOf(m, kotlin.math.abs(p.data[i * p.ch].toInt()))
            out[k] = m.toFloat(); peak = maxOf(peak, m.toFloat())
        }
        for (k in out.indices) out[k] /= peak
        return out
    }

    /** Ham kaynak süresi (sn); çözülemezse 0. */
    fun duration(src: String): Float = Audio.decode(src, 600f)?.seconds ?: 0f
}
