/*
 * Runs on-device checks of element animation maths, text-unit typing, text effects, JSON round
 * trips, auto-animation, export and translations, handing each named block to the caller's check
 * callback as a lambda that returns a summary string. Inside the blocks, a Boolean first argument
 * resolves check to Kotlin's standard check, which throws IllegalStateException with the message
 * when the condition fails. Projects come from blank or AnimDemo.create, are drawn through
 * Renderer.bitmap, and are compared pixel by pixel through px and diff. Some blocks change shared
 * element state (tfx, anim, the I18n language) and reset it before moving on. Image and video
 * outputs are written under outDir/anim.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import com.dorviren.jointo.gfx.Canvas
import com.dorviren.jointo.gfx.RectF
import java.io.File
import java.io.FileOutputStream
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

/**
 * Animasyon, yazı efektleri, JSON gidiş-dönüşü ve dışa aktarma için
 * cihaz üzerinde çalışan doğrulama testleri.
 */
object AnimSelfTest {

    /**
     * Absolute tolerance with a default of 0.01, so near(462.505f, 462.5f) holds and near(462.52f,
     * 462.5f) does not.
     */
    private fun near(a: Float, b: Float, eps: Float = 0.01f) = abs(a - b) <= eps

    /**
     * Maps one point through the state's matrix in place and returns the mapped x and y.
     */
    private fun map(st: AnimState, x: Float, y: Float): FloatArray {
        val p = floatArrayOf(x, y)
        st.m.mapPoints(p)
        return p
    }

    /**
     * Reads every pixel row by row with stride equal to the width, so index y*width+x holds pixel
     * (x, y).
     */
    private fun px(b: Bitmap): IntArray {
        val a = IntArray(b.width * b.height)
        b.getPixels(a, 0, b.width, 0, 0, b.width, b.height)
        return a
    }

    /**
     * Counts pixels where any one of the alpha, red, green or blue bytes differs by more than 8.
     * For example 0xFFFFFFFF against 0xFFF5FFFF differs by 10 in red and counts, while a
     * difference of 8 does not. Alpha is read with ushr so the sign bit does not spread. Comparing
     * against an array filled with -1 (opaque white) counts the inked pixels.
     */
    private fun diff(a: IntArray, b: IntArray): Int {
        var d = 0
        for (i in a.indices) {
            val x = a[i]; val y = b[i]
            if (abs(((x shr 16) and 255) - ((y shr 16) and 255)) > 8 ||
                abs(((x shr 8) and 255) - ((y shr 8) and 255)) > 8 ||
                abs((x and 255) - (y and 255)) > 8 ||
                abs((x ushr 24) - (y ushr 24)) > 8) d++
        }
        return d
    }

    /**
     * Builds a GIF-format project of the given size and fps. It then appends empty frames until
     * the list reaches the requested count, and never removes frames.
     */
    private fun blank(name: String, w: Int = 1000, h: Int = 1000, frames: Int = 1, fps: Int = 10): Project {
        // -1: beyaz zemin
        val p = Project("anim-$name", name, w, h, fps, "GIF", -1, null)
        while (p.frames.size < frames) p.frames.add(p.newEmptyFrame())
        return p
    }

    /**
     * Each block is independent apart from the shared output folder, whose mkdirs result is not
     * checked.
     */
    fun run(outDir: java.io.File, check: (String, () -> String) -> Unit) {
        val dir = java.io.File(outDir, "anim")
        dir.mkdirs()

        // Center (500, 500) with half-size 100, so an edge point such as (600, 500) reveals scale
        // and rotation about the center.
        val box = RectF(400f, 400f, 600f, 600f)   // 200 px bir öğe
        val unit = 1000f                          // yönler için gövde birimi

        fun runOne(slot: AnimSlot, s: AnimSpec) = ElemAnim("t").apply { set(slot, s) }
        // Evaluates the animation at time t with 0 and 10 as the element's window. The checks rely
        // on this to place a 1 s out animation near the end, between 9 and 10.
        fun runEv(a: ElemAnim, t: Float) = ElementAnim.eval(a, t, 0f, 10f, box, unit)
        // Every preset here has duration 1 except TYPE, so t = 0.5 gives u = 0.5.
        check("animasyon: giriş ön ayarları (altın değerler, u = 0,5)") {
            // Belir: yarı saydam, yerinde
            val fade = runEv(runOne(AnimSlot.IN, AnimSpec(AnimPreset.FADE, 1f)), 0.5f)
            // Fade changes only alpha, so the transform must stay the identity.
            check(near(fade.alpha, 0.5f, 1e-4f) && fade.identity) { "Belir: ${fade.alpha}" }

            // Kayarak, soldan: merkez 37,5 px solda (cx 500 → 462,5, y aynı)
            val slide = runEv(runOne(AnimSlot.IN, AnimSpec(AnimPreset.SLIDE, 1f, dir = AnimDir.LEFT)), 0.5f)
            // Sliding from the left puts the center 37.5 px to the left at u = 0.5 (500 → 462.5),
            // with y unchanged and full alpha.
            val pc = map(slide, 500f, 500f)
            check(near(pc[0], 462.5f) && near(pc[1], 500f) && near(slide.alpha, 1f)) {
                "Kayarak gel: ${pc.toList()}"
            }
            // Kayarak, yukarı: cy 500 → 462,5
            val sup = runEv(runOne(AnimSlot.IN, AnimSpec(AnimPreset.SLIDE, 1f, dir = AnimDir.UP)), 0.5f)
            val pu = map(sup, 500f, 500f)
            check(near(pu[0], 500f) && near(pu[1], 462.5f)) { "Kayarak gel (yukarı): ${pu.toList()}" }

            // Zıpla: merkez 58,6 px yukarıda (500 → 441,4)
            val bnc = runEv(runOne(AnimSlot.IN, AnimSpec(AnimPreset.BOUNCE, 1f)), 0.5f)
            val pb = map(bnc, 500f, 500f)
            // The bounce preset is expected to lift the center by 58.59375 px at mid-entry.
            check(near(pb[1], 441.40625f)) { "Zıpla: ${pb.toList()}" }

            // Büyü: X yönünde ×1,0877, tam belirgin
            val gr = runEv(runOne(AnimSlot.IN, AnimSpec(AnimPreset.GROW, 1f)), 0.5f)
            // The right edge at 600 should land at 608.7698, which is 100 × 1.087698 from the
            // center.
            val pg = map(gr, 600f, 500f)
            check(near(pg[0], 608.7698f) && near(gr.alpha, 1f)) { "Büyü: ${pg.toList()}" }

            // Dön: -22,5° ile yay üzerinde
            val sp = runEv(runOne(AnimSlot.IN, AnimSpec(AnimPreset.SPIN, 1f)), 0.5f)
            // A right-edge point 100 px from the center is expected at radius 92.5 and angle
            // −22.5°. Because y grows downward, this puts it at about (585.46, 464.60), above and
            // right of center.
            val ang = Math.toRadians(-22.5).toFloat()
            val ps = map(sp, 600f, 500f)
            check(near(ps[0], 500f + 92.5f * cos(ang)) && near(ps[1], 500f + 92.5f * sin(ang))) {
                "Dön: ${ps.toList()}"
            }

            // Kâğıttan açıl: alt kenar noktası u = 0,5'te
            val un = runEv(runOne(AnimSlot.IN, AnimSpec(AnimPreset.UNFOLD, 1f)), 0.5f)
            // The bottom-edge midpoint should move to (504.7456, 617.488). The tolerance is
            // widened to 0.02 for this case.
            val pun = map(un, 500f, 600f)
            check(near(pun[0], 504.7456f, 0.02f) && near(pun[1], 617.488f, 0.02f)) {
                "Kâğıttan açıl: ${pun.toList()}"
            }

            // Dikişle çizil: reveal = u, yerinde
            val stc = runEv(runOne(AnimSlot.IN, AnimSpec(AnimPreset.STITCH, 1f)), 0.5f)
            check(near(stc.reveal, 0.5f, 1e-4f) && stc.identity) { "Dikişle çizil: ${stc.reveal}" }

            // Daktilo: textU = u
            val ty = runEv(runOne(AnimSlot.IN, AnimSpec(AnimPreset.TYPE, 2f)), 0.5f)
            // With duration 2, t = 0.5 gives u = 0.25, and the check expects textU to follow that
            // value.
            check(ty.textKind == AnimPreset.TYPE && near(ty.textU, 0.25f, 1e-4f)) { "Daktilo ilerlemesi" }

            // Sınırlar: giriş başında görünmez; sonunda yerinde ve tam belirgin
            check(runEv(runOne(AnimSlot.IN, AnimSpec(AnimPreset.FADE, 1f)), 0f).hidden) { "giriş başı görünür" }
            val endIdentity = runEv(runOne(AnimSlot.IN, AnimSpec(AnimPreset.GROW, 1f)), 1f)
            // These are exact equalities, so the end state must map the edge back to exactly 600
            // with alpha exactly 1.
            check(map(endIdentity, 600f, 500f)[0] == 600f && endIdentity.alpha == 1f) {
                "giriş sonu yerinde değil"
            }
            // Gecikme: önce gizli, sonra pencerede u = (t-d)/dur
            check(runEv(runOne(AnimSlot.IN, AnimSpec(AnimPreset.FADE, 1f, delay = 2f)), 1.5f).hidden) {
                "gecikme öncesi görünür"
            }
            check(near(runEv(runOne(AnimSlot.IN, AnimSpec(AnimPreset.FADE, 1f, delay = 2f)), 2.5f).alpha,
                0.5f, 1e-4f)) { "gecikme" }

            "Belir 0,5 · Kayarak −37,5 px · Zıpla −58,6 px · Büyü ×1,0877 · Dön −22,5° · Açıl ×1,0877 · Dikiş 0,5"
        }

        check("animasyon: çıkış ve vurgu (altın değerler)") {
            // Kaybol: çıkış penceresinin ortasında
            val fo = runOne(AnimSlot.OUT, AnimSpec(AnimPreset.FADE, 1f))
            // A 1 s fade-out is expected to end at 10. At t = 9.25, alpha must equal 0.84375
            // rather than the linear 0.75.
            check(near(runEv(fo, 9.25f).alpha, 0.84375f, 1e-4f)) { "Kaybol: ${runEv(fo, 9.25f).alpha}" }
            // Sınırlar: çıkış sonunda görünmez; çıkıştan önce tam görünür
            check(runEv(fo, 10f).hidden && !runEv(fo, 8.9f).hidden && runEv(fo, 8.9f).alpha == 1f) {
                "çıkış sınırları"
            }
            // Kayarak çık (sağa, gecikmeli): 37,5 px sağda
            val so = runOne(AnimSlot.OUT, AnimSpec(AnimPreset.SLIDE, 1f, 1f, AnimDir.RIGHT))
            val pq = map(runEv(so, 8.5f), 500f, 500f)
            check(near(pq[0], 537.5f)) { "Kayarak çık: ${pq.toList()}" }
            check(runEv(so, 9.2f).hidden) { "bitişten önce gecikme" }

            // Salın: u = 0,4'te üst kenar noktası
            val sw = runEv(runOne(AnimSlot.EMPH, AnimSpec(AnimPreset.SWAY, 1.6f)), 0.4f)
            val ps = map(sw, 500f, 400f)
            check(near(ps[0], 520.906f, 0.02f) && near(ps[1], 401.0956f, 0.02f)) { "Salın: ${ps.toList()}" }

            // Nabız: ortada ×1,08
            val pu = runEv(runOne(AnimSlot.EMPH, AnimSpec(AnimPreset.PULSE, 0.9f)), 0.45f)
            val pp = map(pu, 600f, 500f)
            check(near(pp[0], 608f)) { "Nabız: ${pp.toList()}" }

            // Titre: 12 px sola
            val sh = runEv(runOne(AnimSlot.EMPH, AnimSpec(AnimPreset.SHAKE, 0.5f)), 0.125f)
            val ph2 = map(sh, 500f, 500f)
            check(near(ph2[0], 488f, 0.02f) && near(ph2[1], 500f, 0.02f)) {
                "Titre: ${ph2.toList()}"
            }

            // Zıpla vurgusu: 50 px yukarı
            val hp = runEv(runOne(AnimSlot.EMPH, AnimSpec(AnimPreset.BOUNCE, 0.8f)), 0.4f)
            val pj = map(hp, 500f, 500f)
            check(near(pj[1], 450f)) { "Zıpla (vurgu): ${pj.toList()}" }

            // Vurgu yalnız giriş ile çıkış arasında etkili
            val withEmph = ElemAnim("t", AnimSpec(AnimPreset.FADE, 1f), AnimSpec(AnimPreset.FADE, 1f),
                AnimSpec(AnimPreset.PULSE, 1f))
            check(runEv(withEmph, 0.5f).identity && !runEv(withEmph, 1.25f).identity &&
                  runEv(withEmph, 9.5f).identity) { "vurgu aralığı" }

            "Kaybol 0,844 · Kayarak çık +37,5 px · Salın 6° · Nabız ×1,08 · Titre −12 px · Zıpla −50 px"
        }

        check("animasyon: daktilo karakter sayısı ve yazı birimleri") {
            val t = "Daktilo ğüş"
            // The string has 11 user-perceived characters, counting the space and the accented
            // letters once each.
            check(ElementAnim.graphemes(t) == 11) { "grafem: ${ElementAnim.graphemes(t)}" }
            // These cases match floor(u × 11): 0.5 → 5.5 → 5, 0.08 → 0.88 → 0, and 0.0915 → 1.0065
            // → 1.
            check(ElementAnim.typedCount(t, 0f) == 0 && ElementAnim.typedCount(t, 0.5f) == 5 &&
                  ElementAnim.typedCount(t, 1f) == 11 && ElementAnim.typedCount(t, 0.08f) == 0 &&
                  ElementAnim.typedCount(t, 0.0915f) == 1) { "daktilo sayısı" }

            // Yazı birimleri: yarım animasyonda daha az, sonunda düz çizim kadar mürekkep
            val pz = blank("type")
            val tw = TextEl("Merhaba İstanbul", 500f, 500f, 80f, 0xFF1F1B2E.toInt())
            // The text element goes through the same migration as the editor before it is drawn.
            Bubbles.migrate(tw, pz.width)
            pz.frames[0].layers[0].add(tw)
            val plain = px(Renderer.bitmap(pz, 0, 300, 300))
            // The ink of the plain, unanimated drawing is the reference for all the typing checks.
            val full = diff(plain, IntArray(plain.size) { -1 })
            val half = inkAt(tw, pz, 0.5f, AnimPreset.TYPE)
            val whole = inkAt(tw, pz, 1f, AnimPreset.TYPE)
            // Half-typed text must show some ink but less than the full drawing. Fully typed text
            // must be within 2% (full/50) of it.
            check(half in 1 until full && abs(whole - full) <= full / 50) {
                "daktilo pikseli: yarım=$half tam=$whole düz=$full"
            }
            // Word, letter and line reveals at u = 0.4 may move glyphs during entry, so they are
            // allowed up to 1.25 × full ink.
            for (k in listOf(AnimPreset.WORDS, AnimPreset.LETTERS, AnimPreset.LINES)) {
                val part = inkAt(tw, pz, 0.4f, k)
                check(part in 1 until full + full / 4) { "${k.key} pikseli: $part / $full" }
            }
            "11 grafem; u=0,5 → 5 harf; yarım mürekkep $half / $full"
        }

        check("yazı efektleri: piksel etkisi (gölge, kontur, dikiş, şerit, neon, eğri)") {
            // Düz metin ile aynı metne uygulanmış her efekt farklı piksel üretmeli
            val pz = blank("fx")
            // A single element is reused for every effect; tfx is replaced on each pass and
            // cleared at the end.
            val tw = TextEl("Keçe güş", 500f, 500f, 110f, 0xFF6C4DF5.toInt())
            Bubbles.migrate(tw, pz.width)
            pz.frames[0].layers[0].add(tw)
            val base = px(Renderer.bitmap(pz, 0, 400, 400))
            val sz = tw.size
            val diffs = linkedMapOf<String, Int>()
            // An insertion-ordered map keeps the files and the summary in the order listed.
            val shots = linkedMapOf(
                "gölge" to TextFx(shadow = TextFx.defShadow(sz)),
                "kontur" to TextFx(outline = TextFx.defOutline(sz)),
                "dikiş" to TextFx(stitch = TextFx.defStitch(sz)),
                "şerit" to TextFx(band = TextFx.defBand(sz)),
                "neon" to TextFx(neon = TextFx.defNeon(sz)),
                "eğri" to TextFx(arc = 400f)
            )
            for ((name, fx) in shots) {
                tw.tfx = fx
                val bm = Renderer.bitmap(pz, 0, 400, 400)
                FileOutputStream(java.io.File(dir, "fx-$name.png")).use { bm.compress(Bitmap.CompressFormat.PNG, 100, it) }
                val d = diff(base, px(bm))
                diffs[name] = d
                // Each effect must change more than 200 pixels relative to the plain drawing.
                check(d > 200) { "$name etkisiz: $d" }
            }
            // Siyah kontur koyu piksel sayısını belirgin artırır
            tw.tfx = TextFx(outline = FxLine(0xFF000000.toInt(), 6f))
            // A pixel counts as dark when its packed RGB value, taken as one number, is below
            // 0x202020.
            val darkShape = px(Renderer.bitmap(pz, 0, 400, 400)).count { it and 0xffffff < 0x202020 }
            val darkBase = base.count { it and 0xffffff < 0x202020 }
            check(darkShape > darkBase + 200) { "kontur koyu piksel" }
            // Efekt kaldırılınca çizim düz metinle birebir
            tw.tfx = null
            val x0 = diff(base, px(Renderer.bitmap(pz, 0, 400, 400)))
            // Setting tfx back to null must restore the original pixels exactly, with zero
            // differing pixels.
            check(x0 == 0) { "efektsiz çizim değişti" }
            diffs.entries.joinToString(" · ") { "${it.key} ${it.value}" }
        }

        check("animasyon: görünür aralık ve ikizler") {
            val pz = blank("range", frames = 6, fps = 10)
            // Aynı daire kare 2–4'te yaşar (ikizler); kare 0'da ayrı bir öğe
            val kopya = List(6) { Part(PartKind.ELLIPSE, floatArrayOf(500f, 500f, 80f, 80f, 0f), 0xFFFFB547.toInt()) }
            for (k in 2..4) pz.frames[k].layers[0].add(kopya[k])
            // A different shape in frame 0 must not be counted as a twin.
            pz.frames[0].layers[0].add(Part(PartKind.RRECT, floatArrayOf(0f, 0f, 10f, 10f, 2f), 0xFF000000.toInt()))
            val tw = ElementAnim.twins(pz, 3, 0, kopya[3])
            // Twins of the circle in frame 3 must be exactly the three copies, all taken from
            // kopya.
            check(tw.size == 3 && tw.all { it in kopya }) { "ikiz sayısı ${tw.size}" }
            for (c in tw) c.anim = ElemAnim("r1", AnimSpec(AnimPreset.FADE, 0.2f))
            val r = ElementAnim.elementRange(pz, 3, 0, "r1")
            // At 10 fps, frame 2 starts at 0.2 s and frame 4 ends at 0.5 s, so the expected range
            // is [0.2, 0.5].
            check(near(r[0], 0.2f, 1e-4f) && near(r[1], 0.5f, 1e-4f)) { "aralık ${r.toList()}" }
            // Giriş başında görünmez, sonra belirir
            check(ink(pz, 2) == 0 && ink(pz, 3) > 0 && ink(pz, 4) > ink(pz, 3) - 5) {
                "kare mürekkebi ${ink(pz, 2)} ${ink(pz, 3)} ${ink(pz, 4)}"
            }
            // Animasyon kapalıyken öğe durağan çizilir
            val steady = px(Renderer.bitmap(pz, 2, 100, 100, RenderOpts(anim = false))).count { it != -1 }
            check(steady > 0) { "durağan çizim" }
            "aralık 0,2–0,5 sn; ikiz 3"
        }

        check("animasyon: JSON gidiş-dönüş, bilinmeyen alanlar, eski okuyucu") {
            val pz = AnimDemo.create()
            AutoAnimate.apply(pz, AnimStyle.TALE)
            // Bilinmeyen alanlar: yazı efekti, öğe animasyonu, öğe ve katman uzantıları
            val tw = pz.frames[0].layers.flatten().filterIsInstance<TextEl>().first()
            // The extra payloads stand for fields this reader does not know. They must survive the
            // write-read-write cycle unchanged.
            tw.tfx = TextFx(shadow = FxShadow(0x66000000.toInt(), 4f, 2f, 3f), arc = 300f).apply {
                extra = JSONObject().put("glitch", 2)
            }
            // This picks the first Part with a negative bone and throws NoSuchElementException if
            // none exists.
            val part = pz.frames[0].layers.flatten().first { it is Part && it.bone < 0 }
            // This keeps any existing animation (or creates one with id "fut"), clears emph and
            // stores an unknown emphasis and a loop flag in extra.
            part.anim = (part.anim ?: ElemAnim("fut")).apply {
                emph = null
                extra = JSONObject().put("emph", JSONObject().put("k", "wobble3d").put("dur", 1)).put("loop", true)
            }
            part.extra = JSONObject().put("halo", "g1")
            pz.layers[0].extra = JSONObject().put("lockAlpha", true)
            val j1 = Json.toJson(pz).toString()
            val q = Json.fromJson(JSONObject(j1))
            val j2 = Json.toJson(q).toString()
            // Writing, reading and writing again must give identical text.
            check(j1 == j2) { "gidiş-dönüş farklı" }
            val reparsed = JSONObject(j2)
            // The unknown keys and values are looked for as quoted strings in the serialized text.
            val lost = listOf("wobble3d", "glitch", "halo", "lockAlpha", "loop").filter { !j2.contains("\"$it\"") }
            check(lost.isEmpty()) { "bilinmeyen alan düştü: $lost" }
            // Animasyon alanları kukla gruplarına da yazılır
            check(reparsed.getJSONArray("groups").getJSONObject(0).has("anim")) { "kukla animasyonu yazılmadı" }
            // Eski dosyalar (anim/tfx yok) animasyonsuz, efektsiz çizimle birebir aynı görünür
            val old = JSONObject(j1).also { strip(it) }
            val legacy = Json.fromJson(old)
            val noFx = Json.fromJson(JSONObject(j1)).also {
                it.frames.forEach { f -> f.layers.flatten().forEach { e -> if (e is TextEl) e.tfx = null } }
            }
            // The first and middle frames of the stripped project, drawn normally, must match the
            // effect-free copy drawn with animation off.
            for (fi in listOf(0, pz.frames.size / 2)) {
                val a = px(Renderer.bitmap(legacy, fi, 240, 240))
                val b = px(Renderer.bitmap(noFx, fi, 240, 240, RenderOpts(anim = false)))
                check(diff(a, b) == 0) { "eski okuyucu görünümü (kare $fi): ${diff(a, b)}" }
            }
            // Film yazısı da gidiş-dönüşlü (preset + tfx + uzantı)
            val film = Film("anim-film", "Film", 720, 1280)
            film.texts.add(FilmText("Merhaba", 0f, 3f).apply {
                anim = ElemAnim("f", AnimSpec(AnimPreset.TYPE, 1f), AnimSpec(AnimPreset.FADE, 0.4f))
                tfx = TextFx(outline = FxLine(0xFF000000.toInt(), 3f))
                extra = JSONObject().put("karaoke", 1)
            })
            val store = FilmStore()
            val f1 = store.toJson(film).toString()
            // The film text with preset, effect and extra field must also serialize identically
            // after a read, and keep its unknown key.
            check(store.toJson(store.fromJson(JSONObject(f1))).toString() == f1 && f1.contains("karaoke")) {
                "film yazısı gidiş-dönüş"
            }
            "proje ${j1.length} bayt; eski okuyucu = durağan"
        }

        check("Canlandır: belirlenimci, stiller farklı, kaldırma") {
            val base = AnimDemo.create()
            // Each style runs on two copies parsed from the same JSON. The counts and JSON must
            // match, and updatedAt and id are left out of the comparison.
            val outs = AnimStyle.entries.map { st ->
                val src = Json.toJson(base).toString()
                val a = Json.fromJson(JSONObject(src))
                val b = Json.fromJson(JSONObject(src))
                val na = AutoAnimate.apply(a, st)
                val nb = AutoAnimate.apply(b, st)
                val sa = Json.toJson(a).apply { remove("updatedAt"); remove("id") }.toString()
                val sb = Json.toJson(b).apply { remove("updatedAt"); remove("id") }.toString()
                // Each style must also animate at least five targets.
                check(na == nb && na >= 5 && sa == sb) { "${st.key}: $na/$nb belirlenimci değil" }
                // yeniden uygulama = birebir aynı sonuç
                AutoAnimate.apply(a, st)
                check(Json.toJson(a).apply { remove("updatedAt"); remove("id") }.toString() == sa) {
                    "${st.key}: yeniden uygulama farklı"
                }
                // Each style must turn on idle breathing and blinking and give every rig group an
                // entry animation.
                check(a.idleBreath && a.idleBlink && a.rig.groups.all { it.anim?.inA != null }) { "${st.key}: kukla" }
                sa
            }
            // Every style must produce a distinct serialized result.
            check(outs.toSet().size == AnimStyle.entries.size) { "stiller aynı sonucu verdi" }
            // Kaldırma: animasyonlar tümüyle silinir
            val pz = AnimDemo.create()
            AutoAnimate.apply(pz, AnimStyle.HAPPY)
            // The order matters: animations exist after apply, clear reports a positive count, and
            // afterwards none remain.
            check(ElementAnim.any(pz) && AutoAnimate.clear(pz) > 0 && !ElementAnim.any(pz)) { "kaldırma" }
            // CALM: giriş gecikmeleri 0'dan başlar ve artar
            AutoAnimate.apply(pz, AnimStyle.CALM)
            // This gathers entry delays from rig groups and frame 0 elements. first() throws if
            // none were set.
            val delays = (pz.rig.groups.mapNotNull { it.anim?.inA?.delay } +
                pz.frames[0].layers.flatten().mapNotNull { it.anim?.inA?.delay }).sorted()
            check(delays.first() == 0f && delays.last() > 0f) { "gecikmeler $delays" }
            // Film: yazı + kesit geçişleri; ikinci uygulama aynı sonucu verir
            val film = Film("af", "F", 720, 1280, mutableListOf(
                Shot("title", title = "A"), Shot("title", title = "B"), Shot("title", title = "C")))
            film.texts.add(FilmText("Yazı", 0f, 3f, FilmTextStyle.CAPTION))
            // With three shots and one text, three targets are expected. The text gets TYPE, the
            // second shot gets DISSOLVE, and a second application leaves the JSON unchanged.
            val n = AutoAnimate.applyFilm(film, AnimStyle.TALE)
            val f1 = FilmStore().toJson(film).toString()
            AutoAnimate.applyFilm(film, AnimStyle.TALE)
            check(n == 3 && film.texts[0].anim?.inA?.k == AnimPreset.TYPE &&
                film.shots[1].transition == Transition.DISSOLVE &&
                FilmStore().toJson(film).toString() == f1) { "film canlandır" }
            "${AnimStyle.entries.size} stil; film $n hedef"
        }

        check("animasyon: dışa aktarma = önizleme (GIF / MP4 + film yazısı)") {
            val pz = AnimDemo.create()
            AutoAnimate.apply(pz, AnimStyle.HAPPY)
            // Animasyonlu önizleme ile Exporter.drawFitted aynı pikselleri üretmeli;
            // ayrıca kareler arasında değişim olmalı
            val kareler = listOf(0, 1, 3, 6, pz.frames.size - 1).distinct()
                .filter { it in pz.frames.indices }
            var canlı = 0
            var once: IntArray? = null
            for (k in kareler) {
                val editor = px(Renderer.bitmap(pz, k, 360, 360, RenderOpts(anim = true)))
                val cikti = Bitmap.createBitmap(360, 360, Bitmap.Config.ARGB_8888)
                Exporter.drawFitted(Canvas(cikti), pz, k, 360, 360)
                // The editor preview and the export drawing of the same frame must match pixel for
                // pixel.
                check(diff(editor, px(cikti)) == 0) { "kare $k önizleme ≠ dışa aktarma" }
                // Counts changes between consecutive sampled frames; at least two are required.
                if (once != null && diff(once!!, editor) > 0) canlı++
                once = editor
                FileOutputStream(java.io.File(dir, "kare-$k.png"))
                    .use { cikti.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            check(canlı >= 2) { "animasyon kareleri değişmiyor" }
            // Gerçek çıktılar: GIF + MP4
            val gif = Exporter.export(pz, ExportOpts(ExportFormat.GIF, 360, fps = 12)) {}
            val mp4 = Exporter.export(pz, ExportOpts(ExportFormat.MP4, 480, audio = false)) {}
            gif.copyTo(java.io.File(dir, "canlandir.gif"), true)
            mp4.copyTo(java.io.File(dir, "canlandir.mp4"), true)
            check(gif.length() > 1000 && mp4.length() > 1000) { "dışa aktarma boş" }
            // Film yazısı daktilosu: yarıda az, sonunda animasyonsuz görünüme yakın mürekkep
            val film = Film("af2", "F", 720, 720)
            val x = FilmText("Merhaba dünya", 0f, 4f, FilmTextStyle.TITLE)
            film.texts.add(x)
            // The text lives from 0 to 4 s, so t = 5 gives the empty background. oldLook is
            // measured before any animation is set.
            val bg = fpx(film, 5f)
            val oldLook = diff(fpx(film, 2f), bg)
            // With a 2 s type-on, t = 1 is half-typed and t = 2.5 is fully typed. The full result
            // must be within a quarter (+50) of oldLook.
            x.anim = ElemAnim("ft", AnimSpec(AnimPreset.TYPE, 2f))
            val half = diff(fpx(film, 1f), bg)
            val whole = diff(fpx(film, 2.5f), bg)
            check(half in 1 until whole && abs(whole - oldLook) < oldLook / 4 + 50) {
                "film daktilo: yarım $half tam $whole eski $oldLook"
            }
            x.tfx = TextFx(stitch = TextFx.defStitch(36f))
            film.texts.add(FilmText("Adın Soyadın", 0f, 4f, FilmTextStyle.LOWER, "Keçe atölyesi").apply {
                anim = ElemAnim("fl", AnimSpec(AnimPreset.SLIDE, 0.8f))
                tfx = TextFx(shadow = TextFx.defShadow(36f))
            })
            film.texts.add(FilmText("Neon altyazı ğüş", 0f, 4f, FilmTextStyle.CAPTION).apply {
                anim = ElemAnim("fc", AnimSpec(AnimPreset.LETTERS, 1.5f))
                tfx = TextFx(neon = TextFx.defNeon(30f))
            })
            // Göz kontrolü için birkaç an kaydedilir
            for (t in listOf(0.5f, 1f, 2.5f)) {
                val bm = Bitmap.createBitmap(540, 540, Bitmap.Config.ARGB_8888)
                FilmPlayer.draw(Canvas(bm), emptyList(), t, 540, 540, film)
                FileOutputStream(java.io.File(dir, "film-yazi-$t.png"))
                    .use { bm.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            "${kareler.size} kare eşit; GIF ${gif.length() / 1024} KB, MP4 ${mp4.length() / 1024} KB"
        }

        check("animasyon: metinler 5 dilde") {
            val keys = animKeys
            // Every key in animKeys must appear in the German, French and Spanish tables.
            for (map in listOf(AnimDe, AnimFr, AnimEs)) {
                val miss = keys.filter { it !in map }
                check(miss.isEmpty()) { "eksik çeviri: $miss" }
            }
            // The Turkish and English lists are built by identical expressions, so zip pairs each
            // label with its own translation.
            I18n.set(Lang.TR)
            val trAll = AnimPreset.entries.flatMap { listOf(it.label(AnimSlot.IN), it.label(AnimSlot.OUT)) } +
                AnimStyle.entries.flatMap { listOf(it.label, it.hint) } +
                AnimSlot.entries.map { it.label } + AnimDir.entries.map { it.label }
            I18n.set(Lang.EN)
            try {
                val enAll = AnimPreset.entries.flatMap { listOf(it.label(AnimSlot.IN), it.label(AnimSlot.OUT)) } +
                    AnimStyle.entries.flatMap { listOf(it.label, it.hint) } +
                    AnimSlot.entries.map { it.label } + AnimDir.entries.map { it.label }
                // İngilizcesi Türkçeyle aynı kalan etiket çevrilmemiştir ("Neon" iki dilde de aynı)
                val untranslated = enAll.zip(trAll).filter { (en, tr) -> en == tr && tr != "Neon" }
                // Any English label equal to its Turkish one counts as untranslated, except
                // "Neon". The finally block restores Turkish even if the check throws.
                check(untranslated.isEmpty()) { "çevrilmemiş: $untranslated" }
            } finally { I18n.set(Lang.TR) }
            "${keys.size} metin × 4 dil"
        }

    }

    // ── ortak yardımcılar ─────────────────────────────────────────────────────

    /** Metni önizleme animasyonuyla u anında çizer ve beyaz olmayan piksel sayısını döndürür. */
    private fun inkAt(e: TextEl, p: Project, u: Float, k: AnimPreset): Int {
        // Sets a one-second animation of preset k, draws frame 0 with that element previewed at u,
        // and returns the count of non-white pixels. afterwards e.anim is left null.
        e.anim = ElemAnim("x", AnimSpec(k, 1f))
        val b = px(Renderer.bitmap(p, 0, 300, 300, RenderOpts(
            animPreview = AnimPreview(listOf(e), e.anim!!, u))))
        e.anim = null
        return diff(b, IntArray(b.size) { -1 })
    }

    /**
     * Unlike diff, this counts any pixel that is not exactly opaque white, with no threshold.
     */
    private fun ink(p: Project, i: Int): Int =
        px(Renderer.bitmap(p, i, 100, 100)).count { it != -1 }

    /** JSON ağacından "anim" ve "tfx" düğümlerini her derinlikte siler. */
    private fun strip(x: Any?) {
        // Removes the two keys first and then recurses into the remaining values, including
        // arrays, so nested nodes are also cleared.
        when (x) {
            is JSONObject -> {
                x.remove("anim"); x.remove("tfx")
                for (k in x.keys()) strip(x.get(k))
            }
            is JSONArray -> for (j in 0 until x.length()) strip(x.get(j))
        }
    }

    /** Filmin t anındaki 300×300 görüntüsünün pikselleri. */
    private fun fpx(f: Film, t: Float): IntArray {
        // Draws the film at time t onto a 300×300 bitmap, passing an empty list as the first
        // argument, and returns its pixels.
        val bm = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        FilmPlayer.draw(Canvas(bm), emptyList(), t, 300, 300, f)
        return px(bm)
    }
}
