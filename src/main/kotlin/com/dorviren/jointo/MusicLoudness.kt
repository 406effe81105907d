package com.dorviren.jointo

import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max

/**
 * Loudness ölçümü:
 * - **LUFS** — **EBU R128** (ITU-R BS.1770) **K ağırlıklı** *entegre*
 *   loudness; −70 LUFS mutlak ve −10 LU göreli kapı uygulanır.
 * - **True-peak** — 4× aşırı örnekleme (kübik) ile, böylece örnekler
 *   arasındaki tepeler de yakalanır.
 *
 * **Loudness normalizasyonu:** entegre LUFS ölçülür; ardından sonuç hedefe
 * yaklaşana dek projenin loudness kazancı birkaç adımda ayarlanır.
 */
object MusicLoudness {
    /** Hızlı hedef ön ayarları. */
    val PRESETS: List<Pair<Double, String>> = listOf(
        -14.0 to "Akış (−14 LUFS)",
        -11.0 to "Yüksek (−11 LUFS)",
        -9.0  to "Kulüp (−9 LUFS)",
        -16.0 to "Podcast (−16 LUFS)",
        -23.0 to "Yayın (−23 LUFS)",
    )

    /** ITU-R BS.1770 K-ağırlık filtresi — 1. aşama raf + 2. aşama yüksek geçiş; 48 kHz katsayıları. */
    internal fun kFilters(): Pair<Bq, Bq> {
        // Both instances are fresh and stateless; callers need one pair per channel.
        val shelf = Bq().apply { coef(+1.53512485958697, -2.69169618940638, +1.19839281085285, -1.69065929318241, +0.73248077421585) }
        val hipass = Bq().apply { coef(1.0, -2.0, 1.0, -1.99004745483398, +0.99007225036621) }
        return shelf to hipass
    }

    /** Ortalama kareyi LUFS'a çevirir; sessizlik için −120. */
    fun lufs(meanSquare: Double): Double =
        if (meanSquare <= 0.0) -120.0 else -0.691 + 10.0 * log10(meanSquare)

    class Result(
        val integrated: Double,    // EBU R128 LUFS (kapılı)
        val shortTermMax: Double,  // maks 3 sn kayan LUFS
        val momentaryMax: Double,  // maks 400 ms anlık LUFS
        val peakDb: Double,        // örnek tepe dBFS
        val truePeakDb: Double,    // 4× aşırı örnekleme kübik dBTP
        val lra: Double,           // loudness aralığı LU (EBU Tech 3342)
    )

    /** Stereo [l], [r] örneklerini ölçer. */
    fun measure(l: FloatArray, r: FloatArray): Result {
        val n = l.size
        val (f1l, f2l) = kFilters()
        val (f1r, f2r) = kFilters()
        val block = 4800                 // 100 ms @ 48 kHz
        // Rounds up, so a final short block is kept but still divided by the full 4800: n=10000
        // gives 3 blocks.
        val blocks = (n + block - 1) / block
        val sq = DoubleArray(blocks)
        var peak = 0f
        for (i in 0 until n) {
            val vl = f2l.runD(f1l.runD(l[i].toDouble()))
            val vr = f2r.runD(f1r.runD(r[i].toDouble()))
            sq[i / block] += vl * vl + vr * vr
            val a = max(abs(l[i]), abs(r[i]))
            if (a > peak) peak = a
        }
        // Kapılı entegre: 100 ms adımlı 400 ms bloklar, −70 LUFS mutlak ve −10 LU göreli kapı.
        val m400 = blocksOf(sq, block, 4)
        val integrated: Double = run {
            // abs here is the list of blocks that pass the −70 LUFS gate.
            val abs = m400.filter { lufs(it) > -70.0 }
            if (abs.isEmpty()) -120.0
            else {
                // The relative gate is taken from the mean power of the passing blocks, not from
                // their mean LUFS.
                val rel = lufs(abs.average()) - 10.0
                val gated = abs.filter { lufs(it) > rel }
                if (gated.isEmpty()) -120.0 else lufs(gated.average())
            }
        }
        // anlık (400 ms) blok maksimumu; kısa süreli maksimum 3 sn bloklardan
        val m3 = blocksOf(sq, block, 30)
        val shortMax = m3.maxOfOrNull { lufs(it) } ?: -120.0
        val momMax = m400.maxOfOrNull { lufs(it) } ?: -120.0
        // EBU Tech 3342 LRA: 3 sn bloklar, −70 LUFS mutlak ve −20 LU göreli kapı,
        // 10. ile 95. yüzdelik arasındaki fark
        val s3live = m3.map { lufs(it) }.filter { it > -70.0 }
        // With fewer than two 3 s blocks above −70 LUFS, LRA is 0.
        val lra = if (s3live.size < 2) 0.0 else {
            val ungated = m3.filter { lufs(it) > -70.0 }
            val rel3 = lufs(ungated.average()) - 20.0
            val gated3 = s3live.filter { it > rel3 }.sorted()
            if (gated3.size < 2) 0.0
            else {
                // With 20 gated blocks, lo is index 2 and hi is index 19.
                val lo = gated3[(gated3.size * 0.10).toInt()]
                val hi = gated3[(gated3.size * 0.95).toInt().coerceAtMost(gated3.size - 1)]
                hi - lo
            }
        }
        return Result(integrated, shortMax, momMax, db(peak), db(truePeak(l, r)), lra)
    }

    /** Her iki kanalda 4× kübik aşırı örneklemeyle doğrusal gerçek tepe değeri. */
    fun truePeak(l: FloatArray, r: FloatArray): Float {
        var mx = 0f
        // Catmull-Rom curve between p1 and p2; at t=0 it gives p1 itself. The first sample and the
        // last two of each channel are never reached. Channels shorter than 4 samples give 0.
        for (ch in arrayOf(l, r)) for (i in 1 until ch.size - 2) {
            val p0 = ch[i - 1]; val p1 = ch[i]; val p2 = ch[i + 1]; val p3 = ch[i + 2]
            for (k in 0 until 4) {
                val t = k / 4f
                val v = 0.5f * ((2f * p1) + (-p0 + p2) * t +
                    (2f * p0 - 5f * p1 + 4f * p2 - p3) * t * t +
                    (-p0 + 3f * p1 - 3f * p2 + p3) * t * t * t)
                if (abs(v) > mx) mx = abs(v)
            }
        }
        return mx
    }

    fun db(x: Float): Double = if (x <= 0f) -120.0 else 20.0 * log10(x.toDouble())

    /**
     * [MusicFeature.MASTERING] gerektirir. Projenin loudness kazancını, entegre
     * LUFS [target]'a 0.25 LU içinde yaklaşana dek (en çok 10 adım) ayarlar.
     *
     * Son ölçümü döndürür.
     */
    fun normalize(
        p: MusicProject,
        target: Double,
        samples: (String) -> MSample? = MusicSamples::get,
    ): Result {
        MusicPro.require(MusicFeature.MASTERING)
        p.lufsTarget = target
        var res = measure(p, samples)
        // lufsTarget stays set even when the gain is left unchanged.
        if (res.integrated < -100.0) return res        // silent: nothing to normalize
        // Kazanç ile loudness arasındaki eğim her adımda yeniden tahmin edilir.
        var g0 = p.loudGainDb; var l0 = res.integrated
        // The first step assumes 1 LU per dB. At −20 LUFS with target −14, the gain rises by 6 dB.
        var g1 = g0 + (target - l0)
        // Every pass renders and measures the full mix, so there are at most 11 renders in total.
        for (it in 0 until 10) {
            p.loudGainDb = g1.coerceIn(-40.0, 30.0)
            res = measure(p, samples)
            val l1 = res.integrated
            if (abs(l1 - target) <= 0.25) break        // target met within 0.25 LU
            // Secant estimate, clamped so a flat or limited response cannot cause a huge step. If
            // −15.5 is measured after +6, slope = 0.75 and the next gain is 8.
            val slope = if (abs(g1 - g0) > 1e-6)
                ((l1 - l0) / (g1 - g0)).coerceIn(0.05, 1.5)
            else 1.0
            g0 = g1; l0 = l1
            g1 += (target - l1) / slope
        }
        return res
    }

    /** Projenin miksini [MusicMix.render] ile oluşturup ölçer. */
    fun measure(
        p: MusicProject,
        samples: (String) -> MSample? = MusicSamples::get,
    ): Result {
        val m = MusicMix.render(p, samples = samples)
        return measure(m.l, m.r)
    }

    private fun blocksOf(sq: DoubleArray, block: Int, len: Int): List<Double> {
        // A recording shorter than one window gives a single window averaged over the blocks it
        // has.
        if (sq.size < len) return if (sq.isEmpty()) emptyList()
            else listOf(sq.sum() / (sq.size * block))           // blok uzunluğundan kısa kayıt: tek blok
        // Windows advance one block (100 ms) at a time: 35 blocks with len 30 give 6 windows.
        return (0..sq.size - len).map { k ->
            var s = 0.0; for (j in k until k + len) s += sq[j]
            s / (len * block)
        }
    }
}
