/*
 * Runs a series of named end-to-end checks over easing, inverse kinematics, pins, filter effects,
 * export, the playback cache, saved motions, figure import, movie clips, stretching, window
 * handling, PDF merging, tool-tab navigation and camera following. Each step builds its own
 * project from a template, changes poses, effects or global tool state, and then compares numbers,
 * JSON round-trips or rendered pixels against expected values. A failed condition throws with a
 * Turkish message. A passing step returns a short summary string to the caller's check callback,
 * which decides how steps are run and reported. Steps that use shared singletons such as
 * PlayCache, PdfMerge, WindowChrome or HomeProbe clear or close them before they finish.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density

import com.dorviren.jointo.gfx.Bitmap

import java.awt.Color
import java.awt.GraphicsEnvironment
import java.awt.Point
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.Deflater

import javax.imageio.ImageIO
import javax.swing.JFrame
import javax.swing.SwingUtilities

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.sign
import kotlin.math.sin
import kotlin.text.Charsets

import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.text.PDFTextStripper
import org.jetbrains.skia.Image
import org.json.JSONArray

/**
 * Hareket ve araç kurallarını gerçek verilerle ve piksel üzerinde doğrular.
 * Başarısız adımda istisna fırlatır.
 */
object MotionSelfTest {

    /**
     * Compares with ==, so two arrays only match if they are the same object; the array checks
     * below use contentEquals instead. The message shows the expected value first and the actual
     * value second.
     */
    private fun eq(a: Any?, b: Any?, what: String) {
        check(a == b) { "$what: beklenen «$b», gelen «$a»" }
    }
    /**
     * Uses an absolute tolerance. A tol of 0 demands exact float equality, which the pin copy
     * check uses to prove that two arrays are separate.
     */
    private fun near(a: Float, b: Float, tol: Float, what: String) {
        check(abs(a - b) <= tol) { "$what: beklenen ≈$b, gelen $a" }
    }

    /**
     * outDir receives any PNG and PDF files the steps write. The check callback gets a title and a
     * body that either throws on failure or returns a one-line summary. The steps are handed over
     * in the order they appear here.
     */
    fun run(outDir: File, check: (String, () -> String) -> Unit) {
        // Checks AUTO easing against SMOOTH, speed continuity and overshoot, cubic Bezier presets,
        // key JSON round-trips, and shortest-path angle unwrapping on a real template.
        check("geçiş: AUTO (hız anahtardan kesintisiz, aşma yok), Bezier, JSON") {
            // Builds a Track on bone 0 whose keys each hold a one-element value array. Every key
            // gets the same ease, so a track tests a single curve type.
            fun trackOf(vararg kv: Pair<Float, Float>, ease: Ease = Ease.AUTO) = Track(
                0, mutableListOf<Key>().apply {
                    kv.forEach { (t, v) -> add(Key(t, floatArrayOf(v), ease)) }
                })

            // İki anahtar: AUTO yumuşak geçişle aynı eğriyi verir.
            val two = trackOf(0f to 0f, 1f to 10f)
            // With only two keys, AUTO must match SMOOTH scaled to 0..10. For example, at s = 0.5
            // the track value must be within 0.001 of 10 × SMOOTH(0.5).
            for (s in listOf(0.1f, 0.3f, 0.5f, 0.8f)) {
                near(two.valueAt(s)!![0], 10f * Ease.SMOOTH.apply(s), 0.001f, "iki anahtar AUTO ($s)")
            }

            // Ortadaki anahtarda hız kesintisiz olmalı ve sıfır olmamalı.
            val up = trackOf(0f to 0f, 1f to 10f, 3f to 12f)
            // This is the finite-difference step used to estimate speed on each side of the middle
            // key at t = 1.
            val sl = 0.001f
            // The speed before t = 1 is measured over [0.998, 0.999] and the speed after over
            // [1.001, 1.002]. Leaving the key instant itself out means a kink shows up as two
            // different slopes.
            val before = (up.valueAt(1f - sl)!![0] - up.valueAt(1f - 2 * sl)!![0]) / sl
            val after = (up.valueAt(1f + 2 * sl)!![0] - up.valueAt(1f + sl)!![0]) / sl
            // The tolerance is 5 % of the incoming slope, with a floor of 1 × 0.05, so near-zero
            // slopes are compared within 0.05 absolute.
            near(before, after, 0.05f * maxOf(abs(before), 1f), "ortadaki anahtarda hız kesintisiz")
            // The values go 0 → 10 → 12, so they keep rising. A curve that eases to rest at every
            // key would give a slope near zero here, and AUTO must not.
            check(before > 0f) { "ortadaki anahtarda hız sıfır olmamalı (yumuşak her anahtarda durur, AUTO durmaz): $before" }

            // AUTO aşma üretmez: hareket geri dönmez ve anahtar değerini aşmaz.
            var prev = -1f
            // Samples t = 0.00 to 3.00 in steps of 0.01, which is 301 samples over the whole
            // track. Each value may fall at most 1e-4 below the previous one and may not exceed
            // the last key's 12 by more than 1e-4.
            for (i in 0..300) {
                val v = up.valueAt(i / 100f)!![0]
                check(v >= prev - 1e-4f && v <= 12f + 1e-4f) { "AUTO geri gitti / aştı: t=${i / 100f}, $v" }
                prev = v
            }
            // Tepe anahtarı da aşmaz.
            val peak = trackOf(0f to 0f, 1f to 10f, 2f to 0f)
            // For a 0 → 10 → 0 peak, no sample from t = 0 to t = 2 may rise above the peak key,
            // even though the curve must turn around there.
            for (i in 0..200) check(peak.valueAt(i / 100f)!![0] <= 10f + 1e-4f) { "tepede aşma: ${peak.valueAt(i / 100f)!![0]}" }
            // The peak value itself is hit exactly at the key time.
            near(peak.valueAt(1f)!![0], 10f, 0.001f, "tepe anahtarı")

            // Bezier: doğrusal ve simetrik eğrilerde değer zamanı izler.
            for (u in listOf(0.2f, 0.5f, 0.9f)) near(EaseMath.bezier(u, floatArrayOf(0f, 0f, 1f, 1f)), u, 0.001f, "doğrusal Bezier ($u)")
            // The default handles are expected to be symmetric, so the halfway input maps to 0.5.
            near(EaseMath.bezier(0.5f, EaseMath.BEZIER_DEFAULT), 0.5f, 0.001f, "simetrik Bezier ortası")

            // Geri sekme hazır eğrisi 1'i aşar, uçları yine 0 ve 1'dir.
            val back = BezierPresets.ALL.first { it.first == "Geri sekme" }.second
            // The preset is found by its Turkish display name, and first throws if no preset has
            // that name. At least one of the inputs 0.01 … 0.99 must give a value above 1, which
            // is the overshoot the name implies.
            check((1..99).any { EaseMath.bezier(it / 100f, back) > 1f }) { "geri sekme eğrisi 1'i aşmalı" }
            // Even an overshooting curve must stay pinned to 0 at the start and 1 at the end.
            near(EaseMath.bezier(0f, back), 0f, 1e-6f, "Bezier başı")
            near(EaseMath.bezier(1f, back), 1f, 1e-6f, "Bezier sonu")

            // Kayıt: geçiş ve tutamaklar JSON'dan aynen döner.
            val src = mutableListOf(Track(3, mutableListOf(
                Key(0f, floatArrayOf(1f), Ease.BEZIER, floatArrayOf(0.1f, 0.9f, 0.3f, 1.2f)),
                Key(1f, floatArrayOf(5f), Ease.AUTO))))
            // The source has one track on bone 3 with a BEZIER key carrying four handle values and
            // an AUTO key. A handle value of 1.2 above 1 must survive the round trip unclamped.
            val back2 = KeyAnim.fromJson(KeyAnim.toJson(src))
            eq(back2[0].keys[0].ease, Ease.BEZIER, "Bezier okundu")
            // The handles are compared with contentEquals because eq would compare the array
            // references.
            check(back2[0].keys[0].bz!!.contentEquals(floatArrayOf(0.1f, 0.9f, 0.3f, 1.2f))) { "tutamaklar: ${back2[0].keys[0].bz?.toList()}" }
            eq(back2[0].keys[1].ease, Ease.AUTO, "AUTO okundu")
            // Bilinmeyen geçiş yumuşağa düşer.
            val odd = KeyAnim.fromJson(JSONArray("""[{"b":0,"k":[[0,"YENI_EGRI",1],[1,"SMOOTH",2]]}]"""))
            // The first key in the literal names an ease that is not in Ease, and the reader must
            // fall back to SMOOTH instead of failing. The second key names SMOOTH directly.
            eq(odd[0].keys[0].ease, Ease.SMOOTH, "bilinmeyen geçiş → yumuşak")

            // Açı en kısa yoldan; tam turlar atılır.
            near(KeyAnim.nearAngle(350f, 10f), 370f, 0.001f, "kısa yol 350→10")
            // nearAngle returns the value a + 360k that lies closest to the previous angle. From
            // 350, the value 10 becomes 370, a 20° step instead of −340°. From −170, the value 170
            // becomes −190.
            near(KeyAnim.nearAngle(-170f, 170f), -190f, 0.001f, "kısa yol −170→170")
            // Whole turns are removed: 750 − 2 × 360 = 30, which is the equivalent closest to 0.
            near(KeyAnim.nearAngle(0f, 750f), 30f, 0.001f, "tam turlar atılır")

            // Uçtan uca: ±170° arasında gidip gelen açı, animasyonda ters tur atmaz.
            val ap = Templates.create(TemplateKind.CAT, "ang", Aspect.LANDSCAPE, 12, -1, null)
            // Pads the template to three frames with deep copies of the last frame, so that
            // editing one frame's angles leaves the others alone.
            while (ap.frames.size < 3) ap.frames.add(ap.frames.last().deepCopy())
            // The second bone of the first puppet is used, so the root offset does not interfere.
            val bn = ap.rig.puppets[0].start + 1
            // The raw sequence 170, −170, −150 jumps by −340° between the first two frames, even
            // though the short way is +20°.
            ap.frames[0].pose.angles[bn] = 170f
            ap.frames[1].pose.angles[bn] = -170f
            ap.frames[2].pose.angles[bn] = -150f
            // Rebuilds ap.tracks from the frame poses, and this is where the angles are unwrapped
            // into a continuous series.
            KeyAnim.tracksFromFrames(ap)
            val at = ap.tracks.first { it.bone == bn }
            // The keys must read 170, 190, 210. Frame 1's −170 becomes 170 + 20, and frame 2's
            // −150 becomes 190 + 20.
            near(at.keys[1].v[0], 190f, 0.001f, "kareden anahtar: kısa yol")
            near(at.keys[2].v[0], 210f, 0.001f, "sonraki kare de sürekli")
            // İki anahtar arasındaki ara değer uçlar arasında kalır.
            val mid = at.valueAt((at.keys[0].t + at.keys[1].t) / 2f)!![0]
            // Halfway between the first two keys, the value must stay in 170..190. Going round the
            // long way would pass through values near 0.
            check(mid in 170f..190f) { "ara değer ters tur attı: $mid" }

            "AUTO: iki anahtarda yumuşak, ortada hız ${"%.2f".format(before)}≈${"%.2f".format(after)}, " +
                "aşma yok; Bezier doğrusal/simetrik/geri sekme; JSON"
        }

        // Two-bone IK on a small hand-built rig: exact reach, unchanged bone lengths, full
        // extension, keeping the bend side, remembering the bend side after straightening,
        // mirrored puppets and joint limits.
        check("IK: iki kemikli tam çözüm (erişim, bükülme yönü ve hafızası, aynalı kukla, sınır)") {
            // Bone 1 runs from (0,0) to (100,0) and bone 2 from (100,0) to (180,0). That is why
            // the checks expect an upper arm of 100, a forearm of 80, and full reach at x = 180.
            fun rig(): Rig {
                val b = arrayOf(
                    Bone(-1, 0f, 50f, 0f, 0f),
                    Bone(0, 0f, 0f, 100f, 0f),
                    Bone(1, 100f, 0f, 180f, 0f))
                return Rig(mutableListOf(*b))
            }
            // Both helpers rebuild the matrices from the pose on every call, because
            // IkSolver.solve changes the pose's angles in place.
            fun tip(r: Rig, p: Pose): FloatArray = RigMath.tailWorld(r, RigMath.matrices(r, p), 2)
            fun elbow(r: Rig, p: Pose): FloatArray = RigMath.headWorld(r, RigMath.matrices(r, p), 2)
            // The sign of the 2D cross product e × j tells which side of the line from origin to
            // tip the elbow lies on. It is +1 or −1 when bent and 0 when the arm is straight.
            fun sideOf(e: FloatArray, j: FloatArray): Float =
                sign(e[0] * j[1] - e[1] * j[0])

            // Erişilebilir hedef: ucu tam oraya, kemik boyları bozulmadan.
            val r = rig(); val p = Pose()
            // A 30° bend is set first so the arm is not straight, which gives sideOf a non-zero
            // starting side to keep.
            p.angles[2] = 30f                      // başlangıç bükülmesi
            val sideBefore = sideOf(tip(r, p), elbow(r, p))
            // The target (90,90) is about 127.3 from the shoulder, between |100 − 80| = 20 and 100
            // + 80 = 180, so an exact solution exists.
            IkSolver.solve(r, p, 2, 90f, 90f)
            val t = tip(r, p)
            near(t[0], 90f, 0.05f, "uç x")
            near(t[1], 90f, 0.05f, "uç y")
            val j = elbow(r, p)
            near(hypot(j[0], j[1]), 100f, 0.05f, "üst kol boyu")
            near(hypot(t[0] - j[0], t[1] - j[1]), 80f, 0.05f, "ön kol boyu")
            // Two elbow positions reach the same target. The solver must pick the one on the same
            // side as before the solve.
            eq(sideOf(t, j), sideBefore, "dirsek aynı yanda")

            // Erişilemez hedef: tam uzanır.
            IkSolver.solve(r, p, 2, 500f, 0f)
            val far = tip(r, p)
            near(far[0], 180f, 0.5f, "uzanma x"); near(far[1], 0f, 0.5f, "uzanma y")

            // Düzleştikten sonra hafızadaki yöne bükülür.
            val hist = HashMap<Int, Int>()
            val r2 = rig(); val p2 = Pose()
            p2.angles[2] = -40f
            // The starting bend is −40°. The target (120,20) is about 121.7 away and reachable, so
            // solve records a bend sign for bone 2, and the !! on the next line throws if no entry
            // was stored.
            IkSolver.solve(r2, p2, 2, 120f, 20f, hist)        // büküm başlar, yön seçilir
            val want = hist[2]!!
            // A target 600 away forces the arm straight, where the cross product is 0 and the pose
            // alone no longer says which way to bend.
            IkSolver.solve(r2, p2, 2, 600f, 0f, hist)         // düzleş
            // A reachable target (100,40), about 107.7 away, makes the arm bend again. The new
            // side can only come from hist.
            IkSolver.solve(r2, p2, 2, 100f, 40f, hist)        // geri gel
            val e2 = tip(r2, p2); val j2 = elbow(r2, p2)
            eq(sign(e2[0] * j2[1] - e2[1] * j2[0]).toInt(), want, "düzleştikten sonra aynı yöne büküldü")
            near(e2[0], 100f, 0.1f, "yeniden büküm uç x")
            near(e2[1], 40f, 0.1f, "yeniden büküm uç y")

            // Aynalı kukla (sx = -1) de hedefe tam ulaşır.
            val r3 = rig(); val p3 = Pose()
            // Mirroring with sx = −1 moves the shoulder in world space, so the target is given
            // relative to the shoulder's world position, read before the solve.
            p3.sx[0] = -1f
            p3.angles[2] = 25f
            val m3 = RigMath.matrices(r3, p3)
            val s3 = RigMath.headWorld(r3, m3, 1)  // omzun dünyadaki yeri
            IkSolver.solve(r3, p3, 2, s3[0] - 60f, s3[1] + 70f)
            val t3 = tip(r3, p3)
            near(t3[0], s3[0] - 60f, 0.1f, "aynalı uç x")
            near(t3[1], s3[1] + 70f, 0.1f, "aynalı uç y")

            // Eklem sınırı: 0..10° kemikte açı sınır içinde kalır.
            val r4 = rig(); r4.bones[2].min = 0f; r4.bones[2].max = 10f
            val p4 = Pose()
            IkSolver.solve(r4, p4, 2, 20f, 60f)
            val a = p4.angles[2] ?: 0f
            check(a in 0f..10f) { "sınır aşıldı: $a" }

            // Aynalı kemikte de sınır korunur.
            val r5 = rig(); r5.bones[2].min = -60f; r5.bones[2].max = 60f
            val p5 = Pose(); p5.sx[0] = -1f
            p5.angles[2] = 20f
            val s5 = RigMath.headWorld(r5, RigMath.matrices(r5, p5), 1)
            IkSolver.solve(r5, p5, 2, s5[0] - 150f, s5[1] + 60f)
            val a5 = p5.angles[2] ?: 0f
            check(a5 in -60f..60f) { "aynalı kemikte sınır aşıldı: $a5" }
            val t5 = tip(r5, p5)
            near(t5[0], s5[0] - 150f, 0.1f, "aynalı+sınırlı uç x")
            near(t5[1], s5[1] + 60f, 0.1f, "aynalı+sınırlı uç y")

            // Sıkı bükümde de sınır korunur.
            IkSolver.solve(r5, p5, 2, s5[0] - 30f, s5[1] + 20f)
            val f3 = p5.angles[2] ?: 0f
            check(f3 in -60f..60f) { "aynalı kemikte sıkı bükümde sınır aşıldı: ${p5.angles[2]}" }

            "uç ±0,05 px, boylar korunur, uzanma, bükülme hafızası, aynalı kukla, sınır"
        }

        // Persistent pins: copied with frames, saved in JSON only when present, kept by baking,
        // and removed and restored through editor undo.
        check("kalıcı sabitleme: kaydedilir, kareyle kopyalanır, anahtar kipinde kalır, geri alınır") {
            val p = Templates.create(TemplateKind.CAT, "pin", Aspect.LANDSCAPE, 12, -1, null)
            // The pin goes on the fourth bone of the first puppet, at (120, 340).
            val b = p.rig.puppets[0].start + 3
            p.frames[0].pose.pins[b] = floatArrayOf(120f, 340f)

            // Yeni kare sabiti kendi dizisiyle alır.
            val f1 = p.frames[0].deepCopy()
            p.frames.add(f1)
            check(f1.pose.pins[b]?.toList() == listOf(120f, 340f)) { "yeni kare sabiti almadı: ${f1.pose.pins}" }
            f1.pose.pins[b]!![0] = 999f
            near(p.frames[0].pose.pins[b]!![0], 120f, 0f, "kopya ayrı dizi")

            // Kayıtta kalır; boşken yazılmaz.
            val q = Json.fromJson(Json.toJson(p))
            check(q.frames[0].pose.pins[b]?.toList() == listOf(120f, 340f)) { "JSON: ${q.frames[0].pose.pins}" }
            val plain = Templates.create(TemplateKind.CAT, "nopin", Aspect.LANDSCAPE, 12, -1, null)
            // A template without pins must not write a "pin" key on its first frame.
            check(!Json.toJson(plain).getJSONArray("frames").getJSONObject(0).has("pin")) { "boş sabit yazıldı" }

            // Anahtar kipinde pişirme sabiti korur.
            KeyAnim.tracksFromFrames(q)
            KeyAnim.bake(q)
            check(q.frames[0].pose.pins.containsKey(b)) { "pişirme sabiti sildi" }

            // Editör sabiti görür, kaldırır ve geri alır.
            val st = EditorState(q, ProjectStore())
            st.frameIndex = 0
            check(st.pins.containsKey(b)) { "editör sabiti görmüyor" }
            // clearPins must go through the editor's undo history, or undo could not bring the pin
            // back.
            st.clearPins()
            check(st.pins.isEmpty()) { "kaldırılmadı" }
            st.undo()
            check(st.pins.containsKey(b)) { "geri alma sabiti getirmedi" }

            "kopya, JSON, pişirme, editör + geri alma"
        }

        // Renders frame 12 of a 24-frame template with and without each filter effect and compares
        // pixel statistics at 320 × 180.
        check("filtre efektleri: siyah beyaz, eskitme, bulanıklık, kenar karartma, flaş") {
            val W = 320; val H = 180
            // Pads the template to 24 frames so frame 12 and the flash window after it exist.
            fun project() = Templates.create(TemplateKind.CAT, "flt", Aspect.LANDSCAPE, 12, -1, null).also {
                while (it.frames.size < 24) it.frames.add(it.frames.last().deepCopy())
            }
            // Reads the rendered bitmap as ARGB ints in row-major order with stride W, so pixel
            // (x, y) is at index y × W + x.
            fun pixels(p: Project, i: Int): IntArray {
                val bmp = Renderer.bitmap(p, i, W, H)
                return IntArray(W * H).also { bmp.getPixels(it, 0, W, 0, 0, W, H) }
            }
            // Yeni bir test projesine efekt ekler; bitiş verilmezse temel projenin süresi kullanılır.
            fun withEffect(base: Project, k: FxKind, st: Float = 0f, en: Float = base.totalSeconds): Project =
                project().also { it.fx.add(Effect.create(k, st, en)) }
            // These helpers extract 8-bit channels from an ARGB int. Luminance uses the Rec. 709
            // weights, so pure white gives 255.
            fun red(c: Int) = (c shr 16) and 0xFF
            fun green(c: Int) = (c shr 8) and 0xFF
            fun blue(c: Int) = c and 0xFF
            fun luminance(c: Int) = 0.2126 * red(c) + 0.7152 * green(c) + 0.0722 * blue(c)
            val base = project()
            // The time of frame 12, used as the flash start so frame 11 lies just before the
            // flash.
            val midS = base.timeOf(12)
            val ref = pixels(base, 12)
            // A pixel counts as colourful when its largest and smallest channels differ by more
            // than 40. More than 200 such pixels are required, or the grey and sepia checks would
            // prove nothing.
            val colorful = ref.count { c -> maxOf(red(c), green(c), blue(c)) - minOf(red(c), green(c), blue(c)) > 40 }
            check(colorful > 200) { "test sahnesi renksiz ($colorful)" }

            // Siyah beyaz: renkli piksel neredeyse kalmamalı.
            val gray = project(); gray.fx.add(Effect.create(FxKind.GRAY, 0f, gray.totalSeconds))
            val g = pixels(gray, 12)
            // After greyscale, a looser spread of 12 is still counted as colour. The count must be
            // below colorful / 50, so with 5000 colourful pixels, at most 99 may remain.
            val stillColor = g.count { c -> maxOf(red(c), green(c), blue(c)) - minOf(red(c), green(c), blue(c)) > 12 }
            check(stillColor < colorful / 50) { "siyah beyaz: $stillColor renkli piksel" }

            // Eskitme: sıcak ton (kırmızı ≥ yeşil ≥ mavi) baskın olmalı.
            val sep = project(); sep.fx.add(Effect.create(FxKind.SEPIA, 0f, sep.totalSeconds))
            val sp = pixels(sep, 12)
            // A pixel counts as warm when red ≥ green ≥ blue. More than 90 % of the 57 600 pixels,
            // which is over 51 840, must be warm.
            val warm = sp.count { c -> red(c) >= green(c) && green(c) >= blue(c) }
            check(warm > sp.size * 9 / 10) { "eskitme sıcak değil: $warm/${sp.size}" }

            // Bulanıklık: komşu piksel farkları (keskinlik) belirgin düşer.
            fun edgeEnergy(a: IntArray): Double {
                var s = 0.0
                for (y in 0 until H) for (x in 1 until W) s += abs(luminance(a[y * W + x]) - luminance(a[y * W + x - 1]))
                return s
            }
            val e0 = edgeEnergy(ref)
            val blr = project(); blr.fx.add(Effect.create(FxKind.BLUR, 0f, blr.totalSeconds))
            val e1 = edgeEnergy(pixels(blr, 12))
            // Blur must cut the neighbour-difference sum by more than a quarter.
            check(e1 < e0 * 0.75) { "bulanıklık keskinliği azaltmadı: $e0 → $e1" }

            // Vinyet: kenarlar karararken karenin tam ortası değişmez.
            fun rimLuminance(a: IntArray): Double {
                var s = 0.0; var n = 0
                for (y in 0 until H) for (x in 0 until W)
                    if (x < W / 12 || x > W - W / 12 || y < H / 12 || y > H - H / 12) { s += luminance(a[y * W + x]); n++ }
                return s / n
            }
            // The vignette is added without times, so it spans the base project's full duration.
            val vg = pixels(withEffect(base, FxKind.VIGNETTE), 12)
            // The border average must drop below 75 % of the unfiltered value.
            check(rimLuminance(vg) < rimLuminance(ref) * 0.75) { "kenar kararmadı: ${rimLuminance(ref)} → ${rimLuminance(vg)}" }
            // The centre pixel index is 90 × 320 + 160. Its luminance may move by less than 12.
            val c = (H / 2) * W + W / 2
            check(abs(luminance(vg[c]) - luminance(ref[c])) < 12.0) { "merkez değişti: ${luminance(ref[c])} → ${luminance(vg[c])}" }

            // Flaş: başta neredeyse tamamen beyaz; önceki kare hiç etkilenmez.
            val fl = withEffect(base, FxKind.FLASH, midS, midS + 0.5f)
            val f0 = pixels(fl, 12)
            val blank = f0.count { luminance(it) > 245.0 }
            // More than 90 % of pixels must have a luminance above 245 on the flash's first frame.
            check(blank > f0.size * 9 / 10) { "flaş başta beyaz değil" }
            // Frame 11 lies before the flash and must match the unfiltered render bit for bit.
            check(pixels(fl, 11).contentEquals(pixels(base, 11))) { "flaş başlamadan etkili" }

            // Yoğunluk eğrisi: girişte 0, ortada tam; güç 0 iken etki yok.
            val ev = Effect.create(FxKind.GRAY, 0f, 2f)
            near(Effects.filterWeight(ev, 0f), 0f, 1e-4f, "girişte 0")
            near(Effects.filterWeight(ev, 1f), 1f, 1e-4f, "ortada tam")
            ev.size = 0f
            near(Effects.filterWeight(ev, 1f), 0f, 1e-4f, "güç 0")

            // Kayıtta kalır ve tekrar açılınca aynı çizilir.
            val back = Json.fromJson(Json.toJson(withEffect(base, FxKind.SEPIA)))
            // The effect kind is stored in JSON as the lowercase string "sepia".
            eq(back.fx[0].kind, "sepia", "JSON tür")
            val qa = pixels(back, 12)
            // A second round trip must render the same pixels, so loading a saved project is
            // stable, and the sepia warmth must still be present after loading.
            check(qa.contentEquals(pixels(Json.fromJson(Json.toJson(back)), 12))) { "kayıttan açılınca farklı çizildi" }
            check(qa.count { c -> red(c) >= green(c) && green(c) >= blue(c) } > qa.size * 9 / 10) {
                "kayıttan açılınca eskitme yok"
            }
            "renkli $colorful px → siyah beyazda $stillColor; eskitme sıcak; kenar keskinliği ${"%.0f".format(e0)} → ${"%.0f".format(e1)}; köşe karardı; flaş"
        }

        // Exports a moving 12-frame template as an animated PNG and as WebM, then checks the
        // container structure and transparency.
        check("dışa aktarma: saydam APNG ve WebM (VP8 + alfa)") {
            val p = Templates.create(TemplateKind.CAT, "apng", Aspect.LANDSCAPE, 12, -1, null)
            // Each frame shifts the root 20 px to the right, so the exported frames differ.
            while (p.frames.size < 12) p.frames.add(p.frames.last().deepCopy())
            for ((k, f) in p.frames.withIndex()) {
                f.pose.setOffset(p.rig.puppets[0].root, k * 20f, 0f)
            }

            // APNG: gerçek animasyonlu PNG — acTL, karelerde fcTL, alfalı çerçeveler.
            val apng = Exporter.export(p, ExportOpts(ExportFormat.APNG, side = 320, fps = 12,
                name = "selftest_apng")) { }
            // The export returns a File, and its bytes are searched for chunk names below.
            val apngBytes = apng.readBytes()
            // Byte 1 of any PNG signature is 'P'. The size floor of 1000 bytes rules out an empty
            // file.
            check(apngBytes.size > 1000 && apngBytes[1].toInt() == 'P'.code) { "APNG imzası" }
            // ISO-8859-1 maps each byte to exactly one char, so string indexes equal byte offsets
            // in the file.
            val txt = String(apngBytes, Charsets.ISO_8859_1)
            val ac = txt.indexOf("acTL")
            check(ac > 0) { "acTL yok" }
            // The four bytes after the acTL type name are the frame count. ByteBuffer is
            // big-endian by default, which matches PNG integers.
            val nFrames = ByteBuffer.wrap(apngBytes, ac + 4, 4).int
            check(nFrames >= 2) { "APNG kare sayısı $nFrames" }
            // Kare başına bir fcTL.
            eq(Regex("fcTL").findAll(txt).count(), nFrames, "fcTL sayısı")
            // İlk kare ImageIO ile okunur; köşesi saydam, ortasında opak piksel var.
            val img = ImageIO.read(apng)
            // ImageIO decodes the default image. Alpha is the top byte of getRGB, so the corner
            // must be fully transparent.
            check(img != null && (img.getRGB(0, 0) ushr 24) == 0) { "APNG köşesi saydam değil" }
            // Somewhere along the middle row there must be at least one fully opaque pixel, which
            // shows the figure was drawn.
            check((0 until img.width).any { (img.getRGB(it, img.height / 2) ushr 24) == 255 }) { "APNG'de opak piksel yok" }

            // WebM: VP8 + alfa. ffmpeg varsa ilk kare çözülüp alfa denetlenir; yoksa yalnız yapı denetlenir.
            val webm = Exporter.export(p, ExportOpts(ExportFormat.WEBM, side = 320, fps = 12,
                name = "selftest_webm")) { }
            val webmBytes = webm.readBytes()
            // A WebM file starts with the EBML magic, whose first two bytes are 0x1A 0x45.
            check(webmBytes.size > 1000 && webmBytes[0].toInt() == 0x1A && webmBytes[1].toInt() == 0x45) { "WebM EBML başlığı" }
            val webmTxt = String(webmBytes, Charsets.ISO_8859_1)
            // The doctype "webm" and the codec id "V_VP8" appear as plain ASCII in the header.
            check("webm" in webmTxt && "V_VP8" in webmTxt) { "WebM kodek bilgisi" }
            // The decoder executable is taken from JOINTO_FFMPEG and only used if the path is an
            // existing file. Without it, only the structure checks above apply.
            val ffmpeg = System.getenv("JOINTO_FFMPEG")?.let { File(it) }?.takeIf { it.isFile }
            val decoded = if (ffmpeg != null) {
                val png = File.createTempFile("webm", ".png")
                // Forces the libvpx decoder on the input, overwrites any output, logs errors only,
                // and writes just the first video frame as PNG.
                val args = arrayOf(ffmpeg.path, "-y", "-loglevel", "error",
                    "-c:v", "libvpx", "-i", webm.path, "-frames:v", "1", png.path)
                val proc = ProcessBuilder(*args).redirectErrorStream(true).start()
                // The merged output is read to the end before waitFor, so the child process cannot
                // stall on a full output pipe. The log text ends up in the failure message.
                val log = proc.inputStream.bufferedReader().readText()
                proc.waitFor()
                val decodedImg = ImageIO.read(png)
                check(decodedImg != null) { "ffmpeg WebM'i çözemedi: $log" }
                // The video is lossy, so alpha tolerances are used: the corner must be below 16
                // and some middle-row pixel above 240.
                check((decodedImg.getRGB(0, 0) ushr 24) < 16) { "WebM alfa: köşe saydam değil (${decodedImg.getRGB(0, 0) ushr 24})" }
                check((0 until decodedImg.width).any { (decodedImg.getRGB(it, decodedImg.height / 2) ushr 24) > 240 }) { "WebM'de opak piksel yok" }
                png.delete()
                "ffmpeg ile çözüldü, alfa doğru"
            } else "ffmpeg yok, yapı denetlendi"
            "APNG $nFrames kare ${apngBytes.size / 1024} KB; WebM ${webmBytes.size / 1024} KB ($decoded)"
        }

        // Compares cached playback frames with direct rendering, waits for background prefetch,
        // counts cache hits, and checks that the cache empties when the tick changes.
        check("oynatma önbelleği: doğrudan çizimle aynı, önceden hazırlar, değişince boşalır") {
            // Thirty frames, each with the root shifted 10 px further, plus a full-length sepia
            // effect. Each frame renders differently, and effects must not stop caching.
            fun p() = Templates.create(TemplateKind.CAT, "pc", Aspect.LANDSCAPE, 12, -1, null).also { pr ->
                while (pr.frames.size < 30) pr.frames.add(pr.frames.last().deepCopy())
                for ((i, f) in pr.frames.withIndex()) f.pose.setOffset(pr.rig.puppets[0].root, i * 10f, 0f)
                pr.fx.add(Effect.create(FxKind.SEPIA, 0f, pr.totalSeconds))   // efektli ama hâlâ önbelleklenebilir
            }
            // Copies a Skia Image into an N32 bitmap and reads colours in row-major order, so the
            // result can be compared with Renderer.bitmap pixels.
            fun pix(w: Int, h: Int, im: Image): IntArray {
                val b = org.jetbrains.skia.Bitmap()
                b.allocN32Pixels(w, h)
                im.readPixels(b, 0, 0)
                return IntArray(w * h) { b.getColor(it % w, it / w) }
            }
            val proj = p()
            check(PlayCache.cacheable(proj)) { "basit proje önbelleğe alınmalı" }
            val w = 320; val h = 180
            val opts = RenderOpts(effects = true)
            // Starts from an empty cache so the size and hit counts below only reflect this step.
            PlayCache.clear()

            // Önbellekten gelen kare doğrudan çizimle birebir aynı.
            val direct = IntArray(w * h)
            Renderer.bitmap(proj, 5, w, h, opts).getPixels(direct, 0, w, 0, 0, w, h)
            // The last argument is the tick. Frame 5 must match the direct render with the same
            // options exactly.
            val cached = pix(w, h, PlayCache.frame(proj, 5, w, h, opts, 1))
            check(cached.contentEquals(direct)) { "önbellek görüntüsü doğrudan çizimden farklı" }

            // Önceden hazırlama: sonraki kareler arka planda çizilir.
            val t0 = System.currentTimeMillis()
            // Polls every 20 ms, for at most 10 s, until the background work has filled at least
            // 10 frames after frame 5 was requested.
            while (PlayCache.size() < 10 && System.currentTimeMillis() - t0 < 10_000) Thread.sleep(20)
            check(PlayCache.size() >= 10) { "önceden hazırlanmadı: ${PlayCache.size()}" }

            // Frame 6 should have been prefetched, so requesting it must raise hits by exactly
            // one.
            val hitsBefore = PlayCache.hits
            PlayCache.frame(proj, 6, w, h, opts, 1)     // hazır kareyi kullanmalı
            check(PlayCache.hits == hitsBefore + 1) { "hazır kare kullanılmadı" }

            // Tick değişince önbellek boşalır.
            PlayCache.frame(proj, 6, w, h, opts, 2)
            check(PlayCache.size() <= 2) { "tick değişince boşalmadı: ${PlayCache.size()}" }
            // Clears again so later steps do not see this project's frames.
            PlayCache.clear()

            "aynı piksel, ${PlayCache.capacity(w, h)} kare kapasite, önceden hazırlama, tick ile boşalma"
        }

        // Captures a puppet's motion, round-trips it through JSON, and applies it to another
        // project with the root shift rescaled.
        check("Hareketlerim: kaydet, JSON, başka projede uygula (boya göre ölçek)") {
            val src = Templates.create(TemplateKind.CAT, "um", Aspect.LANDSCAPE, 12, -1, null)
            // Six frames, each with hold 1, an arm angle of i × 15°, and a root offset of (100 +
            // 10i, 50).
            while (src.frames.size < 6) src.frames.add(src.frames.last().deepCopy())
            val g0 = src.rig.puppets[0]
            val arm = g0.start + 2
            for ((i, f) in src.frames.withIndex()) {
                f.hold = 1
                f.pose.angles[arm] = i * 15f
                f.pose.setOffset(g0.root, 100f + i * 10f, 50f)
            }
            // A hold of 2 on frame 2 must expand into two poses, so six frames become seven poses.
            src.frames[2].hold = 2      // tutmalar da hareketin parçası

            // capture returns null when it cannot build a motion, and !! throws in that case.
            val m = UserMotions.capture(src, 0, name = "deneme")!!
            eq(m.poses.size, src.frames.size + 1, "kare süresi açıldı")
            // The expanded order is frames 0,1,2,2,3,4,5. Pose 3 is the second copy of frame 2
            // with angle 30°. Angles are keyed by the index within the group, so start + 2 becomes
            // 2.
            near(m.poses[3].angles[2]!!, 30f, 1e-4f, "kol açısı (grup içi sıra)")
            // Offsets are stored relative to the first frame, so pose 0's dx is 0.
            near(m.poses[0].dx, 0f, 1e-4f, "kayma ilk kareye göre")

            // Kayıt yolundan geçer (JSON), hareket aynen döner.
            val back = UserMotion.fromJson(m.toJson())
            eq(back.poses.size, m.poses.size, "JSON kare")
            // Pose 6 comes from frame 5, whose angle is 5 × 15 = 75°.
            near(back.poses[6].angles[2]!!, 75f, 1e-4f, "JSON açı")

            // Başka bir projeye, aynı yapıyla uygulanır; kayma boya göre ölçeklenir.
            val dst = Templates.create(TemplateKind.CAT, "um2", Aspect.LANDSCAPE, 12, -1, null)
            // The target has the same template structure, so the motion must fit puppet 0.
            check(UserMotions.fits(back, dst, 0)) { "aynı yapı uymadı" }
            UserMotions.apply(dst, back, 0, true, 0)
            // Applying replaces the target's frames with one frame per pose, seven in total.
            eq(dst.frames.size, m.poses.size, "uygulanan kare")
            near(dst.frames[6].pose.angles[dst.rig.puppets[0].start + 2]!!, 75f, 1e-4f, "uygulanan açı")
            val ss = Templates.motionScale(src, g0).first
            val sd = Templates.motionScale(dst, dst.rig.puppets[0]).first
            val r0 = dst.rig.puppets[0].root
            // The source root moved from x = 100 to x = 150, a 50 px shift. On the target, it must
            // become 50 divided by the source scale and multiplied by the target scale.
            val shift = dst.frames[6].pose.offsetOf(r0)[0] - dst.frames[0].pose.offsetOf(r0)[0]
            near(shift, 50f / ss * sd, 0.01f, "kayma ölçeklendi")

            "${m.poses.size} kare, açı ve kayma korunur, JSON, başka projeye uygulandı"
        }

        // Builds small .nodes figures in memory for several version and build combinations and
        // byte orders, then checks parsing, rejection of garbage, and adding the figure to a
        // project.
        check("Stick Nodes .nodes içe aktarma (düz büyük-endian 423/72 ve 300, zlib küçük-endian)") {
            // Seçilen bayt sırasıyla sayı ve renk yazan küçük yazıcı.
            class W(private val little: Boolean) {
                val o = ByteArrayOutputStream()
                /**
                 * Writes the n low bytes of v. For example, i32(0x01020304) writes 01 02 03 04
                 * when big-endian and 04 03 02 01 when little-endian.
                 */
                private fun put(v: Long, n: Int) {
                    for (k in 0 until n) {
                        val shift = if (little) 8 * k else 8 * (n - 1 - k)
                        o.write(((v shr shift) and 0xFF).toInt())
                    }
                }
                fun u8(v: Int) = o.write(v and 0xFF)
                fun i16(v: Int) = put(v.toLong(), 2)
                fun i32(v: Int) = put(v.toLong(), 4)
                fun f32(v: Float) = i32(v.toRawBits())
                // Renk ABGR tamsayısı olarak yazılır.
                fun col(argb: Int) = i32((argb and 0xFF00FF00.toInt()) or ((argb and 0xFF) shl 16) or ((argb shr 16) and 0xFF))
            }

            // İstenen sürüm ve bayt sırasıyla bir .nodes figürü üretir.
            fun figure(v: Int, b: Int, little: Boolean): ByteArray {
                val w = W(little)
                // The build number only follows the version when the version is 403 or higher.
                // Older files go straight to the header floats.
                w.i32(v); if (v >= 403) w.i32(b)
                w.f32(1f); w.col(0xFF000000.toInt())
                // Writes one node record. Which fields are present depends on the version v and
                // the build b, and all fields are zero except the type, draw order, position,
                // length, thickness, colours and child count.
                fun node(type: Int, draw: Int, x: Float, y: Float, len: Float, th: Int, argb: Int, kids: Int) {
                    // stn is true exactly when a build number was written, and it gates every
                    // build-dependent field below.
                    val stn = v >= 403
                    w.u8(type); w.i32(draw); w.u8(0); w.u8(0)
                    if (stn && b >= 48) w.u8(0)
                    if (v >= 248) w.u8(0)
                    if (v >= 252) w.u8(0)
                    if (stn && b >= 50) w.u8(0)
                    w.u8(0)
                    if (v >= 256) w.u8(0)
                    if (stn && b >= 21) w.u8(0)
                    if (v >= 176) { w.u8(0); w.u8(0) }
                    if (stn && b >= 20) w.i16(0)
                    w.u8(0)
                    w.f32(x); w.f32(y); w.f32(1f)
                    w.f32(len); w.f32(len)
                    w.i32(th); w.i32(th)
                    if (v >= 320) w.i32(0)
                    if (stn && b >= 20) w.u8(0)
                    if (stn && b >= 21) w.i16(0)
                    if (v >= 256) { w.u8(0); w.i16(0) }
                    if (v >= 300) w.u8(0)
                    // From build 36 on, two numbers are written here: as ints below build 64 and
                    // as floats from build 64.
                    if (stn && b >= 36) { if (b < 64) { w.i32(0); w.i32(0) } else { w.f32(0f); w.f32(0f) } }
                    // This float is left out for build 36 exactly, even when the version gate
                    // would include it.
                    if (v >= 256 && b != 36) w.f32(1f)
                    if (stn && b >= 36) { w.u8(0); w.u8(0) }
                    if (v >= 256) w.i16(4)
                    if (v >= 248) w.f32(0f)
                    w.f32(0f)
                    if (v >= 248) w.f32(0f)
                    w.col(argb)
                    if (v >= 176) w.col(argb)
                    if (v >= 256) w.col(argb)
                    if (stn && b >= 39) w.u8(0)
                    if (stn && 39 <= b && b < 51) w.f32(0f)
                    if (stn && b >= 51) w.u8(0)
                    if (stn && 51 <= b && b < 57) { w.f32(0f); w.f32(0f) }
                    if (stn && b >= 57) w.f32(0f)
                    if (stn && b >= 63) w.f32(0f)
                    if (stn && b >= 67) w.f32(0f)
                    if (stn && b >= 63) w.u8(1)
                    if (stn && b >= 39) { if (b <= 40) w.i16(0) else w.u8(0) }
                    if (stn && 41 <= b && b < 46) w.i16(0)
                    if (stn && b >= 46) w.f32(0f)
                    if (stn && b >= 41) w.f32(1f)
                    if (stn && 41 <= b && b < 46) w.u8(0)
                    // The child count is written for every node. From build 39 on, one int per
                    // child follows it.
                    w.i32(kids)
                    if (stn && b > 38) repeat(kids) { w.i32(0) }
                }
                // The nodes are written depth-first: the root with one child, the body with three,
                // then the head and two arms with none.
                node(-1, 0, 0f, 0f, 0f, 0, 0xFF000000.toInt(), 1)
                node(1, 1, 0f, 100f, 100f, 8, 0xFF112233.toInt(), 3)      // gövde
                node(4, 2, 0f, 40f, 40f, 6, 0xFFFF0000.toInt(), 0)        // baş
                node(0, 3, -50f, -30f, 58f, 6, 0xFF00AA00.toInt(), 0)     // sol kol
                node(0, 4, 50f, -30f, 58f, 6, 0xFF0000AA.toInt(), 0)      // sağ kol
                // These trailing ints also depend on the version and build, and the parser must
                // read through them.
                if (v >= 230) w.i32(0)
                if (v >= 403 && b >= 38) w.i32(0)
                return w.o.toByteArray()
            }

            // The root is not returned, so four nodes remain. Parent indices point into that list,
            // so the body is 0 and the head and arms name it as parent.
            val p1 = StickNodesImport.parse(figure(423, 72, false))
            eq(p1.nodes.size, 4, "düğüm sayısı (kök hariç)")
            eq(p1.nodes[1].parent, 0, "baş gövdenin çocuğu")
            eq(p1.nodes[2].parent, 0, "kol gövdenin çocuğu")
            near(p1.nodes[0].y, 100f, 1e-4f, "gövde Y")
            eq(p1.nodes[1].type, 4, "dolu daire")
            // The colour written as ABGR must come back as the original ARGB value.
            eq(p1.nodes[0].argb, 0xFF112233.toInt(), "renk ABGR → ARGB")

            // Version 300 has no build field, so this covers the older big-endian layout.
            val p2 = StickNodesImport.parse(figure(300, 0, false))
            eq(p2.nodes.size, 4, "eski sürüm düğüm")

            // zlib ile sıkıştırılmış, küçük-endian dosya.
            val raw = figure(423, 72, true)
            val def = Deflater()
            def.setInput(raw); def.finish()
            val zb = ByteArrayOutputStream()
            val buf = ByteArray(4096)
            while (!def.finished()) zb.write(buf, 0, def.deflate(buf))
            def.end()
            val p3 = StickNodesImport.parse(zb.toByteArray())
            // The fourth remaining node is the right arm written at x = 50.
            near(p3.nodes[3].x, 50f, 1e-4f, "zlib: sağ kol X")

            // Bozuk dosya reddedilir.
            val fail = runCatching { StickNodesImport.parse(ByteArray(40) { 7 }) }
            check(fail.isFailure) { "bozuk dosya kabul edildi" }

            // Projeye kendi kukla grubu ve katmanıyla eklenir.
            val p = Templates.create(TemplateKind.CAT, "sn", Aspect.LANDSCAPE, 12, -1, null)
            val boneBefore = p.rig.puppets.size
            val layersBefore = p.layers.size
            // addToProject returns the index of the new puppet group.
            val added = StickNodesImport.addToProject(p, p1, "figür")
            eq(p.rig.puppets.size, boneBefore + 1, "kukla eklendi")
            // Five bones: the root plus the four parsed nodes.
            eq(p.rig.puppets[added].count, 5, "kemik sayısı")
            val body = p.rig.bones[p.rig.puppets[added].start + 1]
            // In the file, y points up; on screen, y points down. So the body, written at y = 100,
            // must end above its head in the rig.
            check(body.ty < body.hy) { "gövde yukarı bakmalı (ekranda y azalır): ${body.hy} → ${body.ty}" }
            eq(p.layers.size, layersBefore + 1, "yeni katman")
            // Every frame gets the new layer, holding one item per node.
            check(p.frames.all { it.layers.last().size == 4 }) { "her karede 4 öğe" }
            // Rotates one imported bone and renders frame 0. The step fails only if rendering
            // throws.
            p.frames[0].pose.angles[p.rig.puppets[added].start + 3] = 40f
            Renderer.bitmap(p, 0, 320, 180)    // çizim hatasız tamamlanmalı

            "4 düğüm; 423/72 düz, 300 düz, zlib; bozuk dosya reddedildi; projeye 5 kemiklik kukla"
        }

        // Checks movie clips: clip time mapped to frames, looping and clamping, clips being drawn,
        // JSON with the embedded project, and nested clips.
        check("hareketli klip: kendi zamanıyla oynar, döngü, kayıt, eski okuyucu korur") {
            val src = Templates.create(TemplateKind.CAT, "kaynak", Aspect.SQUARE, 12, -1, null)
            while (src.frames.size < 12) src.frames.add(src.frames.last().deepCopy())
            // Twelve frames of hold 1, each shifting the root 25 px, so every clip frame looks
            // different.
            for ((i, f) in src.frames.withIndex()) { f.hold = 1; f.pose.setOffset(src.rig.puppets[0].root, i * 25f, 0f) }

            val p = Templates.create(TemplateKind.BALL, "ana", Aspect.LANDSCAPE, 12, -1, null)
            // The clip starts 0.5 s into the host project's timeline.
            val mc = MovieClips.create(p, src, 0.5f)
            p.mclips.add(mc)

            // Before the start time, no clip frame is shown.
            check(MovieClips.frameAt(mc, 0.2f) == null) { "başlamadan görünüyor" }
            // At 1.0 s the clip has played 0.5 s. At 12 fps with hold 1 that is 0.5 × 12 = frame
            // 6.
            eq(MovieClips.frameAt(mc, 1.0f), 6, "yarım saniye sonra kare")
            // Just past one full source length after the start, a looping clip wraps back to frame
            // 0.
            eq(MovieClips.frameAt(mc, 0.5f + src.totalSeconds + 0.01f), 0, "döngü başa döndü")
            mc.loop = false
            // Without looping, a time far past the end stays on the last frame, index 11.
            eq(MovieClips.frameAt(mc, 9f), src.frames.size - 1, "döngüsüz son karede kalır")
            mc.loop = true

            // Klip gerçekten çizilir: klipsiz kopyadan piksel farkı olmalı.
            val W = 320; val H = 180; val i = p.frameAt(1f)
            val withClip = Renderer.bitmap(p, i, W, H).let { IntArray(W * H).also { px -> it.getPixels(px, 0, W, 0, 0, W, H) } }
            // The copy without clips is made through JSON, so the original project keeps its clip.
            val bare = Json.fromJson(Json.toJson(p)).also { it.mclips.clear() }
            val bp = Renderer.bitmap(bare, i, W, H).let { IntArray(W * H).also { px -> it.getPixels(px, 0, W, 0, 0, W, H) } }
            // More than 200 differing pixels count as proof that the clip was drawn.
            val diffPx = withClip.indices.count { withClip[it] != bp[it] }
            check(diffPx > 200) { "klip çizilmedi ($diffPx piksel fark)" }

            // Kayıt: gömülü proje taşınır.
            val q = Json.fromJson(Json.toJson(p))
            eq(q.mclips.size, 1, "JSON klip")
            // The clip's embedded project must come back with all 12 source frames.
            eq(q.mclips[0].project()?.frames?.size, src.frames.size, "gömülü proje")

            // Klip varsa yazılır; boş dizi yazılmaz (eski okuyucu uyumu).
            check(Json.toJson(p).has("mclips")) { "mclips yazılmadı" }
            check(!Json.toJson(bare).has("mclips")) { "boşken yazıldı" }

            // Kendini içeren klip sonsuz iç içe çizime girmemeli.
            val self = Json.fromJson(Json.toJson(p))
            self.mclips.add(MovieClips.create(self, p, 0f))
            Renderer.bitmap(self, 0, W, H)

            "kare eşlemesi, döngü, $diffPx piksel çizim, JSON + gömülü proje, iç içe sınır"
        }

        // Checks per-bone stretch: the bone gets longer, children move but keep their length,
        // stretch combines with rotation, st = 1 changes nothing, interpolation, JSON, baking and
        // rendering.
        check("akıllı esneme: kemik boyu uzar, çocuklar ölçeklenmeden kayar, kayıt, ara değer") {
            fun rig(): Rig {
                val b = arrayOf(
                    Bone(-1, 0f, 50f, 0f, 0f),
                    Bone(0, 0f, 0f, 100f, 0f),
                    Bone(1, 100f, 0f, 180f, 0f))
                return Rig(mutableListOf(*b))
            }
            // Kemik 1 uzar (100→150); çocuğu ucuyla birlikte kayar ama ölçeklenmez.
            val r = rig()
            // A stretch of 1.5 on bone 1 turns its length of 100 into 150, so its tail should sit
            // at x = 150.
            val p = Pose(); p.st[1] = 1.5f
            val m = RigMath.matrices(r, p)
            val t1 = RigMath.tailWorld(r, m, 1)
            val h2 = RigMath.headWorld(r, m, 2)
            val t2 = RigMath.tailWorld(r, m, 2)
            near(t1[0], 150f, 1e-3f, "esneyen kemiğin ucu")
            near(h2[0], 150f, 1e-3f, "çocuğun başı uçla kaydı")
            // The child's head moves with the stretched tail, but its own length stays 180 − 100 =
            // 80.
            near(t2[0] - h2[0], 80f, 1e-3f, "çocuk ölçeklenmedi")

            // Esneme dönmeyle birleşir.
            p.angles[1] = 90f
            val m2 = RigMath.matrices(r, p)
            val a = RigMath.tailWorld(r, m2, 1)
            near(hypot(a[0], a[1]), 150f, 1e-2f, "dönmüş kemik boyu")
            val c2 = RigMath.tailWorld(r, m2, 2)
            val c1 = RigMath.headWorld(r, m2, 2)
            near(hypot(c2[0] - c1[0], c2[1] - c1[1]), 80f, 1e-2f, "dönmüş çocuk boyu")

            // st = 1 hiçbir şeyi değiştirmez.
            val q = Pose(); q.angles[1] = 30f; q.angles[2] = -20f
            val plain = RigMath.matrices(r, q)
            q.st[2] = 1f
            val same = RigMath.matrices(r, q)
            check((0..2).all { RigMath.tailWorld(r, plain, it).contentEquals(RigMath.tailWorld(r, same, it)) }) { "st = 1 sonucu değiştirdi" }

            // Ara değer: doğrusal — orta kare yarı esnek.
            val f1 = Pose(); val f2 = Pose(); f2.st[1] = 2f
            // f1 has no stretch entry and f2 has 2. The midpoint can only be 1.5 if a missing
            // entry counts as 1: (1 + 2) / 2.
            near(Pose.lerp(f1, f2, 0.5f).stretchOf(1), 1.5f, 1e-4f, "ara değer")

            // JSON ve pişirmede esneme korunur.
            val p3 = Templates.create(TemplateKind.CAT, "st", Aspect.LANDSCAPE, 12, -1, null)
            val b = p3.rig.puppets[0].start + 2
            // Stretch 1.4 on the third bone of the first puppet must survive JSON and a track
            // build followed by a bake.
            p3.frames[0].pose.st[b] = 1.4f
            val back = Json.fromJson(Json.toJson(p3))
            near(back.frames[0].pose.stretchOf(b), 1.4f, 1e-4f, "JSON")
            // Boş st yazılmaz.
            check(!Json.toJson(Templates.create(TemplateKind.CAT, "x", Aspect.LANDSCAPE, 12, -1, null)).getJSONArray("frames").getJSONObject(0).has("st")) { "boş st yazıldı" }
            KeyAnim.tracksFromFrames(back)
            KeyAnim.bake(back)
            near(back.frames[0].pose.stretchOf(b), 1.4f, 1e-4f, "pişirmede korundu")

            // Uçtan uca: çizilen görüntü değişti mi?
            val W = 320; val H = 180
            // The comparison project is a JSON copy with frame 0's stretch map cleared, so only
            // the stretch differs.
            val plainPr = Json.fromJson(Json.toJson(p3)).also { it.frames[0].pose.st.clear() }
            val d1 = Renderer.bitmap(p3, 0, W, H).let { i ->
                IntArray(W * H).also { px -> i.getPixels(px, 0, W, 0, 0, W, H) } }
            val d0 = Renderer.bitmap(plainPr, 0, W, H).let { i ->
                IntArray(W * H).also { px -> i.getPixels(px, 0, W, 0, 0, W, H) } }
            val diff = d1.indices.count { d1[it] != d0[it] }
            // More than 50 differing pixels show that the stretch reached the renderer.
            check(diff > 50) { "esneme çizimi değiştirmedi" }

            "uç 150, çocuk 80 (ölçeksiz), dönmüş, st=1 aynı, ara değer, JSON, pişirme, çizim"
        }

        // Builds .stk figures in memory with different flag bytes, with and without compression,
        // and checks the parsed stick-figure structure.
        check("Pivot .stk figürü: bayrak varyantları, zlib, çöp adam yapısı") {
            // Bir parça: üst parça, boy, açı (derece), tür, dolgu, renk.
            class S(val par: Int, val len: Float, val deg: Double, val type: Int = 0, val fill: Int = 0, val rgb: Int = 0)

            /** Verilen bayraklarla bir .stk figürü üretir; istenirse başında 'z' olan zlib akışı. */
            fun stk(segs: List<S>, flags: Int, zip: Boolean): ByteArray {
                /**
                 * A little-endian buffer: one flag byte, then a short segment count.
                 */
                val bb = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN)
                bb.put(flags.toByte()); bb.putShort(segs.size.toShort())
                for (s in segs) {
                    // Each segment has a short parent, a float length, a double angle in radians,
                    // and a float 14. The optional fields after that depend on the flag bits.
                    bb.putShort(s.par.toShort()); bb.putFloat(s.len)
                    bb.putDouble(Math.toRadians(s.deg))
                    bb.putFloat(14f)
                    // Flag bit 1 leaves out the type byte, bit 2 the fill byte, bit 4 the three
                    // colour bytes, and bit 8 the final extra byte.
                    if ((flags and 1) == 0) bb.put(s.type.toByte())
                    if ((flags and 2) == 0) bb.put(s.fill.toByte())
                    if ((flags and 4) == 0) { bb.put((s.rgb shr 16).toByte()); bb.put((s.rgb shr 8).toByte()); bb.put(s.rgb.toByte()) }
                    if ((flags and 8) == 0) bb.put(0.toByte())
                }
                bb.putShort(0.toShort())
                /**
                 * Only the bytes actually written are kept, not the whole 4096-byte buffer.
                 */
                val raw = bb.array().copyOf(bb.position())
                if (!zip) return raw
                val def = Deflater()
                def.setInput(raw); def.finish()
                /**
                 * A compressed file is the byte 'z' followed by a default Deflater stream.
                 */
                val out = ByteArrayOutputStream().apply { write('z'.code) }
                val buf = ByteArray(4096)
                while (!def.finished()) out.write(buf, 0, def.deflate(buf))
                def.end()
                return out.toByteArray()
            }
            // Yedi parçalı çöp adam: bel, omuz, baş, iki kol, iki bacak.
            val segs = listOf(
                S(0, 32f, -90.0), S(1, 32f, -90.0),
                S(2, 20f, -90.0, 1, 1, 0xFFC891),
                S(2, 38f, 135.0), S(2, 38f, 45.0),
                S(0, 50f, 112.5), S(0, 50f, 67.5))
            // The flag value 168 is 0xA8. Bits 1, 2 and 4 are clear, so type, fill and colour are
            // written. Bit 8 is set, so the extra byte is left out. The file is compressed.
            val p = PivotImport.parseStk(stk(segs, 168, true))
            eq(p.nodes.size, 7, "parça")
            // Segment type 1 on the head becomes node type 4, the same type the .nodes import uses
            // for the head circle.
            eq(p.nodes[2].type, 4, "baş dolu daire")
            // The three colour bytes 0xFF, 0xC8, 0x91 come back with full alpha as 0xFFFFC891.
            eq(p.nodes[2].argb, 0xFFFFC891.toInt(), "renk RGB")
            // Parent numbers in the file count from 1, with 0 meaning the root. So parent 2
            // becomes node 1, and parent 0 becomes −1.
            eq(p.nodes[3].parent, 1, "kol omuz parçasına bağlı")
            eq(p.nodes[5].parent, -1, "bacak köke bağlı")
            // Angle −90° with length 32 gives y = −32 × sin(−90°) = 32, so y points up in the
            // parsed figure.
            near(p.nodes[0].y, 32f, 1e-3f, "bel yukarı (y yukarı)")
            // Leg angle 112.5° gives y = −50 × sin(112.5°) ≈ −46.19, below the root.
            near(p.nodes[5].y, -50f * sin(Math.toRadians(112.5)).toFloat(), 1e-3f, "bacak aşağı")

            // Bayrak varyantlarının hepsi çözülmeli.
            for (f in listOf(169, 170, 172, 173, 160, 232, 184))
                // Odd flag values (169, 173) are tested uncompressed and even ones compressed.
                // Each must still give seven nodes. The label shows the flag as two hex digits.
                eq(PivotImport.parseStk(stk(segs, f, f % 2 == 0)).nodes.size, 7, "bayrak " + "%02x".format(f))

            // Desteklenmeyen sürüm reddedilir.
            check(runCatching { PivotImport.parseStk(stk(segs, 40, false)) }.isFailure) { "desteklenmeyen sürüm kabul edildi" }

            // Projeye eklenir: kök + 7 kemik.
            val pr = Templates.create(TemplateKind.BALL, "pv", Aspect.LANDSCAPE, 12, -1, null)
            // Seven segments plus the added root give eight bones.
            val g = StickNodesImport.addToProject(pr, p, "çöp adam")
            eq(pr.rig.puppets[g].count, 8, "kök + 7 kemik")

            // Gerçek örnek dizini ortam değişkeniyle verilirse onlar da denenir.
            val dir = System.getenv("JOINTO_PIVOT_SAMPLES")?.let { File(it).takeIf(File::isDirectory) }
            // Real sample files are only checked when JOINTO_PIVOT_SAMPLES names a directory.
            // Otherwise the summary has no extra part.
            var real = ""
            if (dir != null) {
                val files = dir.walkTopDown().filter { it.isFile && it.name.endsWith(".stk") }.toList()
                // Counts files that parse without throwing. A failed sample only lowers the count
                // and does not fail the step.
                val ok = files.count { f -> runCatching { PivotImport.parseStk(f.readBytes()) }.isSuccess }
                // stickman.stk 12 parçalı ve başı daire olmalı.
                files.firstOrNull { it.name == "stickman.stk" }?.let { f ->
                    val fig = PivotImport.parseStk(f.readBytes())
                    // If this sample exists, it must parse into 12 nodes with at least one type-4
                    // head circle.
                    eq(fig.nodes.size, 12, "gerçek çöp adam")
                    check(fig.nodes.any { it.type == 4 }) { "gerçek çöp adamda baş dairesi yok" }
                }
                real = "; gerçek örnekler $ok/${files.size}"
                // Seçili örneklerin çizimleri pivot/ altına kaydedilir.
                val shots = File(outDir, "pivot").apply { mkdirs() }
                // Each named sample that exists is rendered at 400 × 400 into outDir/pivot.
                // Missing names are skipped.
                for (nm in listOf("stickman.stk", "stickmancolor.stk", "princesa1.stk", "goku.stk", "dino.stk")) {
                    val f = files.firstOrNull { it.name == nm } ?: continue
                    val pp = Templates.create(TemplateKind.BALL, nm, Aspect.SQUARE, 12, -1, null)
                    // Empties every frame layer of the template, so only the imported figure is
                    // drawn.
                    pp.layers.forEach { }; pp.frames.forEach { fr -> fr.layers.forEach { it.clear() } }
                    StickNodesImport.addToProject(pp, PivotImport.parseStk(f.readBytes()), nm)
                    // Written as a PNG at quality 100 through the app's own Bitmap type.
                    File(shots, "$nm.png").outputStream().use { Renderer.bitmap(pp, 0, 400, 400).compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
            }
            "7 parça, 7 bayrak varyantı, zlib, eski sürüm reddedildi$real"
        }

        // Checks the maximize and restore of an undecorated window against each monitor's work
        // area, and dragging between monitors when there are two or more.
        check("pencere: çoklu monitörde büyüt / önceki boyut (çerçevesiz)") {
            val ge = GraphicsEnvironment.getLocalGraphicsEnvironment()
            // Without a display the step returns a skip message and passes.
            if (GraphicsEnvironment.isHeadless()) return@check "ekran yok, atlandı"
            val devs = ge.screenDevices.map { it.defaultConfiguration }
            val lines = ArrayList<String>()
            for (gc in devs) {
                val s = gc.bounds
                val ins = Toolkit.getDefaultToolkit().getScreenInsets(gc)
                // The work area is the monitor's bounds minus the screen insets reported for it.
                val work = Rectangle(s.x + ins.left, s.y + ins.top,
                    s.width - ins.left - ins.right, s.height - ins.top - ins.bottom)
                var got: Rectangle? = null; var back: Rectangle? = null; var osMax: Rectangle? = null
                // Swing calls run on the event thread. The results are passed out through the
                // captured variables and checked after invokeAndWait returns.
                SwingUtilities.invokeAndWait {
                    // Çerçevesiz pencere büyütülüp önceki boyutuna döndürülür.
                    val f = JFrame("jointo-test").apply { isUndecorated = true }
                    // A 900 × 600 undecorated window, placed 100 px inside this monitor's top-left
                    // corner.
                    f.setBounds(s.x + 100, s.y + 100, 900, 600); f.isVisible = true
                    try {
                    try {
                        val before = f.bounds
                        // maximize must fill exactly this monitor's work area, which is checked
                        // after the event-thread block.
                        WindowChrome.maximize(f); got = f.bounds     // bu monitörün çalışma alanı olmalı
                        WindowChrome.restore(f); back = f.bounds
                        // Restore must give back the exact bounds from before maximizing, or the
                        // step fails at once.
                        if (back != before) throw IllegalStateException("önceki boyut: $before → $back")
                        // Karşılaştırma için işletim sisteminin kendi büyütmesi de ölçülür.
                        f.maximizedBounds = Rectangle(ins.left, ins.top, work.width, work.height)
                        f.extendedState = java.awt.Frame.MAXIMIZED_BOTH
                    } finally { WindowChrome.restore(f) }
                    // İşletim sistemi büyütmesi gecikmeli yerleşir.
                    Thread.sleep(300); osMax = f.bounds
                    } finally { f.dispose() }
                }
                check(got == work) { "monitör $s: büyütme $got, çalışma alanı $work" }
                val gb = got!!; val ob = osMax!!
                lines += "${s.x},${s.y} ${s.width}×${s.height}: büyüt=${gb.x},${gb.y} ${gb.width}×${gb.height}; eski yol=${ob.x},${ob.y} ${ob.width}×${ob.height}"
            }
            // İki monitörde: büyütülmüş pencere sürüklenince önceki boyuta döner ve imleci izler;
            // üst kenara bırakılınca öbür ekranda büyür, başka yere bırakılınca büyümez.
            if (devs.size >= 2) {
                // The drag checks use the first two monitors: the window starts on a, and b is the
                // target.
                val a = devs[0].bounds; val b = devs[1].bounds
                val ib = Toolkit.getDefaultToolkit().getScreenInsets(devs[1])
                val workB = Rectangle(b.x + ib.left, b.y + ib.top,
                    b.width - ib.left - ib.right, b.height - ib.top - ib.bottom)
                var mid: Rectangle? = null; var end: Rectangle? = null; var plain: Rectangle? = null
                SwingUtilities.invokeAndWait {
                    val f = JFrame("jointo-drag").apply { isUndecorated = true }
                    f.setBounds(a.x + 100, a.y + 100, 900, 600); f.isVisible = true
                    try {
                        WindowChrome.maximize(f)
                        // The drag starts at a point 10 px below the top of monitor a while the
                        // window is maximized.
                        WindowChrome.beginDrag(f, Point(a.x + 300, a.y + 10))
                        // Moving a maximized window must restore its 900 × 600 size under the
                        // cursor. Dropping at (b.x + 400, b.y + 300) gives left = 400 − 450 and
                        // top = 300 − 16, so the window is centred horizontally and 16 px below
                        // the cursor.
                        WindowChrome.moveDrag(Point(b.x + 400, b.y + 300))
                        mid = f.bounds
                        // Releasing at y = b.y, monitor b's top edge, must maximize the window to
                        // b's work area.
                        WindowChrome.endDrag(Point(b.x + 500, b.y))
                        end = f.bounds
                        WindowChrome.restore(f)
                        // A normal drag that ends in the middle of b must leave the window
                        // unmaximized at width 900.
                        WindowChrome.beginDrag(f, Point(f.x + 100, f.y + 10))     // sıradan bir sürükleme
                        WindowChrome.moveDrag(Point(b.x + 300, b.y + 400))
                        WindowChrome.endDrag(Point(b.x + 300, b.y + 400))
                        plain = f.bounds
                    } finally { WindowChrome.restore(f); f.dispose() }
                }
                eq(mid, Rectangle(b.x + 400 - 450, b.y + 300 - 16, 900, 600), "sürüklerken önceki boyut ve imleç")
                eq(end, workB, "üst kenara bırakınca öbür ekranda büyüdü")
                check(!WindowChrome.maxed && plain!!.width == 900) { "üst kenar dışında büyümemeli: $plain" }
                val mb = mid!!; val eb = end!!
                lines += "sürükle: ${mb.x},${mb.y} → üst kenar ${eb.x},${eb.y} ${eb.width}×${eb.height}"
            }
            "${devs.size} monitör — ${lines.joinToString(" | ")}"
        }

        // Builds test PDFs and an image, drives the merge tool's ordering, page ranges and
        // bookmarks, and renders its empty, grid, list and drag-preview views to PNG.
        check("PDF birleştir ekranı: sıra, sayfa aralığı, görsel, yer imleri, görünümler") {
            // The merge folder under outDir is emptied and recreated, so old outputs cannot
            // satisfy the checks.
            val dir = File(outDir, "merge").apply { deleteRecursively(); mkdirs() }
            // Writes n A4 pages, each showing label plus page number (A1, A2 …) in 48 pt Helvetica
            // Bold, so page order can be read back as text.
            fun makePdf(name: String, n: Int, label: String): File {
                val f = File(dir, name)
                PDDocument().use { d ->
                    repeat(n) { i ->
                        val pg = PDPage(PDRectangle.A4)
                        d.addPage(pg)
                        PDPageContentStream(d, pg).use { cs ->
                            cs.beginText(); cs.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 48f); cs.newLineAtOffset(80f, 700f)
                            cs.showText("$label${i + 1}"); cs.endText()
                        }
                    }
                    d.save(f)
                }
                return f
            }
            val a = makePdf("a.pdf", 3, "A"); val b = makePdf("b.pdf", 5, "B")
            // A plain orange 400 × 300 PNG, which must become one page.
            val img = File(dir, "c.png").also { f ->
                val bi = BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB)
                bi.graphics.apply { color = Color.ORANGE; fillRect(0, 0, 400, 300) }
                ImageIO.write(bi, "png", f)
            }
            // A text file that the merge tool must skip and report.
            val txt = File(dir, "x.txt").apply { writeText("x") }

            // Files are loaded in the background. The loop waits up to 5 s, polling every 20 ms,
            // until three items are listed.
            PdfMerge.start(listOf(a, b, img, txt))
            val t0 = System.currentTimeMillis()
            while (PdfMerge.items.size < 3 && System.currentTimeMillis() - t0 < 5000) Thread.sleep(20)
            val names = PdfMerge.items.map { it.name }
            eq(names, listOf("a.pdf", "b.pdf", "c.png"), "eklenen sıra (txt atlandı)")
            // The status message must mention the one skipped file.
            check(PdfMerge.message?.contains("1") == true) { "atlanan dosya iletisi: ${PdfMerge.message}" }

            // b'yi başa taşı, sayfa aralığı ver.
            PdfMerge.move(1, 0)
            // The range "2-3, 5" keeps pages 2, 3 and 5 of the five. Total: 3 from b + 3 from a +
            // 1 image = 7.
            PdfMerge.items[0].range = "2-3, 5"                      // b: B2 B3 B5
            eq(PdfMerge.totalPages, 7, "toplam sayfa")            // 3 + 3 + 1

            val out = PdfMerge.build(PdfMerge.items.toList(), File(dir, "out.pdf"), true)
            Loader.loadPDF(out).use { d ->
                eq(d.numberOfPages, 7, "birleşik sayfa")
                // Only pages 1–6 carry text, since the image page has none. With all whitespace
                // removed, the text must read B2B3B5A1A2A3.
                val txtOut = PDFTextStripper().apply { startPage = 1; endPage = 6 }.getText(d)
                eq(txtOut.replace(Regex("\\s"), ""), "B2B3B5A1A2A3", "sayfa sırası")
                // Yer imleri dosya sırasını izler.
                val outline = d.documentCatalog.documentOutline
                // Walks the top-level bookmarks in order. Their titles are the file names without
                // extension, in merged order.
                val marks = generateSequence(outline.firstChild) { it.nextSibling }.map { it.title }.toList()
                eq(marks, listOf("b", "a", "c"), "yer imleri")
            }
            // Birleşik dosya düzenleyiciye aktarılabilir.
            val doc = PdfImport.open(out)
            eq(doc.pages.size, 7, "düzenleyiciye aktarım")

            // Boş, ızgara ve liste görünümleri çizilip kaydedilir.
            val shots = listOf("empty" to {
                PdfMerge.items.clear()
            }, "grid" to { PdfMerge.start(listOf(a, b, img)); PdfMerge.grid = true },
                "list" to { PdfMerge.grid = false })
            for ((nm, setup) in shots) {
                setup()
                // Dosyalar arka planda okunur; liste dolana kadar beklenir.
                val t1 = System.currentTimeMillis()
                // Except for the empty view, the loop waits up to 5 s for the background load to
                // list three items.
                while (nm != "empty" && PdfMerge.items.size < 3 && System.currentTimeMillis() - t1 < 5000) Thread.sleep(20)
                // An offscreen Compose scene at 1400 × 820 with density 1, so the saved images
                // have a fixed pixel size.
                val scene = ImageComposeScene(1400, 820, Density(1f)) { PdfMergeHost() }
                try {
                    // Birkaç kare çizilir ki içerik yerleşsin.
                    var img2 = scene.render(0L)
                    // Renders 20 more frames, 50 ms apart in scene time with 40 ms real sleeps
                    // between them, so background work and animations can settle before the last
                    // frame is saved.
                    for (i in 1..20) { Thread.sleep(40); img2 = scene.render(i * 50_000_000L) }
                    img2.encodeToData()?.bytes?.let { File(dir, "merge_$nm.png").writeBytes(it) }
                } finally { scene.close() }
            }
            // Sürükleme önizlemesi: 2. kart imleçle (40,120) konumunda.
            PdfMerge.start(listOf(a, b, img))
            PdfMerge.grid = true
            val t2 = System.currentTimeMillis()
            while (PdfMerge.items.size < 3 && System.currentTimeMillis() - t2 < 5000) Thread.sleep(20)
            // Shows a drag preview of item 2 at offset (40, 120) for the saved image. It is
            // cleared and the tool closed afterwards, so later steps start idle.
            PdfMerge.previewDrag = 2 to Offset(40f, 120f)
            val scene = ImageComposeScene(1400, 820, Density(1f)) { PdfMergeHost() }
            try {
                var img2 = scene.render(0L)
                for (i in 1..20) { Thread.sleep(40); img2 = scene.render(i * 50_000_000L) }
                img2.encodeToData()?.bytes?.let { File(dir, "merge_drag.png").writeBytes(it) }
            } finally { scene.close() }
            PdfMerge.previewDrag = null
            PdfMerge.close()

            "3 dosya + 1 atlanan, sıra/aralık B2 B3 B5 A1-3 + görsel = 7 sayfa, yer imleri, düzenleyici; merge_*.png"
        }

        // Checks that tool tabs keep their content while hidden and lose it when killed, renders
        // the mega menu, and checks the shortcut tiles in the animation area.
        check("gezinme: araç sekmeleri gizlenir/döner, mega menü, alan kısayolları") {
            val dir = File(outDir, "nav").apply { mkdirs() }
            // Closes any merge state left by the previous step, so the item counts start at zero.
            PdfMerge.close()

            // Araç sekmesi gizlenince içerik yaşar; sekmeye dönünce aynı liste görünür.
            PdfMerge.start()
            check(PdfMerge.alive && PdfMerge.open) { "birleştir açılmadı" }
            // One list item is added by hand, so keeping or losing the list is easy to see.
            PdfMerge.items.add(MergeItem(File(dir, "x.pdf"), "x.pdf", false, 2))
            // Hiding must keep the tool alive with its list but not open it. Showing the "merge"
            // tab must open it again with the same single item.
            ToolTabs.hideAll()
            check(PdfMerge.alive && !PdfMerge.open && PdfMerge.items.size == 1) { "gizleyince liste korunmalı" }
            ToolTabs.show("merge")
            check(PdfMerge.open && PdfMerge.items.size == 1) { "sekmeye dönünce açılmalı" }

            // Kapatınca sekme ve içerik gider.
            Tabs.note(TabKind.TOOL, "merge", "Dosyaları birleştir")
            ToolTabs.kill("merge")
            check(!PdfMerge.alive && PdfMerge.items.isEmpty() &&
                    Tabs.open.none { it.id == "merge" }) { "kapatınca sekme ve içerik gitmeli" }

            // Ses ve Yazı da aynı yaşam döngüsüne bağlı.
            SpeechNav.open(1)
            ToolTabs.hideAll()
            check(SpeechNav.alive && !SpeechNav.open) { "Ses ve Yazı gizlenince açık kalmalı" }
            ToolTabs.show("speech")
            check(SpeechNav.open) { "Ses ve Yazı dönmedi" }
            SpeechNav.close()
            check(!SpeechNav.alive) { "Ses ve Yazı kapanmadı" }

            // Mega menü çizilip kaydedilir.
            val scene = ImageComposeScene(1200, 620, Density(1f)) { MegaMenu(onDismiss = {}) }
            // Renders 10 frames, 30 ms apart in real time, before saving the menu image.
            try {
                var img = scene.render(0L)
                for (i in 1..10) { Thread.sleep(30); img = scene.render(i * 50_000_000L) }
                img.encodeToData()?.bytes?.let { File(dir, "mega.png").writeBytes(it) }
            } finally { scene.close() }

            // Animasyon alanına gidilince alan kısayolları çizilmeli.
            HomeProbe.enabled = true; HomeProbe.bounds.clear(); ShellBus.request = "nav:ANIMATION"
            // Sets the probe and a navigation request before composing the full app root, so the
            // animation area's shortcut tiles register their bounds while drawing.
            val scene2 = ImageComposeScene(1440, 872, Density(1f)) { AppRoot() }
            try {
                var img = scene2.render(0L)
                for (i in 1..30) { Thread.sleep(40); img = scene2.render(i * 50_000_000L) }
                img.encodeToData()?.bytes?.let { File(dir, "area_anim.png").writeBytes(it) }
            } finally { scene2.close() }
            // Only the probe keys starting with "area:" are kept. The probe is then turned off and
            // cleared so later rendering does not keep recording.
            val areas = HomeProbe.bounds.keys.filter { it.startsWith("area:") }
            HomeProbe.enabled = false; HomeProbe.bounds.clear()
            // Kısayollar sayıyla değil adlarıyla beklenir.
            check(areas.containsAll(listOf("area:character", "area:cartoon", "area:scene3d"))) { "Animasyon kısayolları yok: $areas" }
            "araç sekmeleri gizle/göster/kapat; mega menü; Animasyon kısayolları ${areas.size}; nav/*.png"
        }

        // Two puppets walk apart. The follow camera with auto zoom must keep both in view, while
        // the same setup without auto zoom must not. JSON round-trips and puppet removal are also
        // checked.
        check("kamera: çoklu kukla takibi + otomatik yakınlaştırma") {
            // Kareye göre iki kuklanın kadraj içindeki en kötü payı (0 = kenarda, < 0 = dışarıda).
            fun inView(p: Project, i: Int): Float {
                // cameraAt returns the camera x, y and zoom. The view centre is the camera offset
                // plus half the canvas.
                val c = CameraFollow.cameraAt(p, p.timeOf(i))!!
                val z = c[2]
                val cx = c[0] + p.width / 2f
                val cy = c[1] + p.height / 2f
                // The visible half-width is width / (2 × zoom), so a zoom of 0.5 makes it equal to
                // the full canvas width.
                val hw = p.width / (2f * z)
                val hh = p.height / (2f * z)
                val m = RigMath.matrices(p.rig, p.frames[i].pose)
                var worst = 1f
                for (g in 0 until 2) {
                    val grp = p.rig.puppets[g]
                    for (b in grp.start until grp.start + grp.count) {
                        for (q in arrayOf(RigMath.headWorld(p.rig, m, b), RigMath.tailWorld(p.rig, m, b))) {
                            // The margin of each bone end is (half extent − distance from centre)
                            // / full extent: 0.5 at the centre, 0 at an edge, negative outside.
                            // The smaller of the x and y values, taken over both puppets, is
                            // returned.
                            worst = minOf(worst, minOf((hw - abs(q[0] - cx)) / (2f * hw), (hh - abs(q[1] - cy)) / (2f * hh)))
                        }
                    }
                }
                return worst
            }

            val p = Templates.create(TemplateKind.CAT, "cam", Aspect.LANDSCAPE, 12, -1, null)
            // Adds a second puppet, so puppet 1 exists for the follow target below.
            Puppets.build(PuppetKind.ROBO, p)                 // ikinci kukla
            eq(p.rig.puppets.size, 2, "iki kukla")
            // Pads the template to 48 frames, so the puppets stand still for frames 36 to 47.
            while (p.frames.size < 48) p.frames.add(p.frames.last().deepCopy())

            // Kuklalar zıt yönlere 700 px uzaklaşır, sonra durur.
            val r0 = p.rig.puppets[0].root; val r1 = p.rig.puppets[1].root
            for ((i, f) in p.frames.withIndex()) {
                // u rises linearly from 0 at frame 0 to 1 at frame 36 and then stays at 1. At
                // frame 18, for example, the roots sit at −350 and +350.
                val u = minOf(i, 36) / 36f
                f.pose.setOffset(r0, -700f * u, 0f)
                f.pose.setOffset(r1,  700f * u, 0f)
            }
            // Follows group 0 across the whole project, with group 1 added through gs and az = 0.1
            // turning on automatic zoom.
            val f = CamFollow(0, 0f, p.totalSeconds, 0.2f, lx = true, ly = true,
                ox = 0f, oy = 0f, gs = intArrayOf(1), az = 0.1f)
            p.camFollow.add(f)

            // Sonda kamera uzaklaşmış olmalı.
            val last = p.frames.size - 1
            val z = CameraFollow.cameraAt(p, p.timeOf(last))!![2]
            // At the last frame the puppets are 1400 px apart, so the camera must have zoomed out
            // below 0.9.
            check(z < 0.9f) { "uzaklaşmadı: z=$z" }
            // İki kukla da kenar payıyla kadrajda.
            val margin = inView(p, last)
            // Both puppets must stay more than 5 % of the view size inside the edges.
            check(margin > 0.05f) { "kukla kadraj dışında / kenarda: $margin" }
            // Otomatik yakınlaştırma kapalıyken sığmamalı; yoksa test anlamsız.
            f.az = 0f
            // With az set to 0, the same scene must leave something outside the view. Otherwise
            // the auto-zoom check above would prove nothing. az is then restored.
            check(inView(p, last) < 0f) { "otomatik yakınlık olmadan da sığıyor; test anlamsız" }
            f.az = 0.1f

            // Kayıtta kalır; açınca aynı.
            val back = CameraFollow.fromJson(CameraFollow.toJson(p.camFollow))[0]
            // gs and az must survive the follow list's own JSON round trip.
            check(back.gs.contentEquals(intArrayOf(1)) && abs(back.az - 0.1f) < 1e-4f) { "gs/az: ${back.gs.toList()} ${back.az}" }
            // Boş gs/az yazılmaz.
            val plain = CameraFollow.toJson(listOf(CamFollow(0, 0f, 1f))).getJSONObject(0)
            // A follower with no extra groups and no auto zoom must not write gs or az.
            check(!plain.has("gs") && !plain.has("az")) { "boş gs/az yazılmamalı: $plain" }
            val q = Json.fromJson(Json.toJson(p))
            // The copied follower is set to follow group 1 with group 0 as an extra.
            q.camFollow[0].g = 1; q.camFollow[0].gs = intArrayOf(0)
            // Removing puppet 0 must drop it from gs and shift the followed index from 1 down to
            // 0. The follower itself stays, since its puppet still exists.
            CameraFollow.removePuppet(q, 0)
            check(q.camFollow.size == 1 && q.camFollow[0].g == 0 && q.camFollow[0].gs.isEmpty()) { "silme: ${q.camFollow.map { it.g to it.gs.toList() }}" }

            "son yakınlık ${"%.2f".format(z)}, kenar payı ${"%.2f".format(margin)}, JSON, kukla silme"
        }
    }
}
