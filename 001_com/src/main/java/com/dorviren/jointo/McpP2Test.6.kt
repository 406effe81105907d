package com.dorviren.jointo

import java.io.File
import org.json.JSONObject

/** MCP P2 uçtan uca sınamaları. */
object McpP2Test {

    private val made = mutableListOf<String>()

    /** Paralaks: derinlikli arka plan katmanları, sıra, kamera konumları, kayma ve JSON gidiş-dönüşü. */
    private fun parallax(sceneDir: File): String {
        val s = session()
        // The magenta background exists only so uncovered ground can be counted by `magenta`
        // below.
        val pid = json(call(s, "create_project", j("name" to "Paralaks", "fps" to 12, "frames" to 3,
            "background" to "#FF00FF"))).getString("project_id")
        made += pid
        // Üç katman görseli: gökyüzü / şehir / yol.
        val (sky, city, road) = parallaxImages()
        call(s, "add_puppet", j("kind" to "cat", "x" to 300, "y" to 660, "height" to 260))
        val r = json(call(s, "set_background", j("world_width" to 3600, "layers" to arr(
            j("image" to sky.absolutePath, "depth" to 0.1),
            j("image" to city.absolutePath, "depth" to 0.4),
            j("image" to road.absolutePath, "depth" to 1, "height" to 140)))))
        val ls = r.getJSONArray("layers")
        val p = OpsHub.snapshot(pid)
        check(ls.length() == 3 && p.world?.r == 3600f) { "katmanlar $r" }
        // Katmanlar arkada sırayla durmalı; ilk ikisi derinlik taşır, yol taşımaz; hepsi statik.
        val ids = (0..2).map { ls.getJSONObject(it).getString("layer_id") }
        check(p.layers.indexOfFirst { it.id == ids[0] } == 0 && p.layers.indexOfFirst { it.id == ids[1] } == 1
            && p.layers.indexOfFirst { it.id == ids[2] } == 2) { "sıra ${p.layers.map { it.name }}" }
        check(p.depth[ids[0]] == 0.1f && p.depth[ids[1]] == 0.4f && !p.depth.containsKey(ids[2])
            && p.layers.take(3).all { it.isStatic }) { "derinlik ${p.depth}" }
        // Üç kamera konumu: her karede boş zemin (magenta) kalmamalı.
        for ((i, x) in listOf(0, 1200, 2320).withIndex())
            call(s, "set_camera", j("frame" to i, "x" to x))
        val q = OpsHub.snapshot(pid)
        for (i in 0..2) {
            val b = Renderer.bitmap(q, i, 320, 180)
            val m = magenta(pixels(b))
            // Frees each bitmap once its pixels are counted, before the next frame is rendered.
            b.recycle()
            // Allows under 0.2% magenta pixels per frame, which absorbs edge antialiasing without
            // hiding a real gap.
            check(m < 0.002f) { "kare $i boş zemin %${m * 100}" }
        }
        // Şehir katmanının kare 2'deki kayması beklenen değerde; yol katmanı kaymaz.
        val fs = SceneWorld.parallax(q, ids[1], CameraFollow.cameraAt(q, q.timeOf(2)))
        // A null here means the city layer got no parallax, and the test fails on the spot.
        val shift = fs!!
        // The expected 1392 matches camera x 2320 × (1 − 0.4) for the city depth, within 1 px. The
        // road layer at depth 1 has no depth entry, so it must yield null.
        check(kotlin.math.abs(shift[0] - 1392f) < 1f && SceneWorld.parallax(q, ids[2],
            CameraFollow.cameraAt(q, q.timeOf(2))) == null) { "kayma ${shift.toList()}" }
        val sheet = png(call(s, "render_contact_sheet", j("frames" to arr(0, 1, 2),
            "columns" to 3, "cell_width" to 360)))
        outDirs(sceneDir).forEach { File(it, "p2_parallax.png").writeBytes(sheet) }
        // JSON gidiş-dönüşü derinliği ve statikliği korumalı.
        val back = Json.fromJson(JSONObject(Json.toJson(q).toString()))
        check(back.depth == q.depth && back.layers.take(3).all { it.isStatic }) { "JSON" }
        // Editör yolu: derinlik katmanı eklenebilmeli ve geri alınabilmeli.
        val ep = Templates.create(TemplateKind.BLANK, "Editör paralaks", Aspect.LANDSCAPE, 12, -1, null)
        OpsHub.store.save(ep); made += ep.id
        val est = EditorState(ep, OpsHub.store)
        check(addParallaxLayer(est, city, 0.3f) && Parallax.layers(ep).size == 1 && est.canUndo) {
            "editör derinlik katmanı"
        }
        return "3 katman (0.1 / 0.4 / 1) arkada sırayla, 3 kamera konumunda kadraj dolu, şehir kayması ${shift[0].toInt()} px, editör ekleme"
    }

    /** İlerleme bildirimleri: belirteçli dışa aktarma artan bildirimler gönderir, belirteçsiz çağrı hiç göndermez. */
    private fun progress(): String {
        val s = session()
        val pid = json(call(s, "create_project", j("name" to "İlerleme", "fps" to 12, "frames" to 30))).getString("project_id")
        made += pid
        call(s, "add_puppet", j("kind" to "cat"))
        call(s, "apply_motion", j("motion" to "walk", "cycles" to 3))
        val got = mutableListOf<JSONObject>()
        s.sink = { got += it }
        try {
            val out = File(AppDirs.data, "p2-export").apply { mkdirs() }
            call(s, "export", j("format" to "gif", "size" to 200, "path" to out.absolutePath,
                "name" to "ilerleme"), j("progressToken" to "tok-1"))
        } finally { s.sink = null }
        val prog = got.filter { it.optString("method") == "notifications/progress" }.map { it.getJSONObject("params") }
        check(prog.size >= 2 && prog.all { it.get("progressToken") == "tok-1" && it.getInt("total") == 100 }) { "bildirimler: $prog" }
        val vals = prog.map { it.getInt("progress") }
        // Values must strictly increase and end exactly at the reported total of 100.
        check(vals.zipWithNext().all { (a, b) -> b > a } && vals.last() == 100) { "artmıyor: $vals" }
        // Belirteçsiz çağrı bildirim almaz.
        got.clear()
        // The sink is attached again after clearing, so only messages from the untokened call are
        // counted.
        s.sink = { got += it }
        try {
            call(s, "export", j("format" to "gif", "size" to 160, "path" to File(AppDirs.data, "p2-export").absolutePath, "name" to "sessiz"))
        } finally { s.sink = null }
        check(got.isEmpty()) { "belirteçsiz bildirim gitti" }
        val stdio = stdioProgress(pid)
        return "süreç içi ${vals.size} bildirim $vals; stdio: $stdio"
    }
}
