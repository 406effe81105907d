/*
 * Runs an end-to-end self-test of the 3D pose pipeline through a caller-supplied check callback.
 * Each named step is a lambda, and steps pass results forward through captured variables. The
 * model loaded in the second step feeds every later step, and the single-image landmarks feed the
 * solver step, so the step order matters. Real photos and frame sequences exercise the landmark
 * model, the region tracking, the solver, the filtering and the recorder. Synthetic observations
 * built by synth from forward kinematics give exact ground truth for the solver, the camera
 * translation and the foot lock. Drawings and a JSON clip are written to outDir.
 */
package com.dorviren.jointo.scene3d.mocap

import ai.onnxruntime.OrtEnvironment
import com.dorviren.jointo.CamFrame
import com.dorviren.jointo.FrameIO
import java.io.File
import java.security.MessageDigest
import java.util.Random
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.tan
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface
import org.json.JSONObject

/**
 * BlazePose GHUM 3D hattının uçtan uca self-testi: gerçek fotoğraf ve kare dizileriyle model, çözücü,
 * süzgeç ve kayıt doğrulanır.
 */
object Mocap3DSelfTest {

    /** [check] her adımı adı ve gövdesiyle çalıştırır; [outDir] doğrulama çizimlerinin yazıldığı klasör. */
    fun run(outDir: File, check: (String, () -> String) -> Unit) {
        // Örnekler: `jointo.mocap.samples` özelliği, yoksa proje içindeki klasör.
        val dir = System.getProperty("jointo.mocap.samples")?.let(::File) ?: File("src/selftest/mocap")
        // This one photo is reused by the single-frame, mirror, speed and jitter steps.
        val resim = File(dir, "kisi_kol_yukarida.jpg")

        // Runs before model loading and does not depend on it, so the license and hash report is
        // produced even if loading fails.
        check("mocap3d: lisans ve kaynak dosyaları (SHA-256)") { licenses() }

        // Assigned inside the lambda, so it stays null if loading throws; the next line then ends
        // the whole run.
        var bp: BlazePose? = null
        check("mocap3d: modelleri yükle (BlazePose GHUM 3D full + kişi algılayıcı)") {
            val t0 = System.nanoTime()
            // The elapsed time is integer nanoseconds divided by 1,000,000, so the report
            // truncates to whole milliseconds.
            bp = BlazePose.load("full")
            "${(System.nanoTime() - t0) / 1_000_000} ms, ${BlazePose.defaultThreads()} iş parçacığı"
        }
        // From here on, every step uses this one BlazePose instance; each step resets it or
        // switches its variant as it needs.
        val pose = bp ?: return

        // ---- tek kareyle doğruluk referansına karşı ------------------------------------------
        var single: BlazePoseResult? = null
        // Stores its result in single for the solver step; if this step fails, that step stops
        // with "nokta yok".
        check("mocap3d: 33 nokta + dünya koordinatları (Vision referansına göre)") {
            val kare = FrameIO.read(resim) ?: error("görsel okunamadı: $resim")
            pose.reset() // önceki izleme durumunu sıfırla
            // Timestamp 0.0 is enough here because tracking state was just reset and only one
            // frame is processed.
            val r = pose.process(kare, 0.0) ?: error("kişi bulunamadı")
            single = r
            // 99 values means 33 landmarks times three coordinates each.
            kotlin.check(r.img.size == 99 && r.world.size == 99) { "nokta sayısı" }
            kotlin.check(r.score > 0.5f) { "poz bayrağı düşük: ${r.score}" }
            kotlin.check(r.world.all { it.isFinite() }) { "dünya noktası sonlu değil" }
            // Dünya noktaları metre cinsinden, omuz genişliği insana yakın olmalı (yanlış ölçek/birim yakalanır).
            val omuz = r.worldOf(11).minus(r.worldOf(12)).length()
            // Indices 11 and 12 are the left and right shoulders (see the map in compareVision); a
            // distance outside 0.2 to 0.6 m points to a wrong scale or unit.
            kotlin.check(omuz in 0.2..0.6) { "omuz genişliği %.2f m".format(omuz) }
            // Dünya y aşağı: sağ bilek burnun üstünde olmalı.
            kotlin.check(r.worldOf(16).y < r.worldOf(0).y - 0.1) { "sağ bilek başın üstünde değil" }
            // The deviation is a fraction of image height, so 0.07 allows 33.6 px on a 480 px tall
            // image.
            val fark = compareVision(r, File(dir, "kisi_kol_yukarida.vision.json"))
            kotlin.check(fark.second < 0.07) {
                "Vision'a göre en büyük sapma %%%.1f (%s)".format(fark.second * 100, fark.first)
            }
            // draw catches and logs its own errors, so a drawing failure never fails this step.
            draw(outDir, "mocap3d_kp.png", kare, r, null)
            "33 nokta, omuz genişliği %.2f m, Vision'a göre en büyük sapma %%%.1f yükseklik (%s)"
                .format(omuz, fark.second * 100, fark.first)
        }

        // Solves the landmarks stored by the previous step. Smoothing is off so that a single call
        // returns the unfiltered fit.
        check("mocap3d: çözücü kemik açıları makul (dirsek/diz 0–160°, kalkık kol yukarı)") {
            val r = single ?: error("nokta yok")
            val solver = HumanoidSolver(smoothing = false)
            val pose1 = solver.solve(r, 0.0)
            // Forward kinematics turns the root, the root rotation and the local bone rotations
            // into joint positions using the solver's own proportions, so checks run in the same
            // scale the solver used.
            val fk = HumanoidFK.solve(pose1.root, pose1.rootRot, pose1.local, solver.prop)
            for (b in listOf("leftLowerArm", "rightLowerArm", "leftLowerLeg", "rightLowerLeg")) {
                val aci = Math.toDegrees(pose1.local[b]!!.angle())
                // The 160.5 bound allows half a degree over the 160° elbow/knee limit in the step
                // name, to absorb rounding.
                kotlin.check(aci in 0.0..160.5) { "$b ${aci.toInt()}°" }
            }
            // Omuzdan ele doğrultular: sağ kol yukarıda, sol kol yana açık.
            val sagKol = (fk.pos["rightHand"]!! - fk.pos["rightUpperArm"]!!).normalized()
            val solKol = (fk.pos["leftHand"]!! - fk.pos["leftUpperArm"]!!).normalized()
            // A y component above 0.7 means the shoulder-to-hand direction is within about 45.6°
            // of straight up.
            kotlin.check(sagKol.y > 0.7) { "sağ kol yukarı değil: $sagKol" }
            // For the left arm the same threshold applies along +x, i.e. pointing sideways.
            kotlin.check(solKol.x > 0.7) { "sol kol yana açık değil: $solKol" }
            // Kalçalar kameraya dönük: kök dönüşüyle +Z ileri yönü.
            val ileri = pose1.rootRot * Vec3.Z
            // The root rotation applied to +Z gives the hips' forward direction; z above 0.7 means
            // it faces the camera within about 45°.
            kotlin.check(ileri.z > 0.7) { "kalça kameraya dönük değil: $ileri" }
            // Zemine oturma: ayak ucu/bilek tabanı y≈0 civarında.
            val taban = minOf(fk.pos["leftToes_tip"]!!.y, fk.pos["rightToes_tip"]!!.y,
                fk.pos["leftFoot"]!!.y - solver.prop.ankleHeight, fk.pos["rightFoot"]!!.y - solver.prop.ankleHeight)
            // The lowest of the two toe tips and the two ankles lowered by ankleHeight must lie
            // within 1 cm of y = 0.
            kotlin.check(abs(taban) < 0.01) { "zemine oturmadı: taban %.3f m".format(taban) }
            // The stick figure is drawn with a yaw of 25, which is passed straight to
            // Mocap3DDraw.stick.
            drawStick(outDir, "mocap3d_stick.png", pose1, solver.prop, 25.0)
            "dirsek sol %.0f° sağ %.0f°, diz sol %.0f° sağ %.0f°; sağ kol yönü y=%.2f, kalça +Z·ileri=%.2f, kök y=%.2f m"
                .format(deg(pose1, "leftLowerArm"), deg(pose1, "rightLowerArm"),
                    deg(pose1, "leftLowerLeg"), deg(pose1, "rightLowerLeg"), sagKol.y, ileri.z, pose1.root.y)
        }

        // Two separate solvers and a reset before each process call keep the normal and mirrored
        // runs from sharing tracking or filter state.
        check("mocap3d: ayna (sol/sağ eşlemesi)") {
            val r0 = FrameIO.read(resim) ?: error("görsel yok")
            pose.reset()
            val solver = HumanoidSolver(smoothing = false)
            val re = pose.process(r0, 0.0) ?: error("kişi yok")
            val pose1 = solver.solve(re, 0.0)
            // Aynalı görüntü + ayna kipi, normal görüntüyle aynı pozu vermeli.
            pose.reset()
            // The mirror flag is expected to undo the flipped image, so both solves should
            // describe the same body pose.
            val solverM = HumanoidSolver(mirror = true, smoothing = false)
            val ba = pose.process(FrameIO.mirror(r0), 0.0) ?: error("aynada kişi yok")
            val poseM = solverM.solve(ba, 0.0)
            val f1 = HumanoidFK.solve(pose1.root, pose1.rootRot, pose1.local, solver.prop)
            val fM = HumanoidFK.solve(poseM.root, poseM.rootRot, poseM.local, solver.prop)
            var farkMax = 0.0
            var farkYer = ""
            // Each pair is (parent joint, child joint); the angle between the two runs' bone
            // directions is compared, and the largest one and its parent joint are kept.
            for ((v, c) in listOf(
                "leftUpperArm" to "leftLowerArm", "leftLowerArm" to "leftHand",
                "rightUpperArm" to "rightLowerArm", "rightLowerArm" to "rightHand",
                "leftUpperLeg" to "leftLowerLeg", "rightUpperLeg" to "rightLowerLeg",
                "hips" to "neck"
            )) {
                // (ebeveyn, çocuk) eklemleri arasındaki kemik doğrultusu.
                val d1 = f1.pos[c]!! - f1.pos[v]!!
                val dM = fM.pos[c]!! - fM.pos[v]!!
                // Because only directions are compared, a different overall position or root
                // height in the mirrored run does not count as a difference.
                val fark = Math.toDegrees(Vec3.angle(d1, dM))
                if (fark > farkMax) {
                    farkMax = fark
                    farkYer = v
                }
            }
            // Any bone direction differing by 20° or more fails the mirror test.
            kotlin.check(farkMax < 20.0) { "aynada $farkYer doğrultusu %.1f° farklı".format(farkMax) }
            // Aynalı modda kalkık kol karakterin SAĞINDA kalmalı.
            val mSagKol = (fM.pos["rightHand"]!! - fM.pos["rightUpperArm"]!!).normalized()
            // Uses the same 0.7 threshold as the single-frame step, now on the mirrored run's
            // right arm.
            kotlin.check(mSagKol.y > 0.7) { "aynada kalkık kol karakterin sağında değil" }
            "aynalı görüntü + ayna kipi aynı pozu veriyor (uzuv doğrultularında en büyük fark %.1f°, %s); kalkık kol yine sağda"
                .format(farkMax, farkYer)
        }

        // ---- sentetik doğruluk ----------------------------------------------------------------
        check("mocap3d: sentetik poz → çözücü (IK ve kök doğruluğu)") { syntheticRoundTrip() }
        // Both synthetic steps build their own solvers and inputs and do not use the loaded model.
        check("mocap3d: ayak kilidi kaymayı önlüyor (gürültülü kök)") { footLockTest() }

        // ---- durumlu izleme ve ROI döngüsü, dizinin tamamı üzerinde ---------------------------
        check("mocap3d: dizi — kaydırma (bölge izleme + kök izleme)") {
            // Frames come sorted by file name, so their order sets the motion direction that the
            // root-x check below relies on.
            val kareler = seq(File(dir, "dizi_kaydirma"))
            // This source uses the solver's default settings, unlike the earlier single-solve
            // steps.
            val kaynak = BlazePoseSource(pose, HumanoidSolver())
            var aramaVar = 0
            var kayip = 0
            val kayipTurler = mutableListOf<Int>()
            val aramaKareleri = mutableListOf<Int>()
            val kokler = mutableListOf<Vec3>()
            for ((i, k) in kareler.withIndex()) {
                // Timestamps step by 33,333,333 ns, i.e. 30 frames per second in nanoseconds.
                val p = kaynak.next(CamFrame(k.w, k.h, k.bgra, i * 33_333_333L))
                // A null last result counts as a lost person; a result with detected set means the
                // person detector ran on that frame instead of tracking the previous region.
                val son = kaynak.lastResult
                if (son == null) {
                    kayip++
                    kayipTurler.add(i)
                } else if (son.detected) {
                    // Frames where the detector ran are counted separately; region tracking must
                    // carry every other frame.
                    aramaVar++
                    aramaKareleri.add(i)
                }
                if (p != null) {
                    kokler.add(p.root)
                    // Every solved pose is also checked for unit rotations, the joint limit and a
                    // finite root.
                    checkRanges(p)
                }
            }
            kotlin.check(kayip == 0) { "$kayip karede kişi kayboldu: $kayipTurler (algılayıcı: $aramaKareleri)" }
            // At most two detector runs are allowed over the whole sequence; more means the region
            // from the previous frame was not followed.
            kotlin.check(aramaVar <= 2) { "bölge izleme tutmadı: $aramaVar karede algılayıcı ($aramaKareleri)" }
            val dx = kokler.last().x - kokler.first().x
            // The root must move more than 0.15 m along x between the first and the last solved
            // pose.
            kotlin.check(dx > 0.15) { "kök x yeterince ilerlemedi: %.2f".format(dx) }
            // Draws the last frame with the source's last landmark result and no solved pose.
            draw(outDir, "mocap3d_seq.png", kareler.last(), kaynak.lastResult, null)
            "%d kare, algılayıcı %d karede, kök Δx=%.2f m Δz=%.2f m".format(kareler.size, aramaVar, dx, kokler.last().z - kokler.first().z)
        }

        // Same loop as the panning sequence, but here it records how far the tracked region
        // rotates.
        check("mocap3d: dizi — yalpalama (döndürülmüş bölge)") {
            val kareler = seq(File(dir, "dizi_yalpalama"))
            val kaynak = BlazePoseSource(pose, HumanoidSolver())
            var kayip = 0
            var enCokROIDon = 0.0
            for ((i, k) in kareler.withIndex()) {
                val p = kaynak.next(CamFrame(k.w, k.h, k.bgra, i * 33_333_333L))
                if (kaynak.lastResult == null) kayip++
                kaynak.lastResult?.let { enCokROIDon = maxOf(enCokROIDon, abs(Math.toDegrees(it.roi.rot))) }
                p?.let { checkRanges(it) }
            }
            kotlin.check(kayip == 0) { "$kayip karede kişi kayboldu" }
            // A largest region rotation of 5° or less means the region never followed the body's
            // tilt.
            kotlin.check(enCokROIDon > 5.0) { "ROI dönmedi: %.1f°".format(enCokROIDon) }
            "%d kare, ROI en çok %.1f° döndü".format(kareler.size, enCokROIDon)
        }

        // The jitter test uses the real photo with synthetic shifts and noise.
        check("mocap3d: One Euro titreşimi düşürüyor (ölçülü)") { jitterTest(pose, resim) }

        // The speed test runs over the whole source pipeline, and each variant gets its own fresh
        // source.
        check("mocap3d: hız — 30 fps hedefi (ms raporu)") {
            val r0 = FrameIO.read(resim) ?: error("görsel yok")
            // 640×480 kareye yerleştir.
            val kare = FrameIO.place(r0, 640, 480, 100, -40)
            val rapor = StringBuilder()
            for (variant in listOf("full", "lite")) {
                pose.switchVariant(variant)
                // autoLite is turned off so the source cannot change the variant being measured.
                val kaynak = BlazePoseSource(pose, HumanoidSolver()).apply { autoLite = false }
                pose.reset()
                // Five warm-up frames use timestamps 0 to 4; the measured frames continue at 5+i,
                // so time keeps increasing.
                repeat(5) { kaynak.next(CamFrame(kare.w, kare.h, kare.bgra, it * 33_333_333L)) } // ısınma
                val n = 40
                var prep = 0.0
                var lm = 0.0
                var solve = 0.0
                val t = System.nanoTime()
                for (i in 0 until n) {
                    val s = System.nanoTime()
                    kaynak.next(CamFrame(kare.w, kare.h, kare.bgra, (5 + i) * 33_333_333L))
                    val result = kaynak.lastResult ?: error("kişi kayboldu")
                    prep += result.prepMs
                    lm += result.lmMs
                    // Solver time is the wall time of the next() call minus the reported sampling
                    // and landmark-model times, so it holds the solver plus any other overhead.
                    solve += (System.nanoTime() - s) / 1e6 - result.prepMs - result.lmMs
                }
                // Average wall time per frame; 120 ms is about 8.3 fps, and the report shows
                // 1000/ms, e.g. 25 ms gives 40 fps.
                val toplamMs = (System.nanoTime() - t) / 1e6 / n
                kotlin.check(toplamMs < 120.0) { "çok yavaş: %.1f ms".format(toplamMs) }
                rapor.append("%s: toplam %.1f ms ≈ %.0f fps (örnekleme %.1f, model %.1f, çözücü %.2f ms); "
                    .format(variant, toplamMs, 1000 / toplamMs, prep / n, lm / n, solve / n))
            }
            // Algılayıcı yalnızca izleme kaybında koşar; ayrıca ölçülür.
            pose.switchVariant("full")
            pose.reset()
            val t0 = System.nanoTime()
            // The detector is timed on its own over five calls and averaged, because tracking
            // skips it in normal frames.
            repeat(5) { pose.detect(kare) }
            rapor.append("algılayıcı (yalnızca izleme kaybında) %.1f ms; ".format((System.nanoTime() - t0) / 1e6 / 5))
            rapor.append("arch=${System.getProperty("os.arch")} ORT=${ortVersion()}")
            rapor.toString()
        }

        // ---- kayıt → anahtar kareler (+ JSON gidiş-dönüşü) ------------------------------------
        check("mocap3d: kayıt → anahtar kareler (+ JSON)") {
            // The sequence is played forward and then reversed; timestamps come from the combined
            // index, so they still increase through the reversed half.
            val kareler = seq(File(dir, "dizi_kaydirma")) + seq(File(dir, "dizi_kaydirma")).reversed() // gidiş-dönüş
            val kaynak = BlazePoseSource(pose, HumanoidSolver())
            val kaydedici = MocapRecorder(30)
            for ((i, k) in kareler.withIndex()) {
                // Frames without a solved pose are skipped, so the recorder only receives poses.
                val p = kaynak.next(CamFrame(k.w, k.h, k.bgra, i * 33_333_333L)) ?: continue
                kaydedici.add(p)
            }
            // finish(false) gives the full clip, and finish() the reduced one whose keyframe count
            // is reported; both come from the same recorder.
            val tam = kaydedici.finish(false) ?: error("kayıt boş")
            val sade = kaydedici.finish() ?: error("kayıt boş")
            // The reduced clip is serialized to a string and parsed back, so the comparison also
            // covers the JSON round trip.
            val geri = HumanoidClip.fromJson(JSONObject(sade.toJson().toString()))
            // Sadeleştirme sapması: tam klip ile JSON'dan geri okunan sade klip 21 noktada karşılaştırılır.
            var enBuyuk = 0.0
            for (m in 0..20) {
                // 21 sample times at duration×m/20, e.g. a 4 s clip is sampled every 0.2 s,
                // including both ends.
                val t = sade.duration * m / 20
                val a = tam.poseAt(t)
                val b = geri.poseAt(t)
                // Every bone of the full pose must be present in the restored pose, or the !!
                // throws.
                for ((bon, q) in a.local) enBuyuk = maxOf(enBuyuk, Math.toDegrees(Quat.angleBetween(q, b.local[bon]!!)))
                enBuyuk = maxOf(enBuyuk, Math.toDegrees(Quat.angleBetween(a.rootRot, b.rootRot)))
            }
            // Key reduction plus JSON may shift no bone or root rotation by 2° or more at any
            // sample.
            kotlin.check(enBuyuk < 2.0) { "anahtar azaltma sapması %.2f°".format(enBuyuk) }
            // toString(1) indents the saved JSON by one space per level.
            File(outDir, "mocap3d_kayit.json").writeText(sade.toJson().toString(1))
            "%.2f sn, %d → %d anahtar (%%%.0f), en büyük sapma %.2f°, JSON gidiş-dönüş tamam"
                .format(sade.duration, tam.keyCount, sade.keyCount, 100.0 * sade.keyCount / tam.keyCount, enBuyuk)
        }

        pose.close()
    }

    /**
     * A missing bone gives NaN instead of throwing, so the report still formats.
     */
    private fun deg(p: HumanoidPose, b: String): Double = Math.toDegrees(p.local[b]?.angle() ?: Double.NaN)

    /** Çözülmüş pozda birim dönüşleri, dirsek/diz açı sınırını ve kökün sonluluğunu denetler. */
    private fun checkRanges(p: HumanoidPose) {
        for ((b, q) in p.local) {
            // A rotation counts as unit when its norm is within 1e-6 of 1.
            check(q.isFinite && abs(q.norm() - 1.0) < 1e-6) { "$b birim değil" }
            if (b.endsWith("LowerArm") || b.endsWith("LowerLeg"))
                // Only bones whose names end in LowerArm or LowerLeg get the 160.5° limit.
                check(Math.toDegrees(q.angle()) <= 160.5) { "$b ${Math.toDegrees(q.angle())}°" }
        }
        check(p.root.isFinite()) { "kök sonlu değil" }
    }

    /** Dizi klasöründeki jpg/png kareleri ada göre sıralı okur; en az sekiz kare bekler. */
    private fun seq(d: File): List<CamFrame> {
        // listFiles returns null for a missing directory, which becomes an empty list and fails
        // the size check. Sorting is by plain string, so "10.png" comes before "2.png" unless
        // names are zero-padded.
        val img = d.listFiles { f -> f.extension.lowercase() in setOf("jpg", "png") }?.sortedBy { it.name } ?: emptyList()
        // Fewer than eight images fails the step before any frame is read.
        check(img.size >= 8) { "dizi eksik: $d" }
        // Any frame that cannot be read aborts the whole sequence with its path.
        return img.map { FrameIO.read(it) ?: error("okunamadı: $it") }
    }

    /** ORT sürümü; okunamazsa "?". Yalnız raporlamak için. */
    private fun ortVersion(): String = runCatching {
        // Any exception while getting the runtime version becomes "?", so the report never fails
        // on it.
        OrtEnvironment.getEnvironment().version
    }.getOrDefault("?")

    /** Bir classpath kaynağını bayt olarak okur; yoksa null döner. */
    private fun readResource(p: String): ByteArray? {
        // Looked up relative to this class, so the leading slash makes the path absolute in the
        // classpath.
        val kaynak = Mocap3DSelfTest::class.java.getResourceAsStream(p) ?: return null
        // use closes the stream after reading.
        return kaynak.use { it.readBytes() }
    }

    /**
     * Checks that LICENSE names Apache License Version 2.0 and that NOTICE names BlazePose and
     * Apache. Then, for each model in SOURCES.json taken in sorted order, it hashes the bundled
     * ONNX file with SHA-256 and compares the result to the recorded onnxSha256. It also requires
     * a 64-character source hash and a URL with the expected prefix.
     */
    private fun licenses(): String {
        // LICENSE, NOTICE ve SOURCES.json zorunludur; biri yoksa test düşer.
        val kaynak = readResource("/mocap3d/LICENSE")
            ?: error("mocap3d/LICENSE yok")
        val lisans = kaynak.decodeToString()
        check(lisans.contains("Apache License") && lisans.contains("Version 2.0")) { "LICENSE Apache-2.0 değil" }
        val noticeKaynak = readResource("/mocap3d/NOTICE")
            ?: error("mocap3d/NOTICE yok")
        val notice = noticeKaynak.decodeToString()
        check(notice.contains("BlazePose") && notice.contains("Apache")) { "NOTICE eksik" }
        val srcKaynak = readResource("/mocap3d/SOURCES.json")
            ?: error("SOURCES.json yok")
        val src = JSONObject(srcKaynak.decodeToString())
        val models = src.getJSONObject("models")
        val s = StringBuilder()
        for (ad in models.keySet().sorted()) {
            val m = models.getJSONObject(ad)
            val bytes = readResource("/mocap3d/$ad.onnx") ?: error("$ad.onnx yok")
            // Each byte is formatted as two lowercase hex digits, so a SHA-256 digest becomes 64
            // characters, matching the stored form.
            val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            check(sha == m.getString("onnxSha256")) { "$ad SHA-256 uyuşmuyor" }
            check(m.getString("sourceSha256").length == 64 && m.getString("url").startsWith("https://storage.googleapis.com/mediapipe-assets/")) {
                "$ad kaynak bilgisi eksik"
            }
            // The size is reported in decimal megabytes (bytes / 1e6).
            s.append("%s %.1f MB; ".format(ad, bytes.size / 1e6))
        }
        s.append("LICENSE (Apache-2.0) + NOTICE + SOURCES.json tamam")
        return s.toString()
    }

    /**
     * Returns the reference joint with the largest image-space distance, as a fraction of image
     * height. If two joints tie, the first in map order is kept.
     */
    private fun compareVision(r: BlazePoseResult, f: File): Pair<String, Double> {
        val j = JSONObject(f.readText())
        // Maps reference joint names to BlazePose indices: shoulders 11/12, elbows 13/14, wrists
        // 15/16, hips 23/24, knees 25/26, ankles 27/28.
        val map = mapOf(
            "left_shoulder_1_joint" to 11, "right_shoulder_1_joint" to 12, "left_forearm_joint" to 13,
            "right_forearm_joint" to 14, "left_hand_joint" to 15, "right_hand_joint" to 16,
            "left_upLeg_joint" to 23, "right_upLeg_joint" to 24, "left_leg_joint" to 25,
            "right_leg_joint" to 26, "left_foot_joint" to 27, "right_foot_joint" to 28,
        )
        var ks = ""
        var eb = 0.0
        for ((k, i) in map) {
            val a = j.getJSONArray(k)
            // JSON kökeni sol alt ve normalize; piksel kökeni sol üst. Sapma yüksekliğe oranlanır.
            val vx = a.getDouble(0) * r.w
            // Flipping y converts from bottom-left origin to top-left, e.g. 0.25 on a 480 px image
            // gives 360 px from the top.
            val vy = (1 - a.getDouble(1)) * r.h
            val h = Math.hypot(vx - r.imgX(i), vy - r.imgY(i)) / r.h
            if (h > eb) { eb = h; ks = k }
        }
        return ks to eb
    }

    /**
     * Sentetik gözlem üretir: verilen pozun FK noktalarından 33 BlazePose noktası kurulur, kalça ortasına
     * göre dünya noktaları ve [cam] ötelemeli iğne deliği kamerasıyla görüntü noktaları hesaplanır.
     */
    internal fun synth(
        root: Vec3, rootRot: Quat, local: Map<String, Quat>, cam: Vec3,
        w: Int = 640, h: Int = 480, hfov: Double = 60.0,
    ): BlazePoseResult {
        // Uses the default proportions both for the FK here and for the world scale of the
        // synthetic points.
        val prop = HumanoidProportions.DEFAULT
        val fk = HumanoidFK.solve(root, rootRot, local, prop)
        // All 33 slots must be filled below, or the projection loop throws on p[i]!!.
        val p = arrayOfNulls<Vec3>(33)
        // Yüz noktaları: baş eklemine göre baş dönüşüyle yerleştirilir.
        val kafa = fk.pos["head"]!!
        val rk = fk.rot["head"]!!
        // Face points are fixed offsets in the head's rotated frame, so they follow head rotation.
        p[0] = kafa + rk * Vec3(0.0, 0.03, 0.10)
        p[1] = kafa + rk * Vec3(0.02, 0.06, 0.08)
        p[2] = kafa + rk * Vec3(0.03, 0.06, 0.08)
        p[3] = kafa + rk * Vec3(0.045, 0.06, 0.075)
        p[4] = kafa + rk * Vec3(-0.02, 0.06, 0.08)
        p[5] = kafa + rk * Vec3(-0.03, 0.06, 0.08)
        p[6] = kafa + rk * Vec3(-0.045, 0.06, 0.075)
        p[7] = kafa + rk * Vec3(0.075, 0.06, 0.0)
        p[8] = kafa + rk * Vec3(-0.075, 0.06, 0.0)
        p[9] = kafa + rk * Vec3(0.025, 0.0, 0.09)
        p[10] = kafa + rk * Vec3(-0.025, 0.0, 0.09)
        // One pass per side; ix gives the left index as written and the right one as the next
        // index. det flips the x offsets of the hand points for the right side.
        for (l in listOf(true, false)) {
            val det = if (l) 1.0 else -1.0
            val side = "left".takeIf { l } ?: "right"
            p[l.ix(11)] = fk.pos["${side}UpperArm"]!!
            p[l.ix(13)] = fk.pos["${side}LowerArm"]!!
            p[l.ix(15)] = fk.pos["${side}Hand"]!!
            val rh = fk.rot["${side}Hand"]!!
            p[l.ix(19)] = fk.pos["${side}Hand"]!! + rh * Vec3(0.085 * det, 0.0, 0.030) // işaret
            p[l.ix(17)] = fk.pos["${side}Hand"]!! + rh * Vec3(0.085 * det, 0.0, -0.030) // serçe
            p[l.ix(21)] = fk.pos["${side}Hand"]!! + rh * Vec3(0.040 * det, 0.0, 0.050) // baş parmak
            p[l.ix(23)] = fk.pos["${side}UpperLeg"]!!
            p[l.ix(25)] = fk.pos["${side}LowerLeg"]!!
            p[l.ix(27)] = fk.pos["${side}Foot"]!!
            val rf = fk.rot["${side}Foot"]!!
            // Heel and toe points are offset 0.05 m below the ankle, behind and ahead of it along
            // the foot's rotated frame.
            p[l.ix(29)] = fk.pos["${side}Foot"]!! + rf * Vec3(0.0, -0.05, -0.05)
            p[l.ix(31)] = fk.pos["${side}Foot"]!! + rf * Vec3(0.0, -0.05, 0.15)
        }
        // Dünya noktalarının kökeni kalça orta noktasıdır.
        val hip = fk.pos["leftUpperLeg"]!!.plus(fk.pos["rightUpperLeg"]!!).times(0.5)

        val world = FloatArray(99)
        val img = FloatArray(99)
        // Focal length in pixels from the horizontal field of view; hfov·π/360 is half the angle
        // in radians. For 640 px and 60°, 320/tan 30° ≈ 554.3 px.
        val f = w / 2.0 / tan(hfov * PI / 360)
        for (i in 0 until 33) {
            val q = p[i]!! - hip
            // Dünya: y ve z eksenleri ters çevrilir (y aşağı).
            val wx = q.x
            val wy = -q.y
            // Negating y and z turns the FK's y-up frame into the landmark world frame, where y
            // points down.
            val wz = -q.z
            world[i * 3] = wx.toFloat()
            world[i * 3 + 1] = wy.toFloat()
            world[i * 3 + 2] = wz.toFloat()
            // Kamera uzayı: dünya noktası + kamera ötelemesi.
            val cx = wx + cam.x
            val cy = wy + cam.y
            // Camera space is the world point plus the camera translation, with no rotation.
            val cz = wz + cam.z
            // Pinhole projection, e.g. cx = 0.3, cz = 3.2, f ≈ 554.3 gives 320 + 52.0 ≈ 372.0 px.
            img[i * 3] = (w / 2.0 + f * cx / cz).toFloat()
            // No y flip is needed here because world y already points down, like image rows.
            img[i * 3 + 1] = (h / 2.0 + f * cy / cz).toFloat()
        }
        // All 33 confidences are 0.99. The same values fill a second array as a separate copy, so
        // changes to one do not reach the other.
        val guven = FloatArray(33) { 0.99f }
        // Built with score 1, a centered 300 px region with no rotation, and detected false.
        return BlazePoseResult(w, h, img, world, guven, guven.copyOf(), 1f,
            PoseRoi(w / 2.0, h / 2.0, 300.0, 0.0), false, 0f, 0f, 0f)
    }

    /**
     * Builds a known pose and projects it with synth. One unfiltered solve must then recover each
     * bone rotation, the root rotation and the camera translation.
     */
    private fun syntheticRoundTrip(): String {
        // Helper that takes an axis and degrees; q(Vec3.Y, 8.0) is an 8° turn about Y.
        val q = { axis: Vec3, deg: Double -> Quat.axisAngle(axis, Math.toRadians(deg)) }
        // Ground truth for 17 bones; the report's bone count comes from this map.
        val gercek = mapOf(
            "spine" to q(Vec3.Y, 8.0), "chest" to q(Vec3.Y, 8.0), "upperChest" to q(Vec3.Y, 8.0),
            "neck" to q(Vec3(1.0, 0.4, 0.0), 9.0), "head" to q(Vec3(1.0, 0.4, 0.0), 9.0),
            "leftUpperArm" to q(Vec3.Z, -50.0) * q(Vec3.X, 20.0),
            "leftLowerArm" to q(-Vec3.Y, 70.0), "leftHand" to q(Vec3.Z, 15.0),
            "rightUpperArm" to q(Vec3.Z, -60.0) * q(Vec3.Y, -25.0),
            "rightLowerArm" to q(Vec3.Y, 115.0), "rightHand" to q(Vec3.X, -20.0),
            "leftUpperLeg" to q(Vec3(1.0, 0.0, 0.2), -35.0), "leftLowerLeg" to q(Vec3.X, 50.0),
            "leftFoot" to q(Vec3.X, -15.0),
            "rightUpperLeg" to q(Vec3(0.2, 1.0, 0.0), 10.0), "rightLowerLeg" to q(Vec3.X, 5.0),
            "rightFoot" to q(Vec3.X, 10.0),
        )
        // The root is turned 25° about Y and then 5° about Z, so the solver must recover both yaw
        // and roll.
        val rootRot = q(Vec3.Y, 25.0) * q(Vec3.Z, 5.0)
        val cam = Vec3(0.3, -0.1, 3.2)
        // Root height 0.95 m, with the camera offset 3.2 m in depth.
        val r = synth(Vec3(0.0, 0.95, 0.0), rootRot, gercek, cam)
        // Foot lock and smoothing are off, so the single solve is the raw fit to the synthetic
        // points.
        val solver = HumanoidSolver(smoothing = false, footLock = false)
        val pose1 = solver.solve(r, 0.0)

        var enBuyuk = 0.0
        var enKotu = ""
        for ((b, tq) in gercek) {
            val bulunan = pose1.local[b] ?: error("$b çözülmedi")
            val aci = Math.toDegrees(Quat.angleBetween(tq, bulunan))
            // Keeps the largest per-bone angular error and the bone that has it.
            if (aci > enBuyuk) { enBuyuk = aci; enKotu = b }
        }
        val kokSapma = Math.toDegrees(Quat.angleBetween(rootRot, pose1.rootRot))
        // Limits are under 1.5° for any bone and under 1° for the root rotation.
        check(enBuyuk < 1.5 && kokSapma < 1.0) {
            "en büyük hata %.2f° (%s), kök %.2f°".format(enBuyuk, enKotu, kokSapma)
        }

        // Çözücünün bulduğu kamera ötelemesi sentetik kameraya eşit olmalı.
        val konum = solver.cameraTranslation(r) ?: error("kamera çevirisi yok")
        // The recovered translation must be within 10 mm of the camera offset passed to synth.
        val hata = (konum - cam).length()
        check(hata < 0.010) { "kamera çevirisi hatası %.3f m (%s)".format(hata, konum) }
        return "17 kemik en büyük hata %.2f° (%s), kalça %.2f°, kamera çevirisi hatası %.1f mm"
            .format(enBuyuk, enKotu, kokSapma, hata * 1000)
    }

    /** Gürültülü kamera ötelemesiyle sabit pozda sol ayağın yatay kayması, kilitli ve kilitsiz karşılaştırılır. */
    private fun footLockTest(): String {
        // Each run seeds its own Random(3), so the locked and unlocked runs see the same camera
        // noise.
        val kapali = footLockRun(kilit = false)
        val acik = footLockRun(kilit = true)
        // Locked drift must be under 5 mm and under a fifth of unlocked drift, e.g. 12 mm unlocked
        // allows at most 2.4 mm.
        check(acik < 0.005 && acik < kapali * 0.2) {
            "kilitli %.1f mm, kilitsiz %.1f mm".format(acik * 1000, kapali * 1000)
        }
        return "ayak kayması kilitsiz %.1f mm → kilitli %.2f mm".format(kapali * 1000, acik * 1000)
    }

    private fun footLockRun(kilit: Boolean): Double {
        val s = HumanoidSolver(smoothing = false, footLock = kilit)
        // The fixed seed makes the per-frame camera noise repeatable.
        val rnd = Random(3)
        var kayma = 0.0
        var ilk: Vec3? = null
        var temasli = 0
        for (i in 0 until 60) {
            // Küçük rastgele kök salınımı.
            val cam = Vec3(rnd.nextGaussian() * 0.03, 0.0, 3.0 + rnd.nextGaussian() * 0.03)
            // No local rotations are passed, so every frame shows the same body pose and any foot
            // motion comes from the noise.
            val r = synth(Vec3(0.0, 0.95, 0.0), Quat.IDENTITY, emptyMap(), cam)
            // Time advances 1/30 s per frame.
            val p = s.solve(r, i / 30.0)
            val fk = HumanoidFK.solve(p.root, p.rootRot, p.local, s.prop)
            val yer = fk.pos["leftFoot"]!!
            // The first five frames are skipped. The foot position at frame 5 is the reference,
            // and drift is measured only in x and z.
            if (i >= 5) {
                val ilkNokta = ilk ?: yer.also { ilk = it }
                kayma = maxOf(kayma, Vec3(yer.x - ilkNokta.x, 0.0, yer.z - ilkNokta.z).length())
                // Counts frames where both contact flags are set, out of the 55 measured frames.
                if (p.contacts.first && p.contacts.second) temasli++
            }
        }
        // Ayakta duran kişide iki ayak da temaslı sayılmalı.
        check(temasli >= 50) { "ayakta temas yalnızca $temasli/55 karede algılandı" }
        // Returns the largest horizontal drift in meters.
        return kayma
    }

    /**
     * Sabit poz, ±1 px rastgele kaydırma ve piksel gürültüsüyle 60 kare: süzgeçli çözücü ile ham çözücünün
     * kareler arası kemik açısı ve kök değişimi karşılaştırılır; en az %50 düşüş beklenir.
     */
    private fun jitterTest(pose: BlazePose, resim: File): String {
        val temel = FrameIO.read(resim) ?: error("görsel yok")
        val taban = FrameIO.place(temel, 640, 480, 100, -40)
        val rnd = Random(11)
        // The 60 noisy frames are built once, so the raw and filtered measurements run on
        // identical input.
        val ozgun = List(60) { i ->
            val dx = rnd.nextInt(3) - 1
            val dy = rnd.nextInt(3) - 1
            val kk = FrameIO.place(taban, 640, 480, dx, dy)
            // Steps over BGRA pixels and adds Gaussian noise with σ = 6 to the three color bytes,
            // clamped to 0..255; the alpha byte is left unchanged.
            for (ix in 0 until kk.bgra.size step 4)
                // Masking with 0xff reads the signed byte as 0..255 before the noise is added.
                for (c in 0..2) kk.bgra[ix + c] = ((kk.bgra[ix + c].toInt() and 0xff) +
                    (rnd.nextGaussian() * 6).toInt()).coerceIn(0, 255).toByte()
            kk
        }
        val ham = jitterMeasure(pose, ozgun, smooth = false)
        val sade = jitterMeasure(pose, ozgun, smooth = true)
        // Filtering must at least halve both the per-frame bone-angle change and the root change.
        check(sade.first < ham.first * 0.5) { "süzgeç açısal titreşimi yeterince düşürmedi: %.2f° → %.2f°".format(ham.first, sade.first) }
        check(sade.second < ham.second * 0.5) { "süzgeç kök titreşimini düşürmedi: %.1f → %.1f mm".format(ham.second, sade.second) }
        return "kare başına kemik açısı değişimi %.2f° → %.2f° (%%%.0f), kök %.1f → %.1f mm (%%%.0f)"
            .format(ham.first, sade.first, 100 * sade.first / ham.first, ham.second, sade.second, 100 * sade.second / ham.second)
    }

    /** 10. kareden sonra ortalama kare başı kemik açısı değişimi (°) ve kök kayması (mm). */
    private fun jitterMeasure(pose: BlazePose, frames: List<CamFrame>, smooth: Boolean): Pair<Double, Double> {
        // Reset so that the second measurement does not start from the first one's tracking state.
        pose.reset()
        // Foot lock is off so that only the filter changes between the two runs; autoLite is off
        // to keep the variant fixed.
        val kaynak = BlazePoseSource(pose, HumanoidSolver(smoothing = smooth, footLock = false)).apply { autoLite = false }
        var onceki: HumanoidPose? = null
        var aci = 0.0
        var n = 0
        var kok = 0.0
        for ((i, k) in frames.withIndex()) {
            // Frames without a pose are skipped and do not replace the previous pose.
            val p = kaynak.next(CamFrame(k.w, k.h, k.bgra, i * 33_333_333L)) ?: continue
            val q = onceki
            // Only frames from index 10 on are counted, giving the filter and the tracking time to
            // settle.
            if (q != null && i >= 10) {
                for (b in listOf("leftUpperArm", "leftLowerArm", "rightUpperArm", "rightLowerArm",
                    "leftUpperLeg", "rightUpperLeg", "spine", "head")) {
                    // Sums angle changes over eight bones; n counts every bone sample, so the
                    // first value is a per-bone average.
                    aci += Math.toDegrees(Quat.angleBetween(p.local[b]!!, q.local[b]!!))
                    n++
                }
                kok += (p.root - q.root).length() * 1000
            }
            onceki = p
        }
        // The root total is divided by frames.size - 10, e.g. 60 frames gives 50, even if some
        // frames gave no pose.
        return aci / n to kok / (frames.size - 10)
    }

    /**
     * Wraps the frame's BGRA bytes as an opaque image with a row stride of w×4, draws it with the
     * landmarks through Mocap3DDraw.camera, and writes the encoded snapshot. Errors are printed
     * and returned in the Result, never thrown.
     */
    private fun draw(outDir: File, name: String, f: CamFrame, r: BlazePoseResult?, pose: HumanoidPose?): Result<Unit?> =
        runCatching {
            val surface = Surface.makeRasterN32Premul(f.w, f.h)
            val img = Image.makeRaster(ImageInfo(f.w, f.h, ColorType.BGRA_8888, ColorAlphaType.OPAQUE), f.bgra, f.w * 4)
            Mocap3DDraw.camera(surface.canvas, Rect.makeWH(f.w.toFloat(), f.h.toFloat()), img, r)
            surface.makeImageSnapshot().encodeToData()?.bytes?.let { File(outDir, name).writeBytes(it) }
        }.onFailure { System.err.println("mocap3d çizim: $it") }

    /**
     * Same write path as draw, but onto a fixed 640×640 surface with the stick figure only.
     */
    private fun drawStick(outDir: File, name: String, p: HumanoidPose, prop: HumanoidProportions, yaw: Double): Result<Unit?> =
        runCatching {
            val surface = Surface.makeRasterN32Premul(640, 640)
            Mocap3DDraw.stick(surface.canvas, Rect.makeWH(640f, 640f), p, prop, yaw)
            surface.makeImageSnapshot().encodeToData()?.bytes?.let { File(outDir, name).writeBytes(it) }
        }.onFailure { System.err.println("mocap3d çizim: $it") }
}

/** BlazePose nokta dizini: sol taraf için verilen dizin, sağ taraf için bir sonraki. */
private fun Boolean.ix(l: Int) = if (this) l else l + 1
