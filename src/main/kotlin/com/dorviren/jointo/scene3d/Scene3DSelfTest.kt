/*
 * Development-time checks and diagnostic dumps for the 3D scene code. run feeds every check from
 * Scene3DChecks.all, plus the 48-frame export, through runCheck, which shares a single mutable
 * success flag. The other public functions are manual probes. They import or look up assets,
 * render them and write PNG sheets under the given directory, printing timings and measurements to
 * stdout. Rendering calls are wrapped in Gl3D.call. exportFrames instead runs its whole frame loop
 * on one dedicated executor thread.
 */
package com.dorviren.jointo.scene3d

import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import kotlin.math.acos
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Font
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontStyle
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Surface

/**
 * 3B sahne denetimleri ve geliştirme araçları (PNG dökümleri, ölçümler).
 */
object Scene3DSelfTest {
    /**
     * Frame count of the export; at FPS = 24 the 48 frames span exactly two seconds of scene time.
     */
    const val FRAMES = 48
    const val FPS = 24

    /**
     * Gerçek-GPU self-test: `Scene3DChecks.all` denetimleri + 48 karelik UI dışı
     * 3B dışa döküm. Hepsi geçerse true döner.
     */
    fun run(outDir: File, w: Int = 1280, h: Int = 720): Boolean {
        // A one-element array so runCheck, called from lambdas, can clear the shared success flag;
        // any FAIL leaves ok[0] false for the final result.
        val ok = booleanArrayOf(true)
        Scene3DChecks.all(outDir) { name, gpu, block ->
            runCheck(ok, name, gpu, block)
        }
        runCheck(ok, "3B sahne: 48 kare UI dışı PNG (glTF + deri + toon + kontur)", gpu = true) {
            exportFrames(File(outDir, "scene3d"), w, h)
        }
        return ok[0]
    }

    /**
     * Geliştirme aracı: tek dosyayı içe aktarır; süreyi, özeti, derili ağları ve
     * ilk klipleri yazdırır, ilk hareket dışı öğenin küçük resmini dizine yazar.
     */
    fun importProbe(dir: File, f: File): String {
        // The timing below covers only Import3D.inspect, not the thumbnail rendering that follows.
        dir.mkdirs()
        val t0 = System.nanoTime()
        val r = Import3D.inspect(f)
        val ms = (System.nanoTime() - t0) / 1e6
        val line = "${f.name}: ${"%.0f".format(ms)} ms — ${r.summary()}"
        println(line)
        r.asset?.let { a ->
            // Ağırlıklı köşeler: 4 ağırlığın toplamı 0.5'ten büyük olanlar sayılır.
            a.nodes.forEachIndexed { ni, nd ->
                if (nd.mesh < 0) return@forEachIndexed
                // Nodes without a mesh (mesh < 0) are skipped; every primitive of a meshed node is
                // reported, but only primitives that carry weights.
                a.meshes[nd.mesh].prims.forEach { p ->
                    val w = p.weights ?: return@forEach
                    var weighted = 0
                    for (v in 0 until p.vertexCount)
                        // Weights are stored four per vertex, so vertex v reads w[4v..4v+3]; e.g.
                        // weights 0.3, 0.1, 0, 0 sum to 0.4 and are not counted.
                        if (w[v * 4] + w[v * 4 + 1] + w[v * 4 + 2] + w[v * 4 + 3] > 0.5f) weighted++
                    println("  ağ düğüm $ni '${nd.name}' deri=${nd.skin}: ${p.vertexCount} köşe, ağırlıklı $weighted")
                }
            }
        }
        r.asset?.let { a ->
            a.animations?.take(3)?.forEach { an ->
                val n = an.channels.size
                val dur = "%.2f".format(an.duration)
                val name = an.name
                // Only channels whose target node name contains "UpLeg" or "thigh" are shown, each
                // with its first and last four values.
                val sample = an.channels.filter { ch -> a.nodes[ch.node].name.contains("UpLeg") || a.nodes[ch.node].name.contains("thigh") }.joinToString { ch ->
                    "${a.nodes[ch.node].name}/${ch.path}×${ch.times.size} " +
                                    "v0=${ch.values.take(4).joinToString(",") { "%.2f".format(it) }} " +
                                    "vN=${ch.values.takeLast(4).joinToString(",") { "%.2f".format(it) }}"
                }
                println("  klip $name: $n kanal, ${dur} sn; ilk kanallar: $sample")
            }
        }
        // The first non-motion item gets the thumbnail; if every item is a motion, no image is
        // written.
        r.items.firstOrNull { it.kind != "motion" }?.let { item ->
            val img = Thumbs3D.render(item, 320, 320)
            File(dir, f.nameWithoutExtension + ".png").writeBytes(
                img.encodeToData(EncodedImageFormat.PNG)!!.bytes
            )
            img.close()
            // Only characters get the extra rest-pose render and the retarget and skinning
            // diagnostics; these use `!!`, so a character without a rig or without the "stand"
            // motion throws here.
            if (item.kind == "char") {
                // Aynı GLB "prop" olarak: dinlenme pozunda küçük resim.
                val rest = Thumbs3D.render(
                    Catalog3D.Item(item.id + ".dinlenme", "prop", item.src, item.names, user = true), 320, 320,
                )
                File(dir, f.nameWithoutExtension + "_dinlenme.png").writeBytes(
                    rest.encodeToData(EncodedImageFormat.PNG)!!.bytes
                )
                rest.close()
                // Retarget + skinning ayrıntıları.
                val a = Assets3D.get(item.src)!!
                val rig = HumanRig.of(a)!!
                val hp = HumanPose()
                Motions.procedural("stand")!!.sample(0.5f, hp)
                val pose = Pose(a)
                rig.apply(hp, pose)
                // Any node whose rotation x/w or translation x came out NaN after retargeting is
                // listed by name.
                val bad = pose.r.indices.filter { i ->
                    pose.r[i].x.isNaN() || pose.r[i].w.isNaN() || pose.t[i].x.isNaN()
                }
                println("  NaN düğümler: ${bad.map { a.nodes[it].name }}  " +
                    "kalça t=${pose.t[rig.map[HumanBone.HIPS]]} dinlenme=${a.nodes[rig.map[HumanBone.HIPS]].t}")
                // Kamera ve skinning matematiğinin ayrıntıları.
                val fr = Scene3DEval.evaluate(Thumbs3D.sceneFor(item).first, 0f)
                println("  örnekler=${fr.items.size} kamera=${fr.cam.target} uzak=${fr.cam.distance} " +
                    "kalça dünya=${fr.actors.values.first().center}")
                // The manual skinning check below uses the first draw instance of the evaluated
                // frame.
                val inst = fr.items[0]
                a.nodes.forEachIndexed { ni, nd ->
                    if (nd.mesh < 0) return@forEachIndexed
                    val sk = a.skins.getOrNull(nd.skin) ?: return@forEachIndexed
                    val p = a.meshes[nd.mesh].prims[0]
                    // Samples two vertices per skinned mesh: vertex 0 and the middle one.
                    for (v in listOf(0, p.vertexCount / 2)) {
                        var acc = Vec3()
                        var ws = 0f
                        for (k in 0..3) {
                            val wk = p.weights!![v * 4 + k]
                            if (wk <= 0f) continue
                            // Each influence maps through the skin's joint list to a node, and
                            // that node's global matrix times the joint's inverse bind matrix
                            // moves the bind-space position into the pose. The weighted sum of
                            // these positions is the skinned vertex.
                            val m = inst.globals[sk.joints[p.joints!![v * 4 + k].toInt()]]
                                .times(sk.ibm[p.joints!![v * 4 + k].toInt()])
                            acc = acc.plus(m.transformPoint(Vec3(p.pos[v * 3], p.pos[v * 3 + 1], p.pos[v * 3 + 2])).times(wk))
                            ws += wk
                        }
                        println("  düğüm $ni köşe $v → $acc (ağırlık $ws)")
                    }
                }
                // Kapsama: pozlu örnekler ile aynı kökte dinlenme pozu karşılaştırılır.
                val st = fr.actors.values.first()
                // Coverage of the posed instances is compared with a rest pose placed at the same
                // root, to show whether the pose shrinks or moves the silhouette.
                println("  kapsama: pozlu=${cover(fr, fr.items)} dinlenme(kök aynı)=${
                    cover(fr, listOf(DrawInstance(a, Pose(a).globals(st.root), root = st.root)))
                }")
                val again = Thumbs3D.render(item, 200, 200)
                val px = Bitmap.makeFromImage(again).use { it.readPixels()!! }; again.close()
                var cc = 0
                // Alpha is every fourth byte starting at index 3; nonzero alpha counts as covered.
                for (i in 3 until px.size step 4) if (px[i] != 0.toByte()) cc++
                println("  küçük resim yeniden: kapsama=$cc")
                println("  basis=${rig.basis.x},${rig.basis.y},${rig.basis.z},${rig.basis.w} " +
                    "kalça=${rig.hipHeight} norm=${a.norm.m.joinToString(",") { "%.3f".format(it) }}")
            }
        }
        return line
    }

    /**
     * Looks up the motion and characters by catalog id; unknown character ids are silently
     * dropped, while an unknown motion aborts with an error.
     */
    fun motionStrip(dir: File, chars: List<String>, motion: String, cols: Int = 8, cell: Int = 220) {
        val mv = Catalog3D.byId(motion) ?: error("hareket yok: $motion")
        motionStripItems(dir, chars.mapNotNull { Catalog3D.byId(it) }, mv, "hareket_$motion.png", cols, cell)
    }

    /** Aynı şerit hattı, dosya yolundan kurulan öğelerle. */
    fun motionStripFiles(dir: File, chars: List<File>, motionFile: File, anim: String) {
        // Builds ad-hoc user catalog items from file paths so that files outside the catalog go
        // through the same strip pipeline.
        val mv = Catalog3D.Item("deneme.hareket", "motion", motionFile.absolutePath, mapOf("tr" to anim),
            anim = anim, user = true)
        val ch = chars.map {
            Catalog3D.Item("deneme." + it.name, "char", it.absolutePath, mapOf("tr" to it.name), user = true)
        }
        motionStripItems(dir, ch, mv, "hareket_dosya.png")
    }

    fun motionStripItems(dir: File, chars: List<Catalog3D.Item>, mv: Catalog3D.Item,
        file: String, cols: Int = 8, cell: Int = 220) {
        dir.mkdirs()
        // One row per character and one column per sampled time, each cell being cell × cell
        // pixels.
        val sheet = Surface.makeRasterN32Premul(cell * cols, cell * chars.size)
        sheet.canvas.clear(0xFFF4EDE0.toInt())
        chars.forEachIndexed { row, ch ->
            val m = SceneModel()
            m.place.ground = GroundModel("none")
            m.look = Look3D(outline = 2f, shadows = false)
            val a = Scene3DProject.addActor(m, ch, Vec3(), 35f)
            // The motion clip starts at time 0 on the actor, so column k shows time
            // duration·k/cols.
            val c = Scene3DProject.assignClip(a, mv, 0f)
            // Kamera karakterin boyuna göre kurulur.
            val h = Assets3D.get(ch.src)!!.let { val (lo, hi) = Assets3D.normBounds(it); hi.y - lo.y }
            // JOINTO_STRIP_YAW: kamera yaw açısı (varsayılan 0).
            val yaw = (System.getenv("JOINTO_STRIP_YAW") ?: "0").toFloat()
            // The arguments h·2.6 and the target at half height scale the framing with the
            // measured character height h.
            m.camera = CameraModel("orbit", "", yaw, 8f, h * 2.6f, 32f,
                Vec3(0f, h * 0.5f, 0f))
            (0 until cols).forEach { k ->
                val t = c.duration * k / cols
                val img = Scene3DRuntime.renderSync(m, t, cell, cell)
                sheet.canvas.drawImage(img, k.toFloat() * cell, row.toFloat() * cell)
                img.close()
            }
        }
        File(dir, file).writeBytes(sheet.makeImageSnapshot().encodeToData(EncodedImageFormat.PNG)!!.bytes)
    }

    /**
     * Kataloğun her öğesi için küçük resim → tek PNG; öğe başına süre, ölçü,
     * iskelet şeması ve üçgen sayısı yazdırılır.
     */
    fun catalogSheet(dir: File, kinds: Set<String>? = null, cell: Int = 200) {
        dir.mkdirs()
        val items = Catalog3D.all().filter { kinds == null || it.kind in kinds }
        val cols = 8
        val rows = (items.size + cols - 1) / cols
        // Each row is 18 px taller than a cell to hold the id label. rows is a ceiling division,
        // e.g. 17 items / 8 columns → 3 rows.
        val sheet = Surface.makeRasterN32Premul(cell * cols, (cell + 18) * rows)
        sheet.canvas.clear(0xFFF4EDE0.toInt())
        val font = Font(FontMgr.default.matchFamilyStyle("Helvetica", FontStyle.NORMAL), 12f)
        val ink = Paint().apply { color = 0xFF2A1F1A.toInt() }
        items.forEachIndexed { i, item ->
            val x = (i % cols) * cell.toFloat()
            val y = (i / cols) * (cell + 18f)
            val t0 = System.nanoTime()
            // A failing render is printed and skipped, leaving the cell as background; the label
            // and the stats line are still written.
            val img = runCatching { Thumbs3D.render(item, cell, cell) }
            img.exceptionOrNull()?.let { e -> System.out.println("HATA ${item.id}: $e") }
            val got = img.getOrNull()
            if (got != null) {
                sheet.canvas.drawImage(got, x, y); got.close()
            }
            sheet.canvas.drawString(item.id, x + 4, y + cell + 13, font, ink)
            // Empty sources and "proc:" sources load no asset, so size, skeleton and triangle
            // columns print "-".
            val a = if (item.src.isNotEmpty() && !item.src.startsWith("proc:")) Assets3D.get(item.src) else null
            val norm = a?.let {
                Assets3D.normBounds(it)?.let { b ->
                    "%.2f×%.2f×%.2f".format(b.second.x - b.first.x, b.second.y - b.first.y, b.second.z - b.first.z)
                }
            } ?: "-"
            val ms = (System.nanoTime() - t0) / 1e6
            // "yok" marks a loaded asset without a detectable human rig, as distinct from "-" for
            // no asset at all.
            val iskel = a?.let { HumanRig.of(it)?.map?.scheme ?: "yok" } ?: "-"
            val tri = a?.triangles ?: "-"
            System.out.println("%-22s %-6s %6.0f ms  boy=%s  iskelet=%s  üçgen=%s".format(item.id, item.kind, ms, norm, iskel, tri))
        }
        File(dir, "katalog.png").writeBytes(sheet.makeImageSnapshot().encodeToData(EncodedImageFormat.PNG)!!.bytes)
    }

    /**
     * Hareketi iskelete uygulayıp pozdan geri çıkarır; gövde kemiklerinin
     * yönlerindeki en büyük açı farkını bulur.
     * Dönüş: (en kötü derece, en kötü kemik).
     */
    fun retargetRoundTrip(charSrc: String, motionSrc: String, anim: String,
            times: List<Float>): Pair<Float, String> {
        val a = Assets3D.get(charSrc) ?: error("karakter yok")
        val rig = HumanRig.of(a) ?: error("iskelet yok")
        val mo = Motions.get(motionSrc, anim) ?: error("hareket yok")
        var worst = 0f; var worstBone = ""
        val hp = HumanPose(); val back = HumanPose()
        // For each time, the motion pose is applied to the rig and then read back from the
        // resulting global transforms. Direction errors are compared per body bone.
        for (t in times) {
            mo.sample(t, hp)
            val pose = Pose(a); rig.apply(hp, pose)
            rig.extract(pose.globals(Mat4()), back)
            for (b in HumanBone.BODY) {
                // Bones absent from the sampled motion or unmapped in the rig (index < 0) are
                // skipped.
                if (hp.get(b) == null || rig.map[b] < 0) continue
                // The dot product is clamped to [-1, 1] because rounding can push it slightly
                // outside, and acos would then return NaN.
                val ang = Math.toDegrees(acos(hp.dirOf(b).normalized()
                    .dot(back.dirOf(b).normalized()).coerceIn(-1f, 1f).toDouble())).toFloat()
                if (ang > worst) { worst = ang; worstBone = b.id }
            }
        }
        // If no bone is compared, the result is (0, "").
        return worst to worstBone
    }

    /**
     * Çok asset×poz tablosu: assetler iki sütun grubuna dağılır, her sütun bir
     * (klip, zaman) çifti; PNG'ye döker.
     */
    fun poseSheet(dir: File, assets: List<String>, clips: List<Pair<String, Float>>,
        file: String = "pozlar.png") {
        dir.mkdirs()
        val cell = 256
        val cols = clips.size
        // Assets alternate between two column groups: even indices fill the left group and odd
        // ones the right group. Row ai/2 therefore holds two assets, and the height is (n+1)/2
        // rows.
        val sheet = Surface.makeRasterN32Premul(cell * cols * 2, cell * ((assets.size + 1) / 2))
        sheet.canvas.clear(0xFFF4EDE0.toInt())
        // One renderer is created and reused for every cell.
        val r = Gl3D.call { Renderer3D.create() }
        assets.forEachIndexed { ai, asset ->
            val bytes = Scene3DSelfTest::class.java.getResourceAsStream("/scene3d/$asset")!!.use { it.readBytes() }
            // External buffers or images referenced by URI are resolved relative to the asset's
            // own resource directory.
            val a = Gltf.load(bytes, asset) { uri ->
                Scene3DSelfTest::class.java.getResourceAsStream("/scene3d/${asset.substringBeforeLast('/')}/$uri")!!.use { it.readBytes() }
            }
            val cam = Camera3D(Vec3(0f, 0.42f, 0f), 0.6f, 0.18f, 2.4f)
            clips.forEachIndexed { ci, (clip, t) ->
                val p = Pose(a)
                // A missing clip leaves the pose at its default (rest) state rather than failing.
                a.anim(clip)?.let { p.sample(it, t) }
                val img = Gl3D.call { r.render(listOf(DrawInstance(a,
                    p.globals(Mat4()), feltScale = 2.5f)), cam, Light3D.DAY, Look3D.DEFAULT, cell, cell) }
                // Example: ai = 3, ci = 1 with 4 clips lands in column 1·4+1 = 5, row 1.
                sheet.canvas.drawImage(img, ((ai % 2) * cols + ci).toFloat() * cell, (ai / 2).toFloat() * cell)
                img.close()
            }
        }
        File(dir, file).writeBytes(sheet.makeImageSnapshot().encodeToData(EncodedImageFormat.PNG)!!.bytes)
    }

    /**
     * Tek denetimi koşar ve OK/FAIL/SKIP yazdırır. GPU gerekiyorsa ve 3B bağlamı
     * yoksa atlar; JOINTO_3D_REQUIRED=1 ise başarısız sayar.
     */
    private fun runCheck(ok: BooleanArray, name: String, gpu: Boolean, block: () -> String) {
        val t0 = System.nanoTime()
        if (gpu) {
            // An exception while probing the context counts as "not available".
            val ready = runCatching { Gl3D.available() }.getOrElse { false }
            if (!ready) {
                val why = Gl3D.error ?: "bilinmiyor"
                System.out.println(
                    if (System.getenv("JOINTO_3D_REQUIRED") == "1") {
                        ok[0] = false; "FAIL $name: 3B bağlamı yok ($why)"
                    } else "SKIP $name — ATLANDI: GPU/OpenGL 3.3 bağlamı kurulamadı ($why)"
                ); return
            }
        }
        // Elapsed time includes the GPU probe and is truncated to whole milliseconds. The block's
        // returned string is appended to the OK line.
        val r = runCatching { block() }; val ms = (System.nanoTime() - t0) / 1_000_000
        if (r.isSuccess) System.out.println("OK   $name ($ms ms) " + r.getOrNull())
        else {
            ok[0] = false; System.out.println("FAIL $name: " + r.exceptionOrNull())
            r.exceptionOrNull()?.printStackTrace()
        }
    }

    /**
     * 3B sahneyi 48 kare boyunca UI dışı PNG olarak dışa döker: her karede 3B
     * katman çizilir, tuvale bileştirilir ve yazılır; ilk karede kapsama ve
     * kontur pikselleri sayılır. Dönüş: ölçüm özeti.
     */
    fun exportFrames(dir: File, w: Int = 1280, h: Int = 720): String {
        // Earlier frames are deleted first so the directory holds only this run's output.
        dir.deleteRecursively(); dir.mkdirs()
        // Tüm çizim ve okuma tek, adlı bir worker thread'inde yapılır.
        val gl = Executors.newSingleThreadExecutor { Thread(it, "jointo-3d-export") }
        // get() blocks until the frame loop ends. A failed check inside rethrows as an
        // ExecutionException, which runCheck reports as FAIL. The finally block shuts the executor
        // down in both cases.
        return try { gl.submit(Callable {
            // Guards that the body really runs on the dedicated export thread.
            check(Thread.currentThread().name == "jointo-3d-export")
            val demo = Scene3DDemo().also { it.load() }
            val canvas = Surface.makeRasterN32Premul(w, h)
            var sumGl = 0.0; var sumRead = 0.0; var sumTotal = 0.0; var first = 0.0
            val hashes = IntArray(FRAMES); var inked = 0; var covered = 0
            for (f in 0 until FRAMES) {
                val t = f.toFloat() / FPS
                demo.night = f >= FRAMES / 2            // ilk yarı gündüz, ikinci yarı gece
                // Within each second the first 16 frames (f % 24 < 16) use the orbit camera and
                // the remaining 8 use follow.
                demo.camMode = if (f % FPS < FPS * 2 / 3) Scene3DDemo.CamMode.ORBIT else Scene3DDemo.CamMode.FOLLOW
                val start = System.nanoTime()
                val layer = Gl3D.call { demo.render3D(t, w, h) }
                val total = (System.nanoTime() - start) / 1e6
                // Frame 0 is timed separately as warm-up; the averages below divide by the
                // remaining FRAMES − 1 = 47 frames.
                if (f == 0) first = total else { sumGl += demo.lastDrawMs; sumRead += demo.lastReadMs; sumTotal += total }
                if (f == 0) {
                    // İlk kare: katman kapsaması (alfa > 0) ve koyu kontur pikselleri sayılır.
                    covered = Bitmap.makeFromImage(layer).use { bm ->
                        val px = bm.readPixels() ?: error("okunamadı")
                        var c = 0
                        for (i in px.indices step 4) {
                            val alpha = px[i + 3].toInt() and 0xFF
                            if (alpha > 0) c++
                            // tam opak ve koyu piksel = kontur
                            if (alpha == 0xFF && px[i].toInt() and 0xFF < 60 &&
                                px[i + 1].toInt() and 0xFF < 60 && px[i + 2].toInt() and 0xFF < 60) inked++
                        }
                        c
                    }
                    File(dir, "katman_0000.png").writeBytes(
                        layer.encodeToData(EncodedImageFormat.PNG)!!.bytes)
                }
                canvas.canvas.clear(0xFFFFFFFF.toInt())
                demo.composite(canvas.canvas, layer, w.toFloat(), h.toFloat())
                val snap = canvas.makeImageSnapshot()
                val png = snap.encodeToData(EncodedImageFormat.PNG)!!.bytes
                // Hashes of the encoded PNG bytes are used to detect identical frames.
                hashes[f] = png.contentHashCode()
                File(dir, "kare_%04d.png".format(f)).writeBytes(png)
                snap.close()
                layer.close()
            }
            // Animasyon + kamera ilerliyor: 48 karede yinelenen içerik olmasın.
            val distinct = hashes.toSet().size
            // One repeated frame is tolerated: at least 47 of the 48 hashes must differ.
            check(distinct >= FRAMES - 1) { "kareler değişmiyor (animasyon/kamera): $distinct farklı" }
            val pixCount = w * h
            // At 1280×720 = 921600 pixels, coverage must be between 92160 and 921599: at least a
            // tenth, but not the full frame.
            check(covered in (pixCount / 10)..(pixCount - 1)) { "3B katman kapsaması beklenmedik: $covered / $pixCount" }
            // Dark pixels are fully opaque pixels with all three colour bytes below 60, counted
            // only on frame 0.
            check(inked > 500) { "kontur bulunamadı ($inked koyu piksel)" }
            ("${Gl3D.context?.description}; ${w}×${h}, ${demo.triangles} üçgen; " +
                "3B kare ort. %.2f ms (çizim %.2f + okuma→Image %.2f), ilk kare %.0f ms; " +
                "%d farklı kare, kapsama %%%d, kontur %d px → ${dir.name}/")
                .format(sumTotal / (FRAMES - 1), sumGl / (FRAMES - 1), sumRead / (FRAMES - 1), first,
                    distinct, covered * 100 / pixCount, inked)
        }).get() } finally { gl.shutdown() }
    }

    /** Verilen örnekleri 200×200 çizer; alfa > 0 olan piksel sayısını döner. */
    private fun cover(fr: Frame3D, items: List<DrawInstance>): Int {
        // Renders with the frame's own camera, light and look, so only the instance list differs
        // between calls.
        val img = Gl3D.call { Scene3DRuntime.renderer().render(items, fr.cam, fr.light, fr.look, 200, 200) }
        val px = Bitmap.makeFromImage(img).use { it.readPixels()!! }; img.close()
        // Counts pixels whose alpha byte (every fourth byte, from index 3) is nonzero.
        var c = 0; for (i in 3 until px.size step 4) if (px[i] != 0.toByte()) c++
        return c
    }
}
