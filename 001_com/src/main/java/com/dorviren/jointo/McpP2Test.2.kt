package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import com.dorviren.jointo.gfx.Canvas
import com.dorviren.jointo.gfx.RectF
import java.io.File
import java.util.concurrent.TimeUnit

object McpP2Test {

    /** Baş, gövde ve bacak parçalarını üst üste tek bir sprite-sheet'te birleştirir. */
    fun mascotSheet(): File {
        // An undecodable part throws here, before any drawing.
        val parts = mascotParts().mapValues { Bitmap.decode(it.value.readBytes())!! }
        val sheet = Bitmap.createBitmap(600, 760, Bitmap.Config.ARGB_8888)
        val c = Canvas(sheet)
        c.drawBitmap(parts.getValue("head"), null, RectF(150f, 0f, 450f, 280f), null)
        c.drawBitmap(parts.getValue("body"), null, RectF(170f, 260f, 430f, 580f), null)
        c.drawBitmap(parts.getValue("leg"), null, RectF(200f, 520f, 310f, 750f), null)
        // The parts can be recycled here because their pixels are already drawn into the sheet.
        parts.values.forEach { it.recycle() }
        return save(sheet, "mascot-sheet.png")
    }

    // ── 2) Türkçe TTS ────────────────────────────────────────────────────────
    /** Türkçe metni sese çevirir; macOS'ta `say -v Yelda` kullanır.
     *  Olmazsa deterministik hece tonu dizisi üretir (ağ yok, crash yok).
     *  İkinci değer kullanılan yöntemi belirtir. */
    fun turkishVoice(text: String, name: String): Pair<File, String> {
        val f = File(getDir(), "$name.wav")
        if (AppDirs.isMac) {
            try {
                val pr = ProcessBuilder(
                    "say", "-v", "Yelda", "-o", f.absolutePath,
                    "--data-format=LEI16@22050", text,
                ).redirectErrorStream(true).start()
                // A finished process still falls back unless it exited with 0 and wrote more than
                // 1000 bytes.
                if (pr.waitFor(30, TimeUnit.SECONDS) && pr.exitValue() == 0 && f.length() > 1000) {
                    return f to "say -v Yelda"
                }
            } catch (e: Throwable) { /* fallback'e düş */ }
        }
        // Çevrimdışı fallback: hece-grubu sentez — 22050 Hz,
        // ritmik 3.2 Hz amplitüd modülasyonu, sesli/sessiz aralıklar.
        val rate = 22_050; val sec = 2.4f
        // 22050 × 2.4 gives 52,920 mono samples.
        val n = (rate * sec).toInt()
        val data = ShortArray(n)
        for (i in 0 until n) {
            val t = i / rate.toFloat()
            // 3.2 Hz hece-grubu zarfı; aralıklı sessizlik
            val syl = (kotlin.math.sin(2 * kotlin.math.PI * 3.2 * t)).toFloat().coerceAtLeast(0f)
            // Samples are silent while (t * 1.1) truncates to 2, so from about 1.82 s to the end
            // at 2.4 s.
            val gap = if ((t * 1.1f).toInt() % 3 == 2) 0f else 1f
            val v = (kotlin.math.sin(2 * kotlin.math.PI * 190.0 * t) * 0.6 +
                kotlin.math.sin(2 * kotlin.math.PI * 380.0 * t) * 0.25 +
                kotlin.math.sin(2 * kotlin.math.PI * 760.0 * t) * 0.10) * syl * gap
            // The partial amplitudes sum to at most 0.95, so samples peak near 20,900 and stay
            // within the Short range.
            data[i] = (v * 22_000).toInt().toShort()
        }
        Audio.writeWav(Audio.Pcm(data, rate, 1), f)
        return f to "yapay konuşma"
    }

    // ── 3) Paralaks arka plan ────────────────────────────────────────────────
    /** Gökyüzü + uzak siluet + yakın zemin = 3 PNG katman. */
    fun parallaxImages(): Triple<File, File, File> {
        val sky = parallaxLayerPng("px-sky.png", 1200, 400) { c -> drawSkyLayer(c) }
        val city = parallaxLayerPng("px-city.png", 1600, 300) { c -> drawCityLayer(c) }
        val road = parallaxLayerPng("px-road.png", 2400, 120) { c -> drawRoadLayer(c) }
        return Triple(sky, city, road)
    }

}
