package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import com.dorviren.jointo.gfx.Canvas
import com.dorviren.jointo.gfx.RectF
import java.io.File
import java.io.FileOutputStream
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import org.json.JSONObject

/**
 * Kendi kendini sınama: eski projeler, JSON
 * gidiş-dönüşü, izleyen kamera, paralaks, döşenen zemin, dünya çizimi,
 * kukla silme, pişirme ve göz kırpma.
 */
object WaveOneSelfTest {

    /**
     * Yeni alanları olmayan eski biçimli proje: [Golden] sahnesine bir
     * kamera izi, üst katman ve o katmanın izi eklenir.
     */
    fun legacyProject(): Project {
        val p = Golden.create()
        // kamera izi: üç anahtar
        p.tracks.add(Track(Track.CAMERA, mutableListOf(
            Key(0f, floatArrayOf(0f, 0f, 1f, 0f)),
            Key(1.2f, floatArrayOf(120f, -40f, 1.6f, 6f)),
            Key(2.6f, floatArrayOf(-80f, 30f, 0.8f, -4f), Ease.LINEAR))))
        // üst katman, her karede boş başlar
        p.layers.add(Layer("Üst", id = "w1-top"))
        // Each frame keeps one stroke list per project layer, so every frame needs an empty list
        // at index 1 before frame 0's top layer can be filled.
        for (fr in p.frames) fr.layers.add(ArrayList())
        val top = p.frames[0].layers[1]
        top.add(Stroke(floatArrayOf(100f, 100f, 300f, 160f, 500f, 120f, 700f, 220f), 0xFF6C4DF5.toInt(), 18f, seed = 7))
        top.add(Part(PartKind.ELLIPSE, floatArrayOf(820f, 300f, 60f, 40f, 0f), 0xFFFFB547.toInt()))
        // üst katmanın izi
        p.tracks.add(Track(0, mutableListOf(
            Key(0f, floatArrayOf(0f, 0f, 1f, 0f, 1f)),
            Key(2f, floatArrayOf(60f, 40f, 1.2f, 15f, 0.7f)),
        ), "w1-top"))
        return p
    }

    /** Altın görsellerle karşılaştırılan adlı kareler. */
    fun legacyRenders(p: Project): List<Pair<String, Bitmap>> {
        val out = mutableListOf<Pair<String, Bitmap>>()
        // Names count frames from 1, but the renderer takes a 0-based index, hence f - 1.
        // "fit916_f14" likewise draws index 13.
        listOf(1, 10, 20).forEach { f -> out += "cam_f$f" to Renderer.bitmap(p, f - 1, 360, 360) }
        // düzenleyici görünümünde 10. kare
        out += "edit_f10" to Renderer.bitmap(p, 9, 360, 360, RenderOpts(onion = true, onionBefore = 1, camera = false))
        // 9:16 çerçeveye sığdırılmış 14. kare
        val tall = Bitmap.createBitmap(270, 480, Bitmap.Config.ARGB_8888)
        Exporter.drawFitted(Canvas(tall), p, 13, 270, 480)
        out += "fit916_f14" to tall
        return out
    }

    /** Piksel farkı: sayı + en büyük kanal farkı. Boyut uyuşmazsa tam fark. */
    fun diff(a: Bitmap, b: Bitmap): Pair<Int, Int> {
        // A size mismatch reports every pixel as different with the largest channel gap, so every
        // threshold check fails.
        if (a.width != b.width || a.height != b.height) return Int.MAX_VALUE to 255
        val pa = IntArray(a.width * a.height); val pb = IntArray(a.width * a.height)
        a.getPixels(pa, 0, a.width, 0, 0, a.width, a.height)
        b.getPixels(pb, 0, b.width, 0, 0, b.width, b.height)
        var n = 0; var mx = 0
        for (i in pa.indices) {
            // Identical pixels are skipped, so mx is the largest channel gap among differing
            // pixels only, including alpha at shift 24.
            if (pa[i] == pb[i]) continue
            n++
            for (sh in intArrayOf(24, 16, 8, 0))
                mx = maxOf(mx, abs(((pa[i] ushr sh) and 0xFF) - ((pb[i] ushr sh) and 0xFF)))
        }
        return n to mx
    }

    /**
     * check receives a label and a block that returns a summary. A failure inside a block throws
     * IllegalStateException through kotlin's check.
     */
    fun run(outDir: File, check: (String, () -> String) -> Unit) {

        // A) Eski proje altın görsellerle aynı çizilir. Altın yoksa üretilir.
        //    Mac'te tam eşitlik, diğer sistemlerde en çok 12 birim kanal farkı.
        check("dalga 1: eski proje piksel aynı (altın)") {
            val dir = File(Golden.docsDir(), "wave1-golden")
            // JSON gidiş-dönüşünden geçmiş proje
            val p = Json.fromJson(Json.toJson(legacyProject()))
            val tol = if (AppDirs.isMac) 0 else 12
            val made = mutableListOf<String>()
            val res = legacyRenders(p).map { (name, b) ->
                val f = File(dir, "$name.png")
                File(outDir, "wave1").mkdirs()
                // Every render is also written under outDir/wave1, whether or not a golden image
                // exists.
                FileOutputStream(File(outDir, "wave1/$name.png")).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
                // A missing golden image is written from this render and reported as passing, so
                // the first run creates the references.
                if (!f.isFile) {
                    dir.mkdirs()
                    FileOutputStream(f).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    made += name; "$name üretildi"
                } else {
                    val g = Bitmap.decode(f.readBytes()) ?: error("$name okunamadı")
                    val (n, mx) = diff(b, g)
                    // && binds tighter than ||, so on Mac this needs zero differing pixels, while
                    // elsewhere any number of pixels may differ as long as no channel is off by
                    // more than 12.
                    check(n == 0 && mx <= tol || (!AppDirs.isMac && mx <= 12)) {
                        "$name: $n piksel farklı (en büyük kanal farkı $mx)"
                    }
                    if (n == 0) "$name aynı" else "$name eşik içinde ($n piksel, en çok $mx)"
                }
            }
            res.joinToString("; ")
        }

        // B) Yeni alanları kullanılmayan projenin JSON'una bu alanlar yazılmaz.
        check("dalga 1: eski JSON'a yeni alan yazılmaz") {
            val o = Json.toJson(legacyProject())
            val sızan = listOf("world", "camFollow", "depth", "bgMode", "bgTileW")
                .filter { o.has(it) }
            check(sızan.isEmpty()) { "eski projeye yazıldı: $sızan" }
            check(!o.getJSONObject("idle").has("blink")) { "idle.blink yazıldı" }
            "world/camFollow/depth/bgMode/bgTileW/idle.blink yok"
        }

        // C) Bilinmeyen alanlar hem üst düzeyde hem iç nesnelerde korunur.
        check("dalga 1: JSON gidiş-dönüş ve bilinmeyen alanlar") {
            val p = LongSceneDemo.create(48)
            val o = Json.toJson(p)
            // Unknown fields are injected at three levels: top level, inside a camFollow entry,
            // and inside idle.
            o.put("futureCam", JSONObject().put("k", 1))
            o.getJSONArray("camFollow").getJSONObject(0).put("shake", 0.3)
            o.getJSONObject("idle").put("wink", true)
            val text = o.toString()
            val q = Json.fromJson(JSONObject(text))
            val back = Json.toJson(q)
            check(back.optJSONObject("futureCam")?.optInt("k") == 1) { "üst düzey bilinmeyen alan düştü" }
            check(back.getJSONArray("camFollow").getJSONObject(0).optDouble("shake") == 0.3) {
                "takip öğesinin bilinmeyen alanı düştü"
            }
            check(back.getJSONObject("idle").optBoolean("wink")) { "idle içindeki bilinmeyen alan düştü" }
            check(q.world == p.world && q.bgMode == "tile" && q.depth == p.depth && q.idleBlink) {
                "alanlar okunmadı"
            }
            val (a, b) = p.camFollow[0] to q.camFollow[0]
            // The entry must come back with z as NaN. en only has to match within 1e-3, while g,
            // sm and ly must match exactly.
            check(b.g == a.g && b.sm == a.sm && b.ly == a.ly &&
                    b.z.isNaN() && abs(b.en - a.en) < 1e-3f) { "takip alanları bozuldu" }
            // ikinci bir gidiş-dönüş aynı sonucu verir
            val again = Json.toJson(Json.fromJson(back))
            // String equality needs a second round trip to write the same fields in the same
            // order.
            check(again.toString() == back.toString()) { "ikinci gidiş-dönüş farklı" }
            "world ${q.world!!.l}..${q.world!!.r}, ${q.depth.size} derinlik, " +
                "takip + bilinmeyen alanlar korundu (${text.length} bayt)"
        }

        // D) Takip belirlenimci, kuklayı izliyor, çıktı = editör, MP4 üretiliyor.
        check("dalga 1: takip belirlenimci, kuklayı izler, çıktı = editör") {
            val p = Json.fromJson(Json.toJson(LongSceneDemo.create(120)))
            val fw = p.camFollow[0]
            val sim1 = CameraFollow.simulate(p, fw)
            // The project and the follow entry come from two separate deserializations, so the
            // follow passed in is not the object held by that project.
            val sim2 = CameraFollow.simulate(Json.fromJson(Json.toJson(p)), Json.fromJson(Json.toJson(p)).camFollow[0])
            check(sim1.cx.contentEquals(sim2.cx) && sim1.cy.contentEquals(sim2.cy)) { "aynı girişte farklı benzetim" }

            // kukla her karede kadrajın içinde kalmalı
            val puppet = p.rig.puppets[0]; val root = p.rig.bones[puppet.root]
            var minMargin = 1f
            for (f in p.frames.indices) {
                val cam = CameraFollow.cameraAt(p, p.timeOf(f))!!
                val px = root.hx + p.frames[f].pose.offsetOf(puppet.root)[0]
                // Here cam[0] is treated as the left edge of the view, so nx is the puppet's
                // screen position as a fraction of the width.
                val nx = (px - cam[0]) / p.width // 0..1 ekran konumu
                minMargin = minOf(minMargin, nx, 1f - nx) // en yakın kenara uzaklık
            }
            // The puppet must stay more than 10% of the frame width away from either edge in every
            // frame.
            check(minMargin > 0.10f) { "kukla kadrajdan çıktı (kenara uzaklık $minMargin)" }
            val camE = CameraFollow.cameraAt(p, p.timeOf(p.frames.size - 1))!!
            check(camE[0] > 2000f) { "kamera ilerlemedi: ${camE[0]}" }

            // önizleme = dışa aktarım
            val game = Renderer.bitmap(p, 60, 320, 180)
            val via = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888)
            Exporter.drawFitted(Canvas(via), p, 60, 320, 180)
            // drawFitted at the same size as the render must match it pixel for pixel.
            val (n, _) = diff(game, via)
            check(n == 0) { "dışa aktarma farklı: $n piksel" }
            // aynı proje yeniden okununca aynı çizilir
            val again = Renderer.bitmap(Json.fromJson(Json.toJson(p)), 60, 320, 180)
            check(diff(game, again).first == 0) { "aynı proje farklı çizildi" }

            // görsel kanıt: 3 kare + gerçek bir MP4
            File(outDir, "wave1").mkdirs()
            intArrayOf(0, 60, 119).forEach { f ->
                FileOutputStream(File(outDir, "wave1/long_f$f.png")).use {
                    Renderer.bitmap(p, f, 640, 360).compress(Bitmap.CompressFormat.PNG, 100, it)
                }
            }
            val mp4 = Exporter.export(p, ExportOpts(ExportFormat.MP4, 640)) {}
            check(mp4.length() > 10_000L) { "MP4 çok küçük: ${mp4.length()}" }
            mp4.copyTo(File(outDir, "wave1/long_walk.mp4"), overwrite = true)

            "${sim1.cx.size} adım, son kamera x=${camE[0].toInt()}, kukla kenara en az ${"%.2f".format(minMargin)} çerçeve"
        }

        // E) Ölü bölge içinde kamera sabit; bölge dışına çıkınca izler;
        //    kilitli eksen anahtardaki değerde kalır.
        check("dalga 1: ölü bölge içinde kamera sabit, eksen kilidi") {
            val p = Templates.create(TemplateKind.CAT, "dz", Aspect.LANDSCAPE, 12, -1, null)
            val puppet = p.rig.puppets[0]
            // Frames are padded to 36 with deep copies, so the pose offsets set below stay
            // separate for each frame.
            while (p.frames.size < 36) p.frames.add(p.frames.last().deepCopy())
            p.frames.forEachIndexed { f, fr ->
                val x = if (f < 24) 40f * sin(f * 0.7f) else 600f
                // For the first 24 frames the root sways by at most ±40 px in x and ±30 px in y,
                // then jumps to (600, 200).
                val y = if (f < 24) 30f * cos(f * 0.9f) else 200f // 24. kareden sonra bölge dışı
                fr.pose.setOffset(puppet.root, x, y)
            }
            val fwKeys = CamFollow(0, 0f, p.totalSeconds, 0.3f, 0.3f, 0.4f, false, false, lead = 0f, bl = 0f)
            p.camFollow.add(fwKeys)
            val c0 = CameraFollow.cameraAt(p, 0f)!!
            // ilk 24 karede (±40 px, ±30 px sallanma) kamera kıpırdamaz
            for (f in 0 until 24) {
                val c = CameraFollow.cameraAt(p, p.timeOf(f))!!
                check(c[0] == c0[0] && c[1] == c0[1]) { "ölü bölgede kamera kıpırdadı (kare $f: ${c[0]}, ${c[1]})" }
            }
            // bölge dışına çıkınca izler, c0'dan uzaklaşır
            val cEnd = CameraFollow.cameraAt(p, p.totalSeconds)!!
            check(cEnd[0] > c0[0] + 300f && cEnd[1] > c0[1] + 20f) { "bölge dışına çıkınca izlemedi: ${cEnd.toList()}" }

            // eksen kilidi: kilitli eksen kamera anahtarındaki değerde kalır
            fwKeys.lx = true
            // When there is no camera key, the identity camera is the value the locked axis must
            // keep.
            val aimKey = KeyAnim.cameraAt(p, 0f) ?: Track.CAMERA_IDENTITY
            for (f in p.frames.indices) {
                val c = CameraFollow.cameraAt(p, p.timeOf(f))!!
                check(c[0] == aimKey[0]) { "yatay kilitte x değişti" }
            }
            fwKeys.lx = false; fwKeys.ly = true
            for (f in p.frames.indices) {
                val c = CameraFollow.cameraAt(p, p.timeOf(f))!!
                check(c[1] == aimKey[1]) { "dikey kilitte y değişti" }
            }
            "24 karede sabit (${c0[0]}, ${c0[1]}), sonra (${cEnd[0].toInt()}, ${cEnd[1].toInt()}); " +
                "kilitler anahtarda"
        }

        // F) Paralaks kayması kameraya oransal: offset = kamera × (1 − f).
        //    Siyah çubuk normal katmanda, kırmızı kutu f=0,5 derinlikli katmanda.
        check("dalga 1: paralaks kayması = kamera·(1 − f)") {
            val p = Project("par", "par", 400, 200, 8, "GIF", -1, null)
            p.layers.add(Layer("derin", id = "deep"))
            p.frames[0].layers.add(ArrayList())
            p.frames[0].layers[0].add(Part(PartKind.RRECT, floatArrayOf(200f, 50f, 210f, 150f, 0f), 0xFF000000.toInt(), shadow = false))
            p.frames[0].layers[1].add(Part(PartKind.RRECT, floatArrayOf(200f, 160f, 210f, 190f, 0f), 0xFFFF0000.toInt(), shadow = false))
            p.depth["deep"] = 0.5f
            p.tracks.add(Track(Track.CAMERA, mutableListOf(Key(0f, floatArrayOf(100f, 0f, 1f, 0f)))))

            // önce formül
            val cam = CameraFollow.cameraAt(p, 0f)
            val shift = SceneWorld.parallax(p, "deep", cam)!!
            // Exact worked value: 100 × (1 − 0.5) = 50.
            check(shift[0] == 50f && shift[1] == 0f) { "formül: ${shift.toList()}" }
            // A layer without a depth entry gets no parallax shift (null).
            check(SceneWorld.parallax(p, p.layers[0].id, cam) == null) { "normal katman kaydı" }

            val b = Renderer.bitmap(p, 0, 400, 200)
            // normal çubuk kamera kadar kayar: x 200 → 100
            fun dark(x: Int, y: Int) = (b.getPixel(x, y) and 0xFF) < 100
            // Infix ushr and and associate left to right, so this reads the red byte. The red box
            // at x 200..210 moves 50 px to 150..160.
            fun red(x: Int, y: Int) = (b.getPixel(x, y) ushr 16 and 0xFF) > 200 && (b.getPixel(x, y) and 0xFF) < 80
            check(dark(105, 100) && !dark(155, 100)) { "normal katman kameraya göre yanlış yerde" }
            check(red(155, 175) && !red(105, 175)) { "derin katman (f=0,5) 50 px kaymadı" }
            "kamera x=100 → normal katman 100 px, f=0,5 katman 50 px kaydı"
        }

        // G) Dikişsiz zemin: dikiş sütunundaki fark diğer sütunlardan belirgin
        //    büyük değil; bir döşeme ötesi aynı görüntüyü verir.
        check("dalga 1: döşenen zemin dikişsiz") {
            val p = Project("tile", "tile", 600, 300, 8, "GIF", -1, Scene.MEADOW_LONG.res)
            p.bgMode = "tile"
            p.world = WorldRect(0f, 0f, 2400f, 300f)
            val bg = BitmapCache.get(p.bgImage)
            check(bg != null) { "döşeme görseli yok" }
            // Tile width is the image scaled to a height of 300. For example, a 1024×512 image
            // gives 600.
            val tw = 300f * bg.width / bg.height // bir döşemenin genişliği
            // dikişin iki yanındaki 100'er px
            val reg = RectF(tw - 100f, 0f, tw + 100f, 300f)
            // The 200×300 region is drawn at 1:1, so the tile seam falls on output column 100.
            val b = Renderer.bitmap(p, 0, 200, 300, RenderOpts(region = reg, camera = false))
            val px = IntArray(60000); b.getPixels(px, 0, 200, 0, 0, 200, 300)
            // x ile x−1 sütunları arasındaki ortalama kanal farkı
            fun colDiff(x: Int): Double {
                var s = 0L
                for (y in 0 until 300) {
                    val a = px[y * 200 + x - 1]; val c = px[y * 200 + x]
                    for (ch in intArrayOf(16, 8, 0)) s += abs(((a ushr ch) and 0xFF) - ((c ushr ch) and 0xFF))
                }
                // 900 = 300 rows × 3 colour channels, giving the mean gap per channel.
                return s / 900.0
            }
            val seam = colDiff(100)
            // referans: dikişten uzak sütunların ortancası
            val refs = (10..189).filter { it !in 97..103 }.map { colDiff(it) }.sorted()
            val ref = refs[refs.size / 2]
            // The seam may be at most three times the median, with a floor of 3.0 for very flat
            // images.
            check(seam <= maxOf(3.0, ref * 3)) {
                "dikişte sıçrama: %.2f (ortanca %.2f)".format(seam, ref)
            }
            // bir döşeme öteye kaydırınca görüntü tekrarlar
            val r1 = RectF(50f, 100f, 150f, 200f)
            val r2 = RectF(50f + tw, 100f, 150f + tw, 200f)
            val a = Renderer.bitmap(p, 0, 100, 100, RenderOpts(region = r1, camera = false))
            val c = Renderer.bitmap(p, 0, 100, 100, RenderOpts(region = r2, camera = false))
            val (n, mx) = diff(a, c)
            // A gap of 2 per channel is tolerated between the two copies one tile apart.
            check(mx <= 2) { "döşeme tekrarı farklı: $n piksel, en çok $mx" }
            "dikiş sütun farkı %.2f, ortanca %.2f; bir döşeme ötesi aynı (en çok %d)".format(seam, ref, mx)
        }

        // H) Dünya çizimi, çerçeve dışı boya kovası ve dışa aktarma:
        //    dünya görünümü dolguyu gösterir, dışa aktarma yalnız kamerayı.
        check("dalga 1: dünya çizimi, çerçeve dışı boya kovası, dışa aktarma yalnız kamera") {
            val p = Project("world", "world", 400, 200, 8, "GIF", -1, null)
            p.world = SceneWorld.preset(400, 200, 4f, 1f)
            check(p.world!!.l == -200f && p.world!!.r == 1400f) { "4× geniş ön ayarı: ${p.world!!.l}..${p.world!!.r}" }

            // çerçevenin solunda kapalı kare, içine boya kovası
            val frame = p.frames[0].layers[0]
            // This closed square spans x −150..−50 and y 50..150, entirely left of the frame at x
            // 0..400.
            frame.add(Stroke(floatArrayOf(-150f, 50f, -50f, 50f, -50f, 150f, -150f, 150f, -150f, 50f), 0xFF000000.toInt(), 6f))
            val st = EditorState(p, ProjectStore())
            st.tool = Tool.FILL; st.color = 0xFF00AA00.toInt()
            st.begin(-100f, 100f, 10f); st.end()
            val fill = p.frames[0].layers[0].filterIsInstance<Fill>().firstOrNull()
            check(fill != null) { "çerçeve dışında dolgu yapılmadı" }
            // dolgu konumu: karenin solunda
            check(fill.spans.size >= 3 && fill.spans[1] < 0) { "dolgu konumu: ${fill.spans.take(3)}" }

            // dünya çizimi dolguyu gösterir (yarım çözünürlük)
            val wr = p.world!!
            val view = Renderer.bitmap(p, 0, (wr.w / 2).toInt(), (wr.h / 2).toInt(),
                RenderOpts(region = wr.rectF(), camera = false))
            // In the half-scale world view, world x −100 maps to column (−100 − (−200)) / 2 = 50.
            val inFill = view.getPixel(((-100f - wr.l) / 2).toInt(), 50)
            // 0xFF00AA00 has green 0xAA and red 0. The bounds leave room for blending.
            check(((inFill ushr 8) and 0xFF) > 120 && ((inFill ushr 16) and 0xFF) < 60) {
                "dünya çiziminde dolgu yok: %08X".format(inFill)
            }

            // dışa aktarma yalnız kamerayı gösterir: her piksel beyaz
            val out = Renderer.bitmap(p, 0, 400, 200)
            val px = IntArray(80000); out.getPixels(px, 0, 400, 0, 0, 400, 200)
            // −1 is opaque white (0xFFFFFFFF). 80000 = 400 × 200 pixels.
            check(px.all { it == -1 }) { "dışa aktarmada çerçeve dışı içerik göründü" }

            // kamera sola kayınca dolgu görünür
            p.tracks.add(Track(Track.CAMERA, mutableListOf(Key(0f, floatArrayOf(-200f, 0f, 1f, 0f)))))
            val cam = Renderer.bitmap(p, 0, 400, 200)
            check((cam.getPixel(100, 100) ushr 8 and 0xFF) > 120 &&
                (cam.getPixel(100, 100) ushr 16 and 0xFF) < 60) { "kamera dünyada gezinemiyor" }

            "dolgu x=${fill.spans[1] * fill.cell}, dışa aktarma yalnız kamera görüşü"
        }

        // Z) Kukla silinince onu izleyen takip kalkar, diğerinin indeksi kayar;
        //    pişirme takibi kamera anahtarlarına döker; göz kırpma belirlenimci.
        check("dalga 1: kukla silinince takip eşlemesi, anahtara pişir, göz kırpma") {
            val p = Templates.create(TemplateKind.CAT, "rm", Aspect.LANDSCAPE, 12, -1, null)
            val st = EditorState(p, ProjectStore())
            st.addPuppet(PuppetKind.PITIR)
            check(p.rig.puppets.size == 2) { "ikinci kukla eklenmedi" }
            p.camFollow.add(CamFollow(1, 0f, 1f))
            // Removing puppet 0 should drop this entry and renumber the g=1 entry to 0.
            p.camFollow.add(CamFollow(0, 0f, 1f)) // 0. kukla silinince bu takip kalkar
            st.removePuppet(0)
            check(p.camFollow.size == 1 && p.camFollow[0].g == 0) {
                "eşleme: ${p.camFollow.map { it.g }}"
            }
            // geri alma iki takibi de eski hâline getirir
            st.undo()
            // After undo, the g=1 entry must be back at index 0, the original order.
            check(p.camFollow.size == 2 && p.camFollow[0].g == 1) { "geri alma takibi geri getirmedi" }

            // pişirme: takip anahtarlara dökülür ve kaldırılır
            val q = LongSceneDemo.create(60)
            val qs = EditorState(q, ProjectStore())
            // The follow camera is sampled before baking, because baking removes the follow.
            val before = q.frames.indices.map { CameraFollow.cameraAt(q, q.timeOf(it))!! }
            qs.bakeFollow(q.camFollow[0])
            check(q.camFollow.isEmpty()) { "pişirince takip kalmadı mı" }
            val after = q.frames.indices.map { KeyAnim.cameraAt(q, q.timeOf(it))!! }
            // pişirilen kamera takibe 0,6 px içinde uymalı
            val worst = before.indices.maxOf { i -> (0 until 4).maxOf { k -> abs(before[i][k] - after[i][k]) } }
            check(worst < 0.6f) { "pişirilen kamera farklı: $worst" }
            val cam = q.tracks.first(Track::isCamera)

            // göz kırpma: açıkken göz kapanır ve her seferinde aynı desen;
            // kapalıyken hep 1
            q.idleBlink = true
            // 480 samples at 1/60 s cover 8 seconds. Sampling twice checks the pattern repeats,
            // and a minimum below 0.3 shows the eye nearly closes.
            val blinks = (0 until 480).map { Lighting.blink(q, 0, it / 60f) }
            val blinks2 = (0 until 480).map { Lighting.blink(q, 0, it / 60f) }
            check(blinks == blinks2 && blinks.minOrNull()!! < 0.3f) { "göz kırpma yok ya da belirlenimci değil" }
            q.idleBlink = false
            // With blinking off, the value must be exactly 1 at every sample.
            check((0 until 480).all { Lighting.blink(q, 0, it / 60f) == 1f }) { "kapalıyken kırpıyor" }
            // yalnız göz öğeleri kırpar
            check(Lighting.isEye(ImageEl("res:char_eyes_round", 0f, 0f, 1f, 1f)) &&
                !Lighting.isEye(ImageEl("res:char_mouth_smile", 0f, 0f, 1f, 1f))) { "göz öğesi tanınmadı" }
            String.format("silinen kuklanın takibi kalktı, diğeri 1→0; pişirme en çok %.2f fark, %d anahtar; göz kırpma en kapalı %.2f",
                worst, cam.keys.size, blinks.minOrNull())
        }
    }
}
