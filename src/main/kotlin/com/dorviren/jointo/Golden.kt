package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import java.io.File
import kotlin.math.abs
import org.json.JSONObject

/**
 * Görsel referans (golden) araçları: sabit bir FX sahnesi kurar, seçili kareleri
 * PNG olarak döker ve iki çıktıyı SAYISAL olarak karşılaştırır.
 */
object Golden {

    /** Golden'ın örneklendiği kareler (1-tabanlı). */
    val FRAMES = intArrayOf(1, 10, 20)

    /** Golden sahnesini kurar: kukla, yürüyüş pozları, tüm efekt türleri ve iki ışık. */
    fun create(): Project {
        // Fixed name and id so dumps from different runs are built from the same scene.
        val p = Project("fx-golden", "fx-golden", 1000, 1000, 8, "MP4", -1, Scene.MEADOW.res)
        p.layers[0].name = "Kukla"
        p.frames[0].layers[0].addAll(Puppets.build(PuppetKind.PITIR, p))
        val g = p.rig.puppets[0]
        val (s, gh) = Templates.motionScale(p, g)
        Templates.applyPoses(
            p,
            0,
            Motions.walk(
                WalkParams(
                    dir = -1, travel = false, cycles = 2
                ), s, gh
            ),
            true,
            0
        )
        fun add(kind: FxKind, start: Float, end: Float, x: Float = 0.5f, y: Float = kind.y,
                id: String = "g_${kind.key}"): Effect {
            val e = Effect.create(kind, start, end, id)
            e.x = x; e.y = y
            p.fx.add(e)
            return e
        }
        // Effects sit at different positions so their output can be told apart in a dump.
        add(FxKind.SPARKLE, 0f, 3f, 0.30f, 0.35f)
        add(FxKind.MAGIC, 0f, 3f, 0.70f, 0.70f)
        add(FxKind.SMOKE, 0f, 3f, 0.15f, 0.85f)
        add(FxKind.FIRE, 0f, 3f, 0.85f, 0.88f)
        add(FxKind.RAIN, 0f, 3f)
        add(FxKind.SNOW, 0f, 3f)
        add(FxKind.CONFETTI, 0f, 3f)
        add(FxKind.HEARTS, 0f, 3f, 0.50f, 0.30f)
        add(FxKind.BUBBLES, 0f, 3f, 0.25f, 0.75f)
        add(FxKind.LEAVES, 0f, 3f)
        add(FxKind.DUST, 0f, 3f, 0.50f, 0.90f)
        add(FxKind.BURST, 1f, 1.8f, 0.60f, 0.40f)
        add(FxKind.SPEED, 2f, 3f)
        add(FxKind.SHAKE, 2f, 2.6f)
        p.scene.mood = Mood.NIGHT.key
        p.scene.strength = 1f
        p.scene.lights.add(Light("g_point", "point", 0.25f, 0.25f, 0.30f,
            0xFFFFD27A.toInt(), 1f, 90f, 50f, 0f, 999f))
        p.scene.lights.add(Light("g_spot", "spot", 0.75f, 0.05f, 0.60f,
            0xFF9FD8FF.toInt(), 0.9f, 110f, 40f, 0f, 999f))
        p.scene.vignette = 0.6f
        p.scene.shadows = true
        p.idleBreath = true
        // Zeroed so the scene carries no timestamp that differs between runs.
        p.updatedAt = 0L
        return p
    }

    /**
     * Çalışma dizininden yukarı doğru, içinde studio-v2.md bulunan ilk docs/ klasörünü
     * arar. Bulunamazsa çalışma dizinindeki docs/ döner.
     */
    fun docsDir(): File {
        var d: File? = File("").absoluteFile
        while (d != null) {
            // The nearest ancestor wins; a docs/ without studio-v2.md is skipped.
            File(d, "docs").takeIf { File(it, "studio-v2.md").isFile }?.let { return it }
            d = d.parentFile
        }
        // This fallback resolves against the working directory and may not exist; it is absolute,
        // so callers can walk up its parents (the golden check looks for a sibling checkout).
        return File("docs").absoluteFile
    }

    fun load(f: File): Project = Json.fromJson(JSONObject(f.readText()))

    /** [FRAMES] karelerini 540×540 PNG olarak [outDir] altına yazar. */
    fun render(p: Project, outDir: File, prefix: String): List<File> {
        outDir.mkdirs()
        return FRAMES.map { n ->
            val b = Renderer.bitmap(p, n - 1, 540, 540)
            // For example, prefix "a" and frame 10 give a_f10.png.
            val f = File(outDir, "${prefix}_f$n.png")
            f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // The bitmap is freed once written; only the file is returned.
            b.recycle()
            f
        }
    }

    /**
     * İki PNG'yi piksel piksel kıyaslar, yalnız SAYI döner: ortalama kanal farkı ve
     * belirgin farklı piksel oranı. Okunamayan dosya ya da farklı boyut ayrıca bildirilir.
     */
    fun compare(a: File, b: File): String {
        val x = Bitmap.decode(a.readBytes())
            ?: return "okunamadı: ${a.name}"
        val y = Bitmap.decode(b.readBytes())
            ?: return "okunamadı: ${b.name}"
        // Pixel arrays are compared index by index, so the sizes must match first.
        if (x.width != y.width || x.height != y.height)
            return "boyut farklı ${x.width}×${x.height} / ${y.width}×${y.height}"
        val px = IntArray(x.width * x.height)
        val py = IntArray(px.size)
        x.getPixels(px, 0, x.width, 0, 0, x.width, x.height)
        y.getPixels(py, 0, y.width, 0, 0, y.width, y.height)
        var sum = 0L
        var big = 0 // 32'den büyük (belirgin) farkı taşıyan piksel
        for (i in px.indices) {
            var d = 0
            for (sh in intArrayOf(16, 8, 0))
                // d is the largest difference over R, G and B; alpha is ignored. For example,
                // 0xFF102030 against 0xFF152A30 gives 5, 10 and 0, so d = 10.
                d = maxOf(d, abs(((px[i] shr sh) and 0xFF) - ((py[i] shr sh) and 0xFF)))
            sum += d
            // Strictly greater, so a difference of exactly 32 is not counted.
            if (d > 32) big++
        }
        // "%%" prints a literal percent sign. For example, sum 1000 over 100 pixels gives
        // 10.00/255.
        return "ortalama fark %.2f/255, belirgin farklı piksel %%%.2f"
            .format(sum.toDouble() / px.size, 100.0 * big / px.size)
    }
}
