/*
 * Renders a fixed two-actor test scene under five light and look cases, saves each render as a PNG
 * in an output folder, and then either rewrites the golden set or compares raw RGBA pixels against
 * it. In `run`, each case goes through `scene`, `Scene3DRuntime.renderSync`, `pixels` and `diff`.
 * Pixel arrays from the case loop stay in `imgs`, so the later shadow, inner-line and night checks
 * reuse the "gunduz" and "gece" renders; those checks need the loop to have run first. Any failed
 * `check` throws; otherwise a one-line summary is returned.
 */
package com.dorviren.jointo.scene3d

import java.io.File
import kotlin.math.abs
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo

/**
 * Sahne 3B altın görüntü denetimi: aynı sahne beş bakışla çizilir ve altın
 * görüntülerle karşılaştırılır. `JOINTO_GOLDEN3D_WRITE=1` ise ya da altın
 * klasörü yoksa altınlar o anda çizilen görüntülerle yeniden yazılır.
 */
object GoldenChecks {
    const val W = 480
    const val H = 270

    /**
     * Each name is used both as the PNG file name and as the `imgs` key, so names must stay
     * unique.
     */
    private val CASES =
        listOf<Pair<String, Pair<String, Look3D>>>(
            "gunduz" to ("day" to Look3D()),
            "alacakaranlik" to ("dusk" to Look3D()),
            "gece" to ("night" to Look3D()),
            "dikis" to ("day" to Look3D(stitch = true)),
            "iki_ton" to ("day" to Look3D(bands = 2, outline = 0.4f)),
        )

    /** İki karakterli, sabit açılı deneme sahnesi ve çizim anı. */
    private fun scene(
        light: String,
        look: Look3D,
    ): Pair<SceneModel, Float> {
        val p = Scene3DProject.create("altın", "place.camp", W, H, 24, 2f)
        val m = p.scene3d!!
        val bob = Catalog3D.byId("char.kenney_b")!!
        val a = Scene3DProject.addActor(m, bob, Vec3(-0.8f, 0f, 1.6f), 30f)
        Scene3DProject.assignClip(a, Catalog3D.byId("motion.walk")!!, 0f, 2f)
        val kn = Catalog3D.byId("char.knight")!!
        val k = Scene3DProject.addActor(m, kn, Vec3(1.2f, 0f, 1.2f), -30f)
        Scene3DProject.assignClip(k, Catalog3D.byId("motion.wave")!!, 0f, 2f)
        m.light.preset = light
        m.look = look
        // The camera is fixed so every render of a case frames the scene the same way, which the
        // pixel comparison depends on.
        m.camera =
            CameraModel("orbit", "", 20f, 18f, 7.5f, 38f, Vec3(0.2f, 0.6f, 0.6f))
        m.touch()
        // The fixed time 0.75 puts each case at the same point in its assigned clips on every run.
        return m to 0.75f
    }

    private fun pixels(img: Image): ByteArray {
        val bmp = Bitmap()
        // Renders and decoded goldens are both read into premultiplied RGBA_8888, so `diff`
        // compares the same 4-byte layout.
        bmp.allocPixels(ImageInfo(img.width, img.height, ColorType.RGBA_8888, ColorAlphaType.PREMUL))
        check(img.readPixels(bmp, 0, 0)) { "okunamadı" }
        val px = bmp.readPixels() ?: error("okunamadı")
        bmp.close()
        return px
    }

    /** Ortalama kanal farkı (0..255) ve %‑kaç pikselde belirgin fark (>32). */
    private fun diff(
        a: ByteArray,
        b: ByteArray,
    ): Pair<Double, Double> {
        var sum = 0L
        var bad = 0
        // Only whole pixels in the shorter array are compared.
        val n = minOf(a.size, b.size) / 4
        for (i in 0 until n) {
            var mx = 0
            for (c in 0..3) {
                // The `and 255` mask turns Kotlin's signed bytes into 0..255.
                val d = abs((a[i * 4 + c].toInt() and 255) - (b[i * 4 + c].toInt() and 255))
                sum += d
                if (d > mx) mx = d
            }
            // A pixel counts as bad when its largest channel difference exceeds 32; for example,
            // differences (10, 40, 0, 0) add 50 to the sum and mark the pixel bad.
            if (mx > 32) bad++
        }
        // With no pixels, both values are NaN, so the threshold check in `run` fails.
        return sum / (n * 4.0) to 100.0 * bad / n
    }

    /** Özet satırını döner; sapmada istisna fırlatır. */
    fun run(outDir: File): String {
        // The output folder is cleared first so PNGs from earlier runs never remain.
        val out = File(outDir, "scene3d-golden").apply { deleteRecursively(); mkdirs() }
        val golden = File(System.getProperty("jointo.scene3d.golden") ?: "docs/scene3d-golden")
        val write = System.getenv("JOINTO_GOLDEN3D_WRITE") == "1" || !golden.isDirectory
        val info = Scene3DRuntime.info()
        // Apple'da sıkı, başka ortamlarda gevşek eşik.
        val apple = info.contains("Apple")
        // Both limits apply per case: mean channel difference first, then percent of bad pixels.
        val (maxMean, maxBad) = if (apple) 2.0 to 2.5 else 9.0 to 14.0

        val rows = ArrayList<String>()
        val imgs = HashMap<String, ByteArray>()
        for ((name, spec) in CASES) {
            val (m, t) = scene(spec.first, spec.second)
            val img = Scene3DRuntime.renderSync(m, t, W, H)
            // Çizim sRGB etiketli olmalı.
            check(img.colorSpace?.isSRGB == true) { "$name: sRGB etiketi yok" }
            val png = img.encodeToData(EncodedImageFormat.PNG)!!.bytes
            File(out, "$name.png").writeBytes(png)
            // Pixels are read before `close` releases the image.
            val px = pixels(img)
            img.close()
            imgs[name] = px

            val gf = File(golden, "$name.png")
            if (write) {
                golden.mkdirs()
                gf.writeBytes(png)
                rows += "$name yazıldı"
                // In write mode the comparison is skipped for every case.
                continue
            }
            check(gf.isFile) { "altın görüntü yok: ${gf.path}" }
            val gi = Image.makeFromEncoded(gf.readBytes())
            val gp = pixels(gi)
            gi.close()
            val (mean, bad) = diff(px, gp)
            check(mean <= maxMean && bad <= maxBad) {
                "$name altın görüntüden farklı: ortalama ${"%.2f".format(mean)}/255, " +
                    "%${"%.1f".format(bad)} piksel (eşik $maxMean/$maxBad)"
            }
            rows += "$name ${"%.2f".format(mean)}/%${"%.1f".format(bad)}"
        }

        // Variant renders are compared only in memory and are never written to disk.
        fun variant(look: Look3D): ByteArray {
            val (m, t) = scene("day", look)
            val img = Scene3DRuntime.renderSync(m, t, W, H)
            return pixels(img).also { img.close() }
        }

        // gölge ve iç çizgiler görüntüde algılanabilir iz bırakmalı
        val noShadow = diff(imgs["gunduz"]!!, variant(Look3D(shadows = false))).second
        val noInner = diff(imgs["gunduz"]!!, variant(Look3D(inner = false))).second
        check(noShadow > 0.5) { "gölge haritası görüntüyü değiştirmiyor (%$noShadow)" }
        check(noInner > 0.05) { "iç çizgiler görüntüyü değiştirmiyor (%$noInner)" }
        // gece ayarı gündüzden belirgin biçimde farklı olmalı
        val night = diff(imgs["gunduz"]!!, imgs["gece"]!!).first
        check(night > 10) { "gece hazır ayarı gündüzden ayırt edilemiyor" }

        return rows.joinToString(", ") +
            "; gölge etkisi %${"%.1f".format(noShadow)}, iç çizgi %${"%.2f".format(noInner)} piksel" +
            "; eşik ${if (apple) "sıkı (Apple)" else "gevşek ($info)"}"
    }
}
