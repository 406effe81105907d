/*
 * Runs the 3D scene self-checks: the data model, editor actions, motion capture, import,
 * retargeting, baking, the acceptance flow, appearance and speed. Each check goes to the caller's
 * check callback as a label, a Boolean and a lambda. The lambda returns a summary string, or fails
 * through error or the standard check. acceptanceProject builds the shared scene that several
 * checks rebuild at different sizes and frame rates. all writes every PNG, MP4 and package file
 * into one output folder, which it empties first. The checks are registered in source order.
 */
package com.dorviren.jointo.scene3d

import com.dorviren.jointo.Aspect
import com.dorviren.jointo.Backup
import com.dorviren.jointo.EditorState
import com.dorviren.jointo.ExportFormat
import com.dorviren.jointo.ExportOpts
import com.dorviren.jointo.Exporter
import com.dorviren.jointo.ImageEl
import com.dorviren.jointo.Json
import com.dorviren.jointo.Project
import com.dorviren.jointo.ProjectStore
import com.dorviren.jointo.RenderOpts
import com.dorviren.jointo.Renderer
import com.dorviren.jointo.TemplateKind
import com.dorviren.jointo.Templates
import com.dorviren.jointo.deleteLayer
import com.dorviren.jointo.ensure3d
import com.dorviren.jointo.is3dActive
import com.dorviren.jointo.s3
import com.dorviren.jointo.s3Actor
import com.dorviren.jointo.s3AddItem
import com.dorviren.jointo.s3AssignMotion
import com.dorviren.jointo.s3DeleteSelected
import com.dorviren.jointo.s3FinishPath
import com.dorviren.jointo.s3KeyCamera
import com.dorviren.jointo.s3SetActorPose
import com.dorviren.jointo.layer3d
import com.dorviren.jointo.strings3dIncomplete
import com.dorviren.jointo.gfx.Bitmap
import com.dorviren.jointo.scene3d.mocap.HumanoidPose
import com.dorviren.jointo.scene3d.mocap.MocapRecorder
import com.dorviren.jointo.scene3d.mocap.Quat
import com.dorviren.jointo.scene3d.mocap.Vec3 as MocapVec3
import org.json.JSONObject
import java.io.File
import java.util.zip.ZipFile
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sin
import org.jetbrains.skia.EncodedImageFormat

/**
 * 3B sahne öz denetimleri: veri modeli, editör işlemleri, hareket yakalama, içe aktarma,
 * yeniden hedefleme, pişirme, kabul akışı, görünüm ve hız.
 * Çıktılar `outDir/scene3d-model/` altına yazılır.
 */
object Scene3DChecks {

    /** Kabul sunusunun projesi: kamp yeri, iki aktör, yol, takip kamerası, gece. */
    fun acceptanceProject(w: Int = 1280, h: Int = 720, fps: Int = 24, seconds: Float = 10f): Project {
        // The !! makes this throw at once if create returns no scene for a place id. Every later
        // step depends on that scene.
        val p = Scene3DProject.create("3B kabul", "place.camp", w, h, fps, seconds)
        val sc = p.scene3d!!
        // The start position (-2.2, 0, 2.2) matches the first path point (x, z) = (-2.2, 2.2). The
        // walk therefore begins where the actor already stands.
        val ela = Scene3DProject.addActor(sc, Catalog3D.byId("char.kenney_b")!!, Vec3(-2.2f, 0f, 2.2f))
        // The clip covers the whole project, from 0 to seconds, so the walk runs for the full
        // length of the path.
        Scene3DProject.assignClip(ela, Catalog3D.byId("motion.walk")!!, 0f, seconds)
        // Path points are (x, z) pairs on the ground plane, timed from 0 to seconds. The JSON
        // check relies on this list having exactly five points.
        ela.path = PathModel(
            mutableListOf(
                floatArrayOf(-2.2f, 2.2f), floatArrayOf(-0.6f, 2.9f), floatArrayOf(1.6f, 2.4f),
                floatArrayOf(2.6f, 0.6f), floatArrayOf(1.8f, -1.2f),
            ),
            0f, seconds,
        )
        // The knight gets an extra fourth argument, -40f, which the walker's call leaves at its
        // default.
        val knight = Scene3DProject.addActor(sc, Catalog3D.byId("char.knight")!!, Vec3(1.9f, 0f, 1.0f), -40f)
        Scene3DProject.assignClip(knight, Catalog3D.byId("motion.wave")!!, 0f, seconds)
        sc.camera.mode = "follow"
        // The follow camera refers to its target by actor id. The acceptance check later requires
        // this target to move more than 0.5 between 0 s and 5 s.
        sc.camera.target = ela.id
        sc.camera.dist = 5.5f
        sc.camera.pitch = 20f
        sc.camera.yaw = 25f
        sc.light.preset = "night"
        // touch is called after the scene edits. The bake check shows that an edit followed by
        // touch makes Scene3DBake.needed report true again.
        sc.touch()
        return p
    }

    /**
     * Each inner check(cond) { msg } has one Boolean and a message lambda, so it resolves to
     * Kotlin's standard check, not to the three-argument callback. A failed condition throws
     * IllegalStateException inside the lambda the callback runs.
     */
    fun all(outDir: File, check: (String, Boolean, () -> String) -> Unit) {
        // The folder is deleted and recreated, so files from an earlier run never mix with this
        // run's output.
        val dir = File(outDir, "scene3d-model").apply { deleteRecursively(); mkdirs() }

        check("3B veri modeli: JSON gidiş-dönüş + bilinmeyen alan koruma + 2B projeler değişmez", false) {
            val p1 = acceptanceProject(640, 360, 12, 2f)
            val j1 = Json.toJson(p1)
            // bilinmeyen alanları yerleştir: gelecek sürümün alanları korunmalı
            val om = j1.getJSONObject("scene3d")
            // Unknown keys are injected at three levels: the scene, the first actor, and that
            // actor's first clip. Each level must carry them through a full read and write.
            om.put("gelecek", org.json.JSONObject().put("x", 1))
            om.getJSONArray("actors").getJSONObject(0).put("yeniAlan", "korunmalı")
            om.getJSONArray("actors").getJSONObject(0).getJSONArray("clips")
                .getJSONObject(0).put("kare", 7)
            // The JSON is re-parsed from its text, so the model itself must keep the unknown keys.
            // Sharing the same JSONObject could not make this pass.
            val p2 = Json.fromJson(org.json.JSONObject(j1.toString()))
            val j2 = Json.toJson(p2).getJSONObject("scene3d")
            check(j2.optJSONObject("gelecek")?.optInt("x") == 1) { "sahne düzeyi bilinmeyen alan düştü" }
            check(j2.getJSONArray("actors").getJSONObject(0).optString("yeniAlan") == "korunmalı") {
                "aktör alanı düştü"
            }
            check(j2.getJSONArray("actors").getJSONObject(0).getJSONArray("clips")
                .getJSONObject(0).optInt("kare") == 7) { "klip alanı düştü" }
            val m2 = p2.scene3d!!
            // A content length over 200 characters is a rough floor that shows the model did not
            // come back empty.
            check(m2.contentJson().length > 200) { "model boş" }
            // Two actors, with a first path of five points, match exactly what acceptanceProject
            // built.
            check(m2.actors.size == 2 && m2.actors[0].path?.pts?.size == 5) { "aktörler/yol okunmadı" }
            // 2B proje: alan yazılmaz, davranış değişmez
            val flat = Scene3DProject.create("düz", null).apply { scene3d = null }
            check(!Json.toJson(flat).has("scene3d")) { "2B projeye scene3d yazıldı" }
            // bozuk sahne (beklenmeyen tip) çökertmesin; okunamayan silinmesin
            val j3 = org.json.JSONObject(j1.toString())
            // Replacing the actors array with a string tests a malformed scene. fromJson must not
            // throw, and the unreadable scene must still be written back out.
            j3.put("scene3d", org.json.JSONObject().put("actors", "bozuk"))
            val p3 = Json.fromJson(j3)
            check(Json.toJson(p3).has("scene3d")) { "okunamayan sahne silindi" }
            "${j1.toString().length} bayt; sahne/aktör/klip düzeyi alanlar korundu"
        }

        check("3B editör işlemleri: 3B katman kur, ekle, klip, yol, kamera anahtarı, sil + geri al; 5 dil", false) {
            val pr = Templates.create(TemplateKind.BLANK, "2B", Aspect.SQUARE, 12, -1, null)
            val st = EditorState(pr, ProjectStore())
            val nLayers = pr.layers.size
            // ensure3d must add exactly one project layer. The next check requires every frame's
            // layer list to grow to the same count.
            st.ensure3d()
            check(pr.scene3d != null && pr.layers.size == nLayers + 1 && st.is3dActive) { "3B katman kurulmadı" }
            check(pr.frames.all { it.layers.size == pr.layers.size }) { "kare katman listeleri hizasız" }
            st.s3AddItem(Catalog3D.byId("char.kenney_a")!!, Vec3(0.5f, 0f, 0.5f))
            // s3AddItem must leave the new character selected, because s3Actor returns the
            // selection, and the later delete acts on it.
            val ela = st.s3Actor() ?: error("karakter seçili değil")
            st.s3AssignMotion(Catalog3D.byId("motion.walk")!!)
            check(ela.clips.size == 1) { "klip atanmadı" }
            // The draft starts at (0.5, 0.5), where the actor was placed, and has three points.
            // s3FinishPath turns it into the actor's path.
            st.s3.pathDraft = listOf(floatArrayOf(0.5f, 0.5f), floatArrayOf(2f, 0.5f), floatArrayOf(2f, 2f))
            st.s3FinishPath()
            check(ela.path != null && ela.path!!.valid && ela.path!!.end > ela.path!!.start) { "yol kurulmadı" }
            // yoldaki karakteri taşı: X/Z yolu kaydırır, Y yüksekliğe yazılır
            val sc = pr.scene3d!!
            val before = Scene3DEval.actorAt(sc, ela, st.time).pos
            // The first point is copied before the move. The copy keeps the old values even if the
            // path arrays are shifted in place.
            val keptY = ela.path!!.pts[0].copyOf()
            // The move is (+1, +0.25, -0.5). Expected result: the evaluated position shifts by
            // exactly that, the first path x grows by 1 (the path is translated along with the
            // actor), and +0.25 is stored as height.
            st.s3SetActorPose(ela, Vec3(before.x + 1f, before.y + 0.25f, before.z - 0.5f))
            val after = Scene3DEval.actorAt(sc, ela, st.time).pos
            check(abs(after.x - before.x - 1f) < 1e-3f && abs(after.z - before.z + 0.5f) < 1e-3f) {
                "yoldaki karakter X/Z'de taşınmadı: $before → $after"
            }
            check(abs(after.y - before.y - 0.25f) < 1e-3f) { "yoldaki karakterin yüksekliği yazılmadı" }
            check(abs(ela.path!!.pts[0][0] - keptY[0] - 1f) < 1e-3f) { "yol kaydırılmadı" }
            // Setting the pose back to before also shifts the path back. The undo check later
            // still expects a path on the actor.
            st.s3SetActorPose(ela, before)    // önceki konuma döndür
            st.s3KeyCamera()
            // One call to s3KeyCamera must produce exactly one key on the camera track.
            check(pr.scene3d!!.camera.track.keys.size == 1) { "kamera anahtarı yok" }
            val nActors = pr.scene3d!!.actors.size
            // This deletes the currently selected actor, which is still the character added above.
            st.s3DeleteSelected()
            check(pr.scene3d!!.actors.size == nActors - 1) { "silinmedi" }
            st.undo()
            // Undo restores a new Project object into the state, so the state's project is read from here on.
            check(st.project.scene3d!!.actors.size == nActors && st.project.scene3d!!.actors[0].path != null) {
                "geri al karakteri / yolu döndürmedi"
            }
            // Deleting the 3D layer must remove the whole scene from the project, and the
            // following undo must bring it back.
            st.deleteLayer(st.layer3d)
            check(st.project.scene3d == null) { "katman silinince sahne kaldı" }
            st.undo()
            check(st.project.scene3d != null) { "geri al sahneyi döndürmedi" }
            // strings3dIncomplete returns the missing 3D translations. The label names five
            // languages, and any missing entry fails the check.
            val missing = strings3dIncomplete()
            check(missing.isEmpty()) { "eksik çeviri: $missing" }
            "katman + karakter + klip + yol (${"%.1f".format(ela.path!!.end - ela.path!!.start)} sn) + kamera anahtarı; sil/geri al; çeviriler tam"
        }

        check("3B hareket yakalama köprüsü: VRM yerel pozu → kanonik → karakter; kayıt (.j3m) → klip", false) {
            // VRM yerel pozu: üst kol Z ekseni, ön kol Y ekseni etrafında döndürülür.
            val rz = { ax: Triple<Double, Double, Double>, deg: Double ->
                Quat.axisAngle(MocapVec3(ax.first, ax.second, ax.third), Math.toRadians(deg))
            }
            // The hips sit at (0, 0.95, 0.3·t), so the root moves forward 0.3 m per second along
            // z. The left upper arm turns by -arm degrees about Z and the lower arm by -40° about
            // Y. t is also the pose's time stamp.
            fun pose(t: Double, arm: Double) = HumanoidPose(
                MocapVec3(0.0, 0.95, 0.3 * t),
                Quat.IDENTITY,
                mapOf("leftUpperArm" to rz(Triple(0.0, 0.0, 1.0), -arm),
                    "leftLowerArm" to rz(Triple(0.0, 1.0, 0.0), -40.0)),
                emptyMap(),
                t,
            )
            // 0.95f is passed along with a pose whose hip height is also 0.95.
            val hp = MocapBridge.toHumanPose(pose(0.0, 70.0), 0.95f)
            val dir = hp.dirOf(HumanBone.LEFT_UPPER_ARM)
            // Worked numbers for a 70° arm: the expected dir.y is -sin 70° ≈ -0.940, with a
            // tolerance of 0.02. dir.x must exceed 0.3, and cos 70° ≈ 0.342.
            check(abs(dir.y + sin(Math.toRadians(70.0)).toFloat()) < 0.02f && dir.x > 0.3f) {
                "kol yönü $dir"
            }
            val elbow = hp.dirOf(HumanBone.LEFT_LOWER_ARM)
            // The -40° turn about Y on the lower arm must make the elbow direction point forward
            // by more than 0.2 in z.
            check(elbow.z > 0.2f) { "ön kol öne dönmedi: $elbow" }
            // Kanonik poz gerçek karakterlere uygulanıp geri okunur.
            val devs = listOf("char.kenney_b", "char.knight", "char.mannequin").map { id ->
                val item = Catalog3D.byId(id)!!; val asset = Assets3D.get(item.src)!!
                // Each character's rig applies the canonical pose, computes global matrices, and
                // extracts a pose back. The angle between the original and recovered upper-arm
                // directions is measured in degrees.
                val rig = HumanRig.of(asset)!!
                val pw = Pose(asset); rig.apply(hp, pw)
                val back = HumanPose(); rig.extract(pw.globals(Mat4()), back)
                // The dot product is clamped to [-1, 1] before acos, so a rounding value like
                // 1.0000001 cannot produce NaN.
                Math.toDegrees(kotlin.math.acos(
                    back.dirOf(HumanBone.LEFT_UPPER_ARM).normalized().dot(dir.normalized()).coerceIn(-1f, 1f).toDouble()))
            }
            // Every character must reproduce the arm direction to within 1.5°.
            check(devs.all { it < 1.5 }) { "karakterde kol sapması $devs" }
            // Kayıt → klip: 2 sn'lik kayıt klip olarak okunmalı.
            val rec = MocapRecorder(30)
            // The loop 0..60 is inclusive: 61 poses at i/30 s cover 0 to 2 s, while the arm angle
            // ramps from 0° to 80°.
            for (i in 0..60) rec.add(pose(i / 30.0, i / 60.0 * 80.0))
            val clip = rec.finish() ?: error("kayıt boş")
            val f = MocapBridge.saveClip("ozdenetim", clip)
            try {
                val mc = Motions.get(f.absolutePath, "mocap") ?: error("klip okunamadı")
                // The clip file is read back through Motions. Its duration must be 2 s ± 0.1.
                check(abs(mc.duration - 2f) < 0.1f) { "süre ${mc.duration}" }
                val out = HumanPose(); mc.sample(2f, out)
                val end = out.dirOf(HumanBone.LEFT_UPPER_ARM)
                // At 2 s the arm is at 80°, so y ≈ -sin 80° ≈ -0.985. That is below the -0.9
                // limit.
                check(end.y < -0.9f) { "kaydın sonunda kol aşağıda değil: $end" }
                // The hips move 0.3 × 2 = 0.6 m along z. Missing hips count as 0 and fail the 0.5
                // limit.
                check((out.hips?.z ?: 0f) > 0.5f) { "kök ilerlemesi yok" }
            } finally { f.delete(); Motions.clear() }
            "kol ${"%.0f".format(Math.toDegrees(kotlin.math.asin(-dir.y.toDouble())))}° aşağı; karakter sapması ${devs.joinToString { "%.2f°".format(it) }}; kayıt ${clip.keyCount} anahtar → klip"
        }

        // This check returns HumanoidChecks.mapping()'s result as its summary.
        check("3B iskelet eşleme: Mixamo / VRM / UAL / KayKit / Kenney / sezgi", false) {
            HumanoidChecks.mapping()
        }

        check("3B içe aktarma (Assimp): gerçek CC0 Kenney FBX / DAE / OBJ", false) {
            // The jointo.scene3d.samples system property overrides the folder. Otherwise a path
            // relative to the working directory is used.
            val samplesDir = File(System.getProperty("jointo.scene3d.samples") ?: "src/selftest/scene3d")
            val report = listOf("chair.fbx", "bedSingle.dae", "loungeSofa.obj").map { n ->
                val f = File(samplesDir, n)
                // A missing sample file fails the check instead of being skipped.
                check(f.isFile) { "örnek yok: ${f.absolutePath}" }
                val r = Import3D.inspect(f)
                check(r.error == null && r.kind == "prop") { "$n: ${r.error ?: r.kind}" }
                val (mn, mx) = Assets3D.normBounds(r.asset!!)
                // In normalized bounds, the lowest y must be within ±0.01 of zero, which means the
                // model rests on the ground.
                check(mn.y > -0.01f && mn.y < 0.01f) { "$n tabanı zeminde değil (${mn.y})" }
                check(r.asset!!.triangles > 50) { "$n üçgen yok" }
                "$n ${r.asset!!.triangles} üçgen ${"%.2f".format(mx.y - mn.y)} m"
            }
            report.joinToString(", ")
        }

        check("3B Mixamo akışı: With Skin karakter + Without Skin hareket (FBX) → Varlıklarım → yürüyüş her karakterde", true) {
            // Paketli dosyalardan bir Mixamo karakteri ve yürüyüş hareketi üretilir.
            val (charF, walkF) = MixamoFixtures.makeFromBundled(File(dir, "mixamo"))
            // The results are indexed by input order: res[0] is taken as the character file and
            // res[1] as the motion file.
            val res = Import3D.importToLibrary(listOf(charF, walkF))
            res.forEach { check(it.error == null) { "${it.file.name}: ${it.error}" } }
            val char = res[0].items.first { it.kind == "char" }
            // Both files must be recognized with the scheme string "mixamo", not just imported
            // without error.
            check(res[0].scheme == "mixamo" && res[1].scheme == "mixamo") {
                "Mixamo iskeleti tanınmadı (${res[0].scheme}, ${res[1].scheme})"
            }
            check(res[1].kind == "motion" && res[1].items.all { it.kind == "motion" }) {
                "Without Skin hareket olarak eklenmedi"
            }
            val walk = res[1].items.first()
            check(UserLibrary3D.items().any { it.id == char.id } && UserLibrary3D.items().any { it.id == walk.id }) {
                "Varlıklarım'a yazılmadı"
            }
            val charAsset = Assets3D.get(char.src)!!
            val (cmn, cmx) = Assets3D.normBounds(charAsset)
            // After normalization, the character's height must be 1.5 to 2.1 m.
            check(cmx.y - cmn.y in 1.5f..2.1f) { "Mixamo karakter boyu ${cmx.y - cmn.y} m" }
            // Derili ağ: köşelerin çoğu ağırlıklı olmalı.
            charAsset.nodes.forEach { nd ->
                if (nd.mesh < 0 || nd.skin < 0) return@forEach
                charAsset.meshes[nd.mesh].prims.forEach { pr ->
                    val w = pr.weights ?: return@forEach
                    var ok = 0
                    for (v in 0 until pr.vertexCount)
                        // There are four weights per vertex, and a vertex counts when they sum to
                        // more than 0.5. For example, 1000 vertices need at least 901 weighted
                        // ones.
                        if (w[v * 4] + w[v * 4 + 1] + w[v * 4 + 2] + w[v * 4 + 3] > 0.5f) ok++
                    check(ok > pr.vertexCount * 0.9f) { "derili ağda ağırlıksız köşeler: $ok / ${pr.vertexCount}" }
                }
            }
            // Yan yana bir Mixamo karakteri ve bir paketli karakter; ikisine aynı yürüyüş atanır.
            val camel = Catalog3D.byId("char.kenney_b")!!
            val p = Scene3DProject.create("Mixamo", "place.camp", 640, 360, 24, 3f)
            val sc = p.scene3d!!
            // Dosyalar projeye kopyalanır
            val charItem = Catalog3D.Item(char.id, char.kind, Import3D.intoProject(p.id, char.src),
                char.names, user = true)
            // Both items are rebuilt with src pointing to copies inside the project. The walk
            // keeps its anim name and is set to loop.
            val wit = Catalog3D.Item(walk.id, walk.kind, Import3D.intoProject(p.id, walk.src),
                walk.names, anim = walk.anim, loop = true, user = true)
            // The copied path must contain a models3d directory segment.
            check(charItem.src.contains("${File.separator}models3d${File.separator}")) { "dosya projeye kopyalanmadı" }
            // The two actors stand side by side at x = ±0.7, both facing the same way.
            val mixA = Scene3DProject.addActor(sc, charItem, Vec3(-0.7f, 0f, 2.4f), 0f)
            val camA = Scene3DProject.addActor(sc, camel, Vec3(0.7f, 0f, 2.4f), 0f)
            Scene3DProject.assignClip(mixA, wit, 0f, 3f)
            Scene3DProject.assignClip(camA, wit, 0f, 3f)
            // Yürüyüşün her karakterde gidiş-dönüş sapması
            val targets = listOf("char.kenney_b", "char.knight").map { id -> Catalog3D.byId(id)!!.src } + charItem.src
            // retargetRoundTrip returns a pair. Only the deviation is kept here, sampled at 0, 0.3
            // and 0.6.
            val devs = targets.map { t ->
                val (dev, _) = Scene3DSelfTest.retargetRoundTrip(t, wit.src, walk.anim,
                    listOf(0f, 0.3f, 0.6f))
                dev
            }
            // The raw motion is sampled at eight evenly spaced times across its duration. swing is
            // the largest |z| of the left upper-leg direction.
            val hp2 = HumanPose(); val mo = Motions.get(wit.src, walk.anim)!!
            var swing = 0f                    // bacak hareket ediyor mu
            for (k in 0 until 8) {
                mo.sample(mo.duration * k / 8, hp2)
                swing = max(swing, hp2.dirOf(HumanBone.LEFT_UPPER_LEG).z.let { kotlin.math.abs(it) })
            }
            check(swing > 0.15f) { "yürüyüşte bacak hareketsiz (en çok $swing)" }
            // Mixamo karakteri yürüyor mu: bacak salınımı zamanla değişmeli
            var a1 = 0f
            for (k in 0 until 8) {
                // The evaluated actor is sampled at eight times over 3 s. Hip and knee positions
                // come from the rig's bone map applied to the global matrices.
                val ev = Scene3DEval.actorAt(sc, mixA, 3f * k / 8)
                val g = ev.globals!!; val r = ev.rig!!
                val leg = g[r.map[HumanBone.LEFT_UPPER_LEG]!!].translation()
                val kn = g[r.map[HumanBone.LEFT_LOWER_LEG]!!].translation()
                val d = kn.minus(leg).normalized()
                // sin(0.0) is zero, so this measure reduces to |d.z|, the forward or backward tilt
                // of the thigh.
                a1 = max(a1, (d.x * sin(0.0).toFloat() + d.z).let { kotlin.math.abs(it) })
            }
            check(a1 > 0.15f) { "Mixamo karakteri yürümüyor (bacak salınımı $a1)" }

            check(devs.all { it < 1.5f }) { "Mixamo yürüyüşü sapıyor: $devs" }
            // Yerinde oynatma: gövde X/Z'de ilerlememeli
            camA.clips[0].inPlace = false; sc.touch()
            val drift = Scene3DEval.actorAt(sc, camA, 2f).center.minus(Scene3DEval.actorAt(sc, camA, 0f).center).len()
            camA.clips[0].inPlace = true; sc.touch()
            val keptAt = Scene3DEval.actorAt(sc, camA, 2f).center.minus(Scene3DEval.actorAt(sc, camA, 0f).center)
            // With inPlace on, only X/Z movement is measured, so vertical bobbing is ignored. It
            // must stay under 0.25 m.
            val inPlace = Vec3(keptAt.x, 0f, keptAt.z).len()
            check(inPlace < 0.25f) { "yerinde oynatmada karakter kaydı ($inPlace m)" }

            // A fixed camera frames both actors, and three early times are rendered to PNG.
            sc.camera.at = Vec3(0f, 0.8f, 2.4f); sc.camera.dist = 4.2f
            sc.camera.yaw = 15f; sc.camera.pitch = 10f; sc.touch()
            listOf(0f, 0.4f, 0.8f).forEachIndexed { i, t ->
                val bmp = Scene3DRuntime.renderSync(sc, t, 640, 360)
                // Each bitmap is encoded, written and closed within the same step. The !! fails
                // the check if PNG encoding returns null.
                File(dir, "mixamo_$i.png").writeBytes(bmp.encodeToData(EncodedImageFormat.PNG)!!.bytes)
                bmp.close()
            }
            "karakter ${"%.2f".format(cmx.y - cmn.y)} m, ${charAsset.triangles} üçgen; yürüyüş " +
                "${"%.2f".format(Motions.get(wit.src, walk.anim)!!.duration)} sn; sapma " +
                devs.joinToString { "%.2f°".format(it) } + "; kök hareketi ${"%.2f".format(drift)} m / yerinde ${"%.2f".format(inPlace)} m"
        }

        check("3B yeniden hedefleme: kanonik poz gidiş-dönüşü (UAL → Kenney / KayKit / manken)", false) {
            // One bundled animation file drives the Walk_Loop clip onto four catalog characters.
            val ual = "res:scene3d/quaternius-ual/UAL1_Standard.glb"
            val targets = listOf("char.kenney_b", "char.knight", "char.rogue", "char.mannequin")
            targets.joinToString(", ") { t ->
                val (dev, bone) = Scene3DSelfTest.retargetRoundTrip(
                    Catalog3D.byId(t)!!.src, ual, "Walk_Loop", listOf(0f, 0.25f, 0.5f, 0.75f))
                // A failure names the character, the worst bone and its angle.
                check(dev < 1.5f) { "$t: $bone kemiği ${"%.1f".format(dev)}° saptı" }
                "$t ${"%.2f".format(dev)}°"
            }
        }

        // ----- pişirme: WebP görünümü, eski sürüm / mobil yolu, güncelleme durumu
        // ----- ve paket gidiş-dönüşü -----
        check("3B pişirme: WebP dizisi → 3B katman ImageEl'leri, eski sürüm / mobil görünümü, paket", true) {
            val p = acceptanceProject(640, 360, 12, 2f)
            // A freshly built scene must report that it needs baking.
            check(Scene3DBake.needed(p)) { "yeni sahne pişirme istemedi" }
            // The timing covers only Scene3DBake.ensure.
            val tMiss = System.nanoTime()
            check(Scene3DBake.ensure(p)) { "pişirilemedi" }
            val bakeMs = (System.nanoTime() - tMiss) / 1e6
            val li = Scene3DBake.layerIndex(p)
            // single() throws unless each frame's 3D layer holds exactly one element. The cast
            // requires that element to be an ImageEl.
            val els = p.frames.map { it.layers[li].single() as ImageEl }
            // Every baked frame must exist on disk, end in .webp and carry the role "scene3d".
            check(els.all { File(it.path).isFile && it.path.endsWith(".webp") && it.role == "scene3d" }) {
                "pişmiş kareler eksik"
            }
            check(!Scene3DBake.needed(p)) { "pişirme sonrası yine gerekli" }
            val bytes = els.sumOf { File(it.path).length() }
            // Mobil / eski sürüm görünümü: sahnesiz kopya pişmiş kareyle aynı görüntüyü vermeli.
            val legacy = Json.fromJson(org.json.JSONObject(Json.toJson(p).toString()).apply { remove("scene3d") })
            // The middle frame is used; for 2 s at 12 fps that is frame 12 of 24.
            val frame = p.frames.size / 2
            val live = Renderer.bitmap(p, frame, 320, 180, RenderOpts())
            val flat = Renderer.bitmap(legacy, frame, 320, 180, RenderOpts())
            val a = IntArray(320 * 180); val b = IntArray(320 * 180)
            live.getPixels(a, 0, 320, 0, 0, 320, 180)
            flat.getPixels(b, 0, 320, 0, 0, 320, 180)
            var diff = 0L
            // Shifts 0, 8 and 16 take three 8-bit channels and skip the top byte. The absolute
            // differences add up in a Long.
            for (i in a.indices) for (sh in intArrayOf(0, 8, 16))
                diff += abs(((a[i] shr sh) and 0xFF) - ((b[i] shr sh) and 0xFF))
            // meanDiff averages over 320 × 180 × 3 = 172,800 channel samples. A uniform difference
            // of 6 on every channel gives exactly 6.0, which the limit rejects.
            val meanDiff = diff.toDouble() / (a.size * 3.0)
            File(dir, "canli.png").outputStream().use { live.compress(Bitmap.CompressFormat.PNG, 100, it) }
            File(dir, "mobil_gorunumu.png").outputStream().use { flat.compress(Bitmap.CompressFormat.PNG, 100, it) }
            check(meanDiff < 6.0) { "pişmiş görüntü canlıdan çok farklı (ortalama fark $meanDiff)" }
            // Güncelleme durumu
            p.scene3d!!.light.preset = "day"; p.scene3d!!.touch()
            check(Scene3DBake.needed(p)) { "değişiklik pişirme istemedi" }
            p.scene3d!!.light.preset = "night"; p.scene3d!!.touch()
            // Paket gidiş-dönüşü: içe alınan kopya da pişmiş halde kalmalı.
            val store = ProjectStore()
            val pkg = File(dir, "kabul.jointo")
            pkg.outputStream().buffered().use { Backup.writePackage(p, it) }
            // The package is a zip archive. Its .webp entries must number exactly one per frame.
            val nWebp = ZipFile(pkg).use { z -> z.entries().asSequence().count { it.name.endsWith(".webp") } }
            check(nWebp == p.frames.size) { "pakette $nWebp pişmiş kare var, ${p.frames.size} bekleniyordu" }
            // The project ids are recorded before import, so the imported project is the one id
            // that is new.
            val before = store.list().map { it.id }.toSet()
            Backup.importReport(store, pkg)
            val imported = store.list().first { it.id !in before }
            val ie = imported.frames[0].layers[Scene3DBake.layerIndex(imported)].single() as ImageEl
            check(imported.scene3d != null && File(ie.path).isFile) { "içe aktarılan kopyada 3B sahne / görüntü yok" }
            // The imported copy is removed again once it has been checked.
            store.delete(imported, false)
            "${p.frames.size} kare ${"%.0f".format(bakeMs)} ms (${bytes / 1024} KB WebP); mobil görünümü farkı " +
                "${"%.2f".format(meanDiff)}/255; paket ${pkg.length() / 1024} KB"
        }

        check("3B kabul akışı: kamp + yolda yürüyen + el sallayan + takip kamerası + gece → MP4", true) {
            val p = acceptanceProject(1280, 720, 24, 10f)
            // The empty lambda ignores export progress.
            val mp4 = Exporter.export(p, ExportOpts(ExportFormat.MP4, 720)) { }
            mp4.copyTo(File(dir, "kabul.mp4"), overwrite = true)
            val sc = p.scene3d!!
            // hareket ve yol gerçekten işlemiş mi: ela 5. saniyede yolda ilerlemiş olmalı
            val ela = sc.actors[0]
            val e0 = Scene3DEval.actorAt(sc, ela, 0f).pos
            val e5 = Scene3DEval.actorAt(sc, ela, 5f).pos
            // By 5 s the walker must be more than 1 m from its starting position.
            check(e5.minus(e0).len() > 1f) { "yürüyen karakter yolda ilerlemedi" }
            // takip kamerası hedefi izliyor mu
            val t0 = Scene3DEval.cameraAt(sc, 0f).target
            val t5 = Scene3DEval.cameraAt(sc, 5f).target
            check(t5.minus(t0).len() > 0.5f) { "takip kamerası hedefi izlemedi" }
            // kareleri de dök
            for (fi in intArrayOf(0, 120, 239)) {
                // At 24 fps for 10 s there are 240 frames, so 0, 120 and 239 are the first, middle
                // and last.
                File(dir, "kabul_%03d.png".format(fi)).outputStream().use { os ->
                    Renderer.bitmap(p, fi, 640, 360, RenderOpts()).compress(Bitmap.CompressFormat.PNG, 100, os)
                }
            }
            "${mp4.length() / 1024} KB, ${p.frames.size} kare; yürüyüş ${"%.2f".format(e5.minus(e0).len())} m / 5 sn"
        }

        check("3B görünüm: altın görüntüler (gündüz/alacakaranlık/gece, dikiş, 2 ton) + gölge/iç çizgi etkisi + sRGB", true) {
            // This check's summary is GoldenChecks.run's result for the output folder.
            GoldenChecks.run(outDir)
        }

        check("3B hız: 1920×1080 kare (gölge + kontur + iç çizgi), kabul sahnesi", true) {
            val p = acceptanceProject(1920, 1080, 24, 10f)
            val sc = p.scene3d!!
            // The first render is discarded, so one-time setup does not count toward the timing.
            Scene3DRuntime.renderSync(sc, 0f, 1920, 1080).close()   // ısınma
            val n = 60
            val t0 = System.nanoTime()
            // The 60 timed frames run at i/24 s, covering 0 to about 2.46 s of the scene.
            for (i in 0 until n) Scene3DRuntime.renderSync(sc, i / 24f, 1920, 1080).close()
            // Average milliseconds per frame. For example, 20 ms gives a reported ≈ 50 fps.
            val ms = (System.nanoTime() - t0) / 1e6 / n
            "kare başına ${"%.2f".format(ms)} ms (≈ ${"%.0f".format(1000 / ms)} fps, eşzamanlı okuma dahil); ${Scene3DRuntime.info()}"
        }
    }
}
