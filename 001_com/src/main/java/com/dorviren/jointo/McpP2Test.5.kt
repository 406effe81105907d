package com.dorviren.jointo

import java.io.File
import kotlin.math.abs
import org.json.JSONObject

class McpP2Test {

    companion object {
        /**
         * Ids of every project this test creates, kept in the companion so all instances share one
         * list.
         */
        private val made = mutableListOf<String>()
    }

    private fun skin(sceneDir: File): String {
        val s = session()
        val pid = json(call(s, "create_project",
            j("name" to "Maskot", "fps" to 12, "frames" to 1, "background" to "#F4EFE8")))
            .getString("project_id").also { made += it }

        val parts = mascotParts()
        // ── 1. TARİF: üç parça, "şu kutu bu parça" ──────────────────
        val r = json(call(s, "skin_puppet", j(
            "name" to "Turuncu",
            "parts" to j(
                "head" to parts.getValue("head").absolutePath,
                "body" to parts.getValue("body").absolutePath,
                "leg" to parts.getValue("leg").absolutePath,
            ),
            "mouth" to j("x" to 0.5, "y" to 0.74, "width" to 0.28),
            "x" to 400, "y" to 650, "height" to 380,
        )))
        // Three source images give four parts because the leg is used twice, and exactly one copy
        // is mirrored.
        val ps = r.getJSONArray("parts")
        // head, body, 2 bacak
        check(ps.length() == 4 &&
            (0 until 4).count { ps.getJSONObject(it).optBoolean("mirrored") } == 1) { "parçalar $ps" }
        val legP = (0 until 4).map { ps.getJSONObject(it) }
            .first { it.getString("slot") == "left_thigh" }
        // Pivot and end are fractions of the part's height, so the thigh must hinge near its top
        // edge and end near its bottom edge.
        check(legP.getJSONArray("pivot").getDouble(1) < 0.15 &&
            legP.getJSONArray("end").getDouble(1) > 0.85) { "bacak pivotu $legP" }
        val g = r.getString("puppet_id")

        // ── 2. YÜRÜT: yol + el sallama ──────────────────────────────
        call(s, "add_path", j("target" to g, "start" to 0, "frames" to 36,
            "shape" to j("type" to "line",
                "to" to j("x" to 600, "y" to 0), "relative" to true)))
        // The wave starts at frame 36, just after the path's 36 frames (0 to 35), so the walk
        // checks below see no wave.
        call(s, "apply_motion", j("puppet" to g, "motion" to "wave", "start" to 36, "cycles" to 2))

        val p = OpsHub.snapshot(pid)
        val grp = p.rig.puppets.single() as RigGroup
        check(grp.skin != null && SkinLook.from(grp.skin)!!.parts.size == 4 &&
            grp.count == 10 && p.rig.kind == "humanoid") { "grup" }

        // Yürüdü mü: ayak konumu 0→35 kareleri arasında 500 px'ten fazla
        // kaymalı (add_path), kare 0'da x=400 civarında durmalı.
        val st = EditorState(p, OpsHub.store).also { it.frozen = true }
        val feet0 = McpTools.puppetFeet(st, 0, 0)!![0]
        val feet35 = McpTools.puppetFeet(st, 0, 35)!![0]
        // The relative path adds 600 px over frames 0 to 35, so frame 35 should be well past 500
        // px from the start.
        check(feet35 - feet0 > 500f) { "maskot yürümedi $feet0 → $feet35" }
        // Frame 0 keeps the placement x of 400 given to skin_puppet, within 8 px.
        check(abs(feet0 - 400f) < 8f) { "konum x $feet0" }

        // Salınım: ilk 12 karede bacak açısı 10°'den fazla değişmeli.
        val legBone = grp.start + 6
        val angles = (0 until 12).map { p.frames[it].pose.angles[legBone] ?: 0f }
        check(angles.max() - angles.min() > 10f) { "bacak sallanmadı $angles" }

        // ── 3. YERLEŞ: görseller projenin, ağız grubun, JSON döner ──
        val imgs = p.frames[0].layers.flatten().filterIsInstance<ImageEl>()
            .filter { grp.contains(it.bone) }
        check(imgs.size == 4 && imgs.count { it.flipX } == 1 &&
            imgs.all { File(it.path).isFile && it.path.contains(File(AppDirs.files, "images").path) }) {
            "görseller projeye kopyalanmadı"
        }
        check(p.frames[0].layers.flatten().any { it is Part && it.role == "mouth" && it.bone == grp.start + 1 }) { "ağız" }

        val js = Json.toJson(p)
        val q = Json.fromJson(JSONObject(js.toString()))
        check((q.rig.groups[0] as RigGroup).skin == grp.skin && q.frames[0].layers.flatten().count { it is ImageEl } == 4) { "gidiş-dönüş" }
        // Eski kayıt (skin alanı yok): grup düz döner, kırılmaz.
        js.getJSONArray("groups").getJSONObject(0).remove("skin")
        val old = Json.fromJson(JSONObject(js.toString()))
        // Eski kaydı bir de görüntület: istisna fırlamaz.
        check((old.rig.groups[0] as RigGroup).skin == null && old.rig.puppets.size == 1 &&
            Renderer.bitmap(old, 10, 160, 90).let { it.recycle(); true }) { "eski kayıt" }

        // ── 4. KÜTÜPHANE: tarif isimle gelir, iskelet gibi eklenir ──
        check(OpsHub.onUi { SkinLibrary.find("Turuncu") } != null) { "kütüphanede yok" }
        val pid2 = json(call(s, "create_project",
            j("name" to "Maskot 2", "frames" to 8))).getString("project_id").also { made += it }
        val a2 = json(call(s, "add_puppet", j(
            "character" to "Turuncu", "x" to 640, "y" to 660)))
        call(s, "apply_motion", j(
            "puppet" to a2.getString("puppet_id"), "motion" to "walk", "cycles" to 1))
        val imported = OpsHub.snapshot(pid2).rig.puppets.single() as RigGroup
        check(imported.skin != null) { "kütüphaneden ekleme" }
        check(json(call(s, "list_puppets", JSONObject())).getJSONArray("skins").toString().contains("Turuncu")) { "list_puppets skins" }

        // ── 5. KESİMLER: tek görselden üç tarif — kutu, çokgen ──────
        val sheetImg = mascotSheet()
        val r3 = json(call(s, "skin_puppet", j(
            "name" to "Kesik", "image" to sheetImg.absolutePath,
            "save" to false, "place" to false,  // sadece kesimleri doğrula
            "cuts" to arr(
                j("slot" to "head", "box" to
                    j("x" to 150, "y" to 0, "width" to 300, "height" to 270)),
                j("slot" to "body", "box" to
                    j("x" to 170, "y" to 270, "width" to 260, "height" to 250)),
                j("slot" to "leg", "points" to arr(
                    j("x" to 200, "y" to 585), j("x" to 310, "y" to 585),
                    j("x" to 310, "y" to 750), j("x" to 200, "y" to 750)),
                ),
            ),
        )))
        // With save and place off, no puppet is created, so there is no puppet_id. The leg cut
        // still yields two parts, four in all.
        check(r3.getJSONArray("parts").length() == 4 && !r3.has("puppet_id")) { "kesim: $r3" }
        // Bilinmeyen slot erken söylenir.
        check(fail(s, "skin_puppet", j("name" to "x", "parts" to
            j("tail" to parts.getValue("leg").absolutePath)))
            .contains("unknown part 'tail'")) { "bilinmeyen parça" }
        // A part set with only a leg must be rejected, and the error must mention the torso.
        check(fail(s, "skin_puppet", j("name" to "x", "parts" to
            j("leg" to parts.getValue("leg").absolutePath))).contains("torso")) { "gövdesiz" }

        // Kontak sayfası her çıktı klasörüne yazılır.
        call(s, "open_project", j("project" to pid, "show_in_editor" to false))
        // Frames up to 35 show the walk, and 40 and 44 fall in the wave.
        val sheet = png(call(s, "render_contact_sheet", j(
            "frames" to arr(0, 6, 12, 18, 24, 35, 40, 44),
            "columns" to 4, "cell_width" to 320,
        )))
        outDirs(sceneDir).forEach { File(it, "p2_skin_walk_wave.png").writeBytes(sheet) }

        // ── 6. EDİTÖR YOLU: ekleme geri alınır ──────────────────────
        val ep = Templates.create(TemplateKind.BLANK, "Editör maskot", Aspect.LANDSCAPE, 12, -1, null)
        // The project is stored and recorded in made before the editor state is built on it.
        OpsHub.store.save(ep); made += ep.id
        val est = EditorState(ep, OpsHub.store)
        est.addSkin(OpsHub.onUi { SkinLibrary.find("Turuncu")!! })
        check(ep.rig.puppets.size == 1 && est.canUndo) { "editör ekleme" }
        est.undo()
        check(ep.rig.puppets.isEmpty()) { "editör geri alma" }

        val pivot = "${legP.getJSONArray("pivot")}→${legP.getJSONArray("end")}"
        // The amplitude is half the angle range. For example, a 30° spread prints as ±15°.
        return "4 parça (1 aynalı), pivot bacak $pivot, yürüdü ${feet0.toInt()}→${feet35.toInt()}" +
            " px, bacak açısı ±${"%.0f".format((angles.max()-angles.min())/2)}°, JSON + eski kayıt, kütüphane, tek görselden 3 kesim"
    }
}
