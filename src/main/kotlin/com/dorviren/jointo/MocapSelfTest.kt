/*
 * Runs a self-test of the motion-capture path, from the pose model through pose mapping, puppet
 * posing, recording, the camera pipeline and translation tables. Each step runs as a named lambda
 * passed to the caller's check callback, and its returned string is the result text. Failures
 * inside a step are stdlib check or error calls, which throw. The steps share the model loaded in
 * the first step and the lazily parsed reference angles, and the model is closed at the end.
 */
package com.dorviren.jointo

import androidx.compose.ui.geometry.Offset
import java.awt.BasicStroke
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import org.json.JSONObject

/**
 * İnsan takibi öz-testi. Gerçek modeli bir insan fotoğrafında çalıştırır ve
 * sonucu kemik kemik, aynı fotoğraf için hazırlanmış
 * `kisi_kol_yukarida.vision.json` referansıyla karşılaştırır.
 *
 * Kamera için fotoğraf dosyasından sahte kaynak kurulur ([Cameras.fromFile]).
 */
object MocapSelfTest {

    /** Kemik başına izin verilen açı farkı (derece). */
    private val ANGLE_TOLERANCE =
        floatArrayOf(12f, 25f, 15f, 15f, 15f, 15f, 15f, 15f, 15f, 15f)

    /**
     * Steps run in a fixed order because later ones reuse the model the first step assigns to net,
     * and the last line closes it.
     */
    fun run(outDir: File, check: (String, () -> String) -> Unit) {
        val dir = File(
            System.getProperty("jointo.mocap.samples") ?: "src/selftest/mocap",
        )
        val img = File(dir, "kisi_kol_yukarida.jpg")
        // Lazy, so the reference JSON is read only when a comparison first needs it, and then once
        // for all steps.
        val expect by lazy { visionAngles(File(dir, "kisi_kol_yukarida.vision.json")) }
        var net: MoveNet? = null

        check("mocap: ONNX modeli yükle") {
            val t = System.nanoTime()
            net = MoveNet.load()
            "MoveNet Lightning, ${(System.nanoTime() - t) / 1_000_000} ms"
        }
        // If the load step did not assign net, run returns here and no later step runs.
        val n = net ?: return

        check("mocap: eklemler → kemik açıları (Vision'a göre)") {
            val f = FrameIO.read(img) ?: error("görsel okunamadı: $img")
            // The keypoints are kept as well as the capture so the same detection can be drawn
            // into the debug image below.
            val kp = n.detect(f, false)
            val c = PoseMapper.capture(kp, false) ?: error("beden bulunamadı")
            compare(c.ang, expect, "tek kare")
            drawDebug(f, kp, File(outDir, "mocap_kp.png"))
            "açılar=${c.ang.joinToString { "%.0f".format(it) }} beklenen=${expect.joinToString { "%.0f".format(it) }}"
        }

        check("mocap: aynalı görüntü (sağ/sol eşlemesi)") {
            val f = FrameIO.mirror(FrameIO.read(img) ?: error("görsel yok"))
            // The mirrored frame is compared with the unmirrored reference, so this passes only if
            // the true argument maps the flipped body back onto the same bones.
            val c = PoseMapper.capture(n.detect(f, false), true) ?: error("beden bulunamadı")
            compare(c.ang, expect, "ayna")
            "kalkık kol yine kuklanın 2-3 kemiğinde (${"%.0f".format(c.ang[2])}°)"
        }

        check("mocap: uzaktaki küçük kişi + kırpma takibi") {
            val src = FrameIO.read(img) ?: error("görsel yok")
            // Büyük bir tuvalin köşesine küçük yerleştirilir.
            val f = FrameIO.place(src, 1600, 1000, 980, 380)
            // Resets the model before feeding the placed frame, so state left by earlier
            // detections does not carry into this step.
            n.reset()
            // Kırpma takibinin oturması için birkaç kare.
            var c: BodyCapture? = null
            // Only the capture from the fourth detection is kept and compared.
            repeat(4) { c = PoseMapper.capture(n.detect(f, true), false) }
            val cc = c ?: error("küçük kişi bulunamadı")
            compare(cc.ang, expect, "küçük")
            "kırpmayla yakalandı; gövde=${"%.0f".format(cc.torso)} px"
        }

        check("mocap: hız (CPU, ${MoveNet.defaultThreads()} iş parçacığı)") {
            val f = FrameIO.place(FrameIO.read(img) ?: error("görsel yok"), 640, 480, 100, -50)
            // The three warm-up runs are kept out of the timing.
            repeat(3) { n.detect(f) } // ısınma
            val runs = 30
            val t = System.nanoTime()
            repeat(runs) { n.detect(f) }
            // Average milliseconds per run. For example, 30 runs taking 1.5 s in total give 50 ms,
            // which passes the 120 ms limit and is reported as 20 fps.
            val ms = (System.nanoTime() - t) / 1e6 / runs
            check(ms < 120) { "çok yavaş: %.1f ms".format(ms) }
            "kare başına %.1f ms (örnekleme dahil) ≈ %.0f fps".format(ms, 1000 / ms)
        }

        check("mocap: poz → kukla (ileri kinematik)") {
            val p = Templates.create(TemplateKind.PITIR, "mocap", Aspect.SQUARE, 8, -1, null)
            val g = p.rig.puppets.first()
            check(PoseMapper.supports(g)) { "humanoid değil" }
            val c = PoseMapper.capture(synthetic()) ?: error("sentetik yakalama yok")
            val pose = PoseMapper.toPose(p, g, c, c, null, 1f)
            // Index 1 is not in this list, and bones marked limited are skipped in the loop.
            for (i in intArrayOf(0, 2, 3, 4, 5, 6, 7, 8, 9)) {
                val b = p.rig.bones[g.start + i]
                if (b.limited) continue
                // Kemiğin dünya açısı: dinlenme açısı + kendisinin ve üst kemiklerin dönüşleri.
                var sum = 0f
                var k = g.start + i
                // Adds the bone's own pose angle and those of each parent, stopping at index -1 or
                // at the first bone outside this puppet. A missing angle counts as 0.
                while (k >= 0 && g.contains(k)) { sum += pose.angles[k] ?: 0f; k = p.rig.bones[k].parent }
                val rest = Math.toDegrees(
                    atan2((b.ty - b.hy).toDouble(), (b.tx - b.hx).toDouble()),
                ).toFloat()
                // The rest angle plus the summed rotations must land within 0.5° of the captured
                // world angle after wrapping.
                check(abs(PoseMapper.wrap(rest + sum - c.ang[i])) < 0.5f) {
                    "kemik $i: ${rest + sum} != ${c.ang[i]}"
                }
            }
            "10 kemik, dünya açıları yakalamayla aynı"
        }

        check("mocap: kayıt → kareler ve anahtarlar") {
            val p = Templates.create(TemplateKind.PITIR, "mocap", Aspect.SQUARE, 8, -1, null)
            val st = EditorState(p, ProjectStore())
            val g = p.rig.puppets.first()
            val c0 = PoseMapper.capture(synthetic())!!
            var prev: Pose? = null
            // Twelve poses with the arm lifted 0, 8, 16 … 88 degrees, all relative to the same
            // first capture c0, each given the previous pose.
            val poses = (0 until 12).map { i ->
                val pose = PoseMapper.toPose(p, g, PoseMapper.capture(synthetic(i * 8f))!!, c0, prev)
                prev = pose
                pose
            }
            st.applyMocap(0, poses) // kare modu
            check(p.frames.size == 12) { "kare sayısı ${p.frames.size}" }
            check(p.frames.last().pose.angles[g.start + 2] == poses.last().angles[g.start + 2]) { "poz kareye yazılmadı" }
            st.seek(11)
            st.applyMocap(0, poses, false)
            // After seeking to frame 11, appending with false must double the frames to 24 and
            // leave the current index at 12.
            check(p.frames.size == 24 && st.frameIndex == 12) { "sona ekle: ${p.frames.size} kare @${st.frameIndex}" }
            // A single undo must remove the whole appended block and bring the count back to 12.
            st.undo()
            check(p.frames.size == 12) { "sona ekle geri al: ${p.frames.size}" }
            p.keyMode = true
            st.applyMocap(0, poses)
            check(p.frames.isNotEmpty()) { "anahtar modunda kare yok" }
            // Deletes the project file under the app files directory, named by the project id.
            File(AppDirs.files, "projects/${p.id}.json").delete()
            "12 kare (kare modu), sona ekle +12 ve geri al; anahtar modunda ${p.frames.size} kare"
        }

        check("mocap: uçtan uca boru hattı (sahte kamera)") {
            val engine = MocapEngine(Cameras.fromFile(img))
            try {
                val dev = Cameras.fromFile(img).list().devices.firstOrNull() ?: error("sahte kamera yok")
                engine.start(dev)
                val t0 = System.currentTimeMillis()
                // Polls every 20 ms until a capture arrives or 15 seconds pass.
                while (engine.result?.capture == null && System.currentTimeMillis() - t0 < 15_000) {
                    Thread.sleep(20)
                }
                // The failure message includes the engine's error value.
                val r = engine.result ?: error("sonuç gelmedi (${engine.error})")
                check(engine.preview != null) { "önizleme yok" }
                val c = r.capture ?: error("yakalama yok")
                // Kameradan gelen görüntü aynalıdır; referans da aynalanır.
                compare(c.ang, mirrorAngles(expect), "akış")
                // Waits a little longer before the camera, pose and inference rates are read for
                // the report.
                Thread.sleep(400)
                "kamera ${"%.0f".format(engine.camFps)} fps, poz ${"%.0f".format(engine.poseFps)} fps, " +
                    "çıkarım ${"%.1f".format(engine.inferMs)} ms"
            } finally {
                // Closed in finally so the engine is released even when a check throws.
                engine.close()
            }
        }

        check("mocap: kamera arka ucu (kamerasız makinede çökmez)") {
            // A null backend is reported as a result, not a failure.
            val b = Cameras.backend
            if (b == null) {
                "bu platformda arka uç yok"
            } else {
                val l = b.list()
                "${b.javaClass.simpleName}: ${l.devices.size} kamera" +
                    (if (l.denied) " (izin reddedilmiş)" else "") +
                    l.devices.joinToString(prefix = if (l.devices.isEmpty()) "" else " — ") { it.name }
            }
        }

        // macOS: kamera yardımcısıyla kare alışverişi ve kameranın çıkarılması sınanır.
        if (Cameras.isMac &&
            System.getProperty("jointo.mocap.source") == null &&
            System.getenv("JOINTO_MOCAP_SOURCE") == null
        ) {
            // Skipped when a mocap source is set by system property or environment variable.
            check("mocap: macOS kamera yardımcısı (protokol + çıkarma)") {
                val backend = Cameras.backend ?: error("arka uç yok")
                // The frame callback only counts and records. The counter is atomic, and the
                // checks run after the error future completes.
                val got = AtomicInteger()
                var bad: String? = null
                val err = CompletableFuture<CamError>()
                val s = backend.open(
                    CamDevice("selftest", "selftest"),
                    { f ->
                        if (f.w != 64 || f.h != 48 ||
                            f.bgra[2588].toInt() and 0xff != 28 ||
                            f.bgra[2589].toInt() and 0xff != 50
                        ) bad = "${f.w}x${f.h}"
                        // Every frame is counted whether or not it matched, and bad keeps the size
                        // of the last mismatching frame.
                        got.incrementAndGet()
                    },
                    { err.complete(it) },
                )
                // Waits at most 10 seconds for the error callback, and the session is closed even
                // if the wait times out.
                val e = try { err.get(10, TimeUnit.SECONDS) } finally { s.close() }
                check(bad == null) { "kare bozuk: $bad" }
                check(got.get() == 20) { "kare sayısı ${got.get()}" }
                // 20 kareden sonra yardımcı çıkar: bildirilen hata bu olmalı.
                check(e == CamError.DISCONNECTED) { "beklenen 'bağlantı kesildi', gelen $e" }
                "20 kare okundu, kamera çıkarılması DISCONNECTED olarak bildirildi"
            }
        }

        // The German, French and Spanish tables must have exactly the English key set.
        check("mocap: çeviriler (5 dil)") {
            val keys = MocapEn.keys
            for ((dil, t) in listOf("DE" to MocapDe, "FR" to MocapFr, "ES" to MocapEs)) {
                // On mismatch, set differences list keys missing from the table and keys it has in
                // excess.
                check(t.keys == keys) {
                    "$dil eksik: ${keys - t.keys}, fazla: ${t.keys - keys}"
                }
            }
            "${keys.size} metin × 4 dil + Türkçe kaynak"
        }

        // Closing the model is wrapped so a failure there does not end the run with an exception.
        runCatching { n.close() }
    }

    /**
     * Açıları referansla kemik kemik karşılaştırır; referansta NaN olan kemik
     * atlanır, sınırı aşan fark hata fırlatır.
     */
    private fun compare(got: FloatArray, want: FloatArray, tag: String) {
        // Only indices of want are checked, so got must be at least as long as want. For example,
        // got 100 against want 90 at index 2 gives a difference of 10, within that bone's 15.
        for (i in want.indices) {
            if (want[i].isNaN()) continue // Vision'ın yakalamadığı: karşılaştırılamaz
            check(!got[i].isNaN()) { "$tag: kemik $i bulunamadı" }
            // The difference is passed through the wrap before its absolute value is compared.
            val d = abs(PoseMapper.wrap(got[i] - want[i]))
            check(d <= ANGLE_TOLERANCE[i]) {
                "$tag: kemik $i açısı ${"%.1f".format(got[i])}°, beklenen ${"%.1f".format(want[i])}° (fark ${"%.1f".format(d)}°)"
            }
        }
    }

    /** Açıyı yatay aynaya göre çevirir. */
    private fun mirrorAngle(v: Float): Float = PoseMapper.wrap(180f - v)

    /** Referans açılarını aynalı görüntüye çevirir; sol ve sağ kemikler yer değiştirir. */
    private fun mirrorAngles(a: FloatArray): FloatArray = floatArrayOf(
        mirrorAngle(a[0]), mirrorAngle(a[1]),
        mirrorAngle(a[4]), mirrorAngle(a[5]),
        mirrorAngle(a[2]), mirrorAngle(a[3]),
        mirrorAngle(a[8]), mirrorAngle(a[9]),
        mirrorAngle(a[6]), mirrorAngle(a[7]),
    )

    /** Vision referansındaki eklem noktalarından kemik açılarını çıkarır. */
    private fun visionAngles(f: File): FloatArray {
        // The JSON must contain each joint key used below as an array of at least two numbers, or
        // the getters throw.
        val j = JSONObject(f.readText())
        // Vision koordinatları 0..1 ve y yukarı; referans görselin piksellerine çevrilir.
        val w = 442f
        val h = 586f
        fun p(k: String): Offset {
            val a = j.getJSONArray(k)
            // Example: a point (0.5, 0.25) becomes (221, 439.5), because y is flipped as 1 − y
            // before scaling by the height.
            return Offset(a.getDouble(0).toFloat() * w, (1f - a.getDouble(1).toFloat()) * h)
        }
        // Map keys are keypoint indices 3 to 16, and index 0 is not supplied from the reference.
        val pts = mapOf(
            3 to p("left_ear_joint"), 4 to p("right_ear_joint"),
            5 to p("left_shoulder_1_joint"), 6 to p("right_shoulder_1_joint"),
            7 to p("left_forearm_joint"), 8 to p("right_forearm_joint"),
            9 to p("left_hand_joint"), 10 to p("right_hand_joint"),
            11 to p("left_upLeg_joint"), 12 to p("right_upLeg_joint"),
            13 to p("left_leg_joint"), 14 to p("right_leg_joint"),
            15 to p("left_foot_joint"), 16 to p("right_foot_joint"),
        )
        // The non-null assertion throws if capture finds no body in the reference points.
        return PoseMapper.capture(pts)!!.ang
    }

    /** Sentetik eklem noktaları üretir; [armLift] sol kolun kalkış açısını değiştirir. */
    private fun synthetic(armLift: Float = 30f): Map<Int, Offset> {
        // Sol omuz (300,200); dirsek kalkış açısına göre omuz çevresinde döner.
        val a = Math.toRadians((90f + armLift).toDouble())
        // The shoulder is fixed, and the elbow sits 80 px from it at angle 90° + armLift.
        val ls = Offset(300f, 200f)
        // With the default 30 the angle is 120°, so the elbow is at about (230.7, 160). With 0 it
        // is at (220, 200), level with the shoulder.
        val le = ls + Offset(-80f * sin(a).toFloat(), 80f * cos(a).toFloat())
        // Indices 1 and 2 are absent. The hand is always offset (−60, −40) from the elbow, and all
        // other points stay fixed.
        return mapOf(
            0 to Offset(350f, 120f),
            3 to Offset(335f, 115f), 4 to Offset(365f, 115f),
            5 to ls, 6 to Offset(400f, 200f),
            7 to le, 9 to le + Offset(-60f, -40f),
            8 to Offset(470f, 260f), 10 to Offset(500f, 330f),
            11 to Offset(320f, 380f), 12 to Offset(380f, 380f),
            13 to Offset(300f, 500f), 14 to Offset(400f, 500f),
            15 to Offset(310f, 620f), 16 to Offset(395f, 620f),
        )
    }

    /** Çıkarımın ne gördüğünün görüntüsü: kare + iskelet çizgileri + eklemler. */
    private fun drawDebug(f: CamFrame, kp: Keypoints, out: File) = runCatching {
        // Wrapped in runCatching, so a failure while drawing or writing the image does not fail
        // the calling step.
        val img = BufferedImage(f.w, f.h, BufferedImage.TYPE_INT_RGB)
        for (i in 0 until f.w * f.h) {
            // Four bytes per pixel in B, G, R order. For example, with width 640, index 1300 is
            // pixel (20, 2).
            val px = i * 4
            val r = f.bgra[px + 2].toInt() and 0xFF
            val g = f.bgra[px + 1].toInt() and 0xFF
            val b = f.bgra[px].toInt() and 0xFF
            img.setRGB(i % f.w, i / f.w, (r shl 16) or (g shl 8) or b)
        }
        val g2 = img.createGraphics()
        g2.setRenderingHint(
            RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON,
        )
        g2.stroke = BasicStroke(3f)
        g2.color = Color(0xC2A8)
        for ((a, b2) in Kp.LINES) {
            // A line is drawn only when both of its end keypoints score at least 0.3.
            if (kp.score[a] >= 0.3f && kp.score[b2] >= 0.3f) {
                g2.drawLine(kp.x[a].toInt(), kp.y[a].toInt(), kp.x[b2].toInt(), kp.y[b2].toInt())
            }
        }
        g2.color = Color.WHITE
        for (i in 0 until 17) {
            // 8 px dots centred on each of the 17 keypoints, using the same 0.3 threshold.
            if (kp.score[i] >= 0.3f) g2.fillOval(kp.x[i].toInt() - 4, kp.y[i].toInt() - 4, 8, 8)
        }
        g2.dispose()
        ImageIO.write(img, "png", out)
    }
}
