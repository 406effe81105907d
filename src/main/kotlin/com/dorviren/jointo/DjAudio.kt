package com.dorviren.jointo

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine
import kotlin.math.max

/** Çalma döngüsü + gerçek zamanlı bütçe ölçümü.
 *
 *  `DjEngine.process` süresi / blok süresi ölçülür: ≤1.0 olmalı; aşıyorsa motor yetişemiyor demektir. */
object DjAudio {
    val BLOCKS = listOf(256, 512, 1024, 2048)

    @Volatile private var currentBlock = 512
    @Volatile var cpu = 0.0            /** yumuşatılmış (EMA) — işleme süresi / blok süresi */
        private set
    @Volatile var cpuPeak = 0.0        /** yavaşça azalan pik */
        private set
    @Volatile var underruns = 0
        private set
    @Volatile var deviceOk = true
        private set                    // false → ses cihazı açılamadı; motor yine işliyor, çıkış yok
    @Volatile private var run = false
    @Volatile private var thread: Thread? = null
    @Volatile var engine: DjEngine? = null
        private set

    val block: Int get() = currentBlock

    /** Gecikme = 3 tampon × blok, ms cinsinden. */
    val latencyMs: Double get() = block * 3 * 1000.0 / DJ_SR

    init {
        // Kaydedilmiş blok boyunu oku; geçersizse 512.
        val p = Prefs.of("jointo")
        currentBlock = p.getInt("dj.block", 512).takeIf { it in BLOCKS } ?: 512
        deviceOk = true
    }

    @Synchronized fun start(e: DjEngine) {
        if (thread != null && engine === e) return
        stop()
        engine = e
        run = true
        underruns = 0
        val blk = block
        val t = Thread({ loop(e, blk) }, "jointo-dj-audio")
        t.isDaemon = true
        t.priority = Thread.MAX_PRIORITY
        t.start()
        thread = t
    }

    @Synchronized fun stop() {
        run = false
        thread?.join(1000)   // en fazla 1 sn bekle
        thread = null
        engine = null
    }

    /** Yeni blok boyunu kaydet ve çalmayı (aktif motorla) yeniden kur. */
    fun setBlock(b: Int) {
        if (b !in BLOCKS || b == currentBlock) return
        currentBlock = b
        Prefs.of("jointo").put("dj.block", b)
        engine?.let { stop(); start(it) }   // yeni blok boyuyla yeniden başlat
    }

    /* ── çalma döngüsü ──
     *
     * Her blokta `process` süresinin blok süresine oranı ölçülür. Ses cihazı açılamazsa
     * (line=null) DSP + ölçüm yine işler, yalnızca çıkış olmaz. */
    private fun loop(e: DjEngine, blk: Int) {
        var line: SourceDataLine? = null
        runCatching {
            if (System.getenv("JOINTO_MUSIC_NOAUDIO") == null) {
                val fmt = AudioFormat(44100f, 16, 2, true, false)
                line = AudioSystem.getSourceDataLine(fmt).apply {
                    open(fmt, blk * 4 * 3)   // ~3 blokluk tampon
                    start()
                }
            }
        }.onFailure { System.err.println("Jointo DJ: ses çıkışı açılamadı: $it") }
        deviceOk = line != null

        val l = FloatArray(blk); val r = FloatArray(blk)
        val pcm = ByteArray(blk * 4)
        val blockNs = blk * 1_000_000_000.0 / DJ_SR
        var nextNs = System.nanoTime()
        var primed = 0                      // ilk birkaç blokta tampon henüz dolmadı — sayma

        try {
            while (run) {
                val t0 = System.nanoTime()
                e.process(l, r, blk)
                val dt = System.nanoTime() - t0
                val load = dt / blockNs
                cpu = cpu * 0.90 + load * 0.10
                cpuPeak = max(cpuPeak * 0.995, load)

                val ln = line
                if (ln != null) {
                    /* Tampon neredeyse boşsa cihaza yetişemiyoruz demektir. */
                    if (primed > 8 && ln.available() >= ln.bufferSize - blk * 4 / 2) underruns++
                    primed++
                    for (i in 0 until blk) {
                        val sl = DjTrack.f2s(l[i]); val sr = DjTrack.f2s(r[i])
                        pcm[i * 4 + 0] = sl.toByte(); pcm[i * 4 + 1] = (sl.toInt() shr 8).toByte()
                        pcm[i * 4 + 2] = sr.toByte(); pcm[i * 4 + 3] = (sr.toInt() shr 8).toByte()
                    }
                    ln.write(pcm, 0, pcm.size)   // bloklayan yazma
                } else {
                    /* Cihaz yok: blok süresi kadar bekleyerek gerçek zamanlı ritmi koru. */
                    nextNs += blockNs.toLong()
                    val wait = nextNs - System.nanoTime()
                    if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
                }
            }
        } finally {
            runCatching { line?.drain(); line?.stop(); line?.close() }
        }
    }
}
