package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import java.io.File
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import org.json.JSONObject

/**
 * Picks the first non-magenta background so a render that leaves any of it uncovered is caught by
 * the magenta check.
 */
object McpP2Test {
    /**
     * Collects the id of every project this test creates.
     */
    private val made = mutableListOf<String>()

    private fun storyboard(sceneDir: File): String {
        val s = session()
        // Counts only the calls made through storyboardC; the returned summary reports this count.
        val calls = Ref.IntRef()

        val pid = json(storyboardC(s, calls, "create_project", j(
            "name" to "Robo ve Yarının Şehri", "aspect" to "landscape", "fps" to 12,
            "background" to "#FF00FF",
        ))).getString("project_id").also { made.add(it) }
        val bg = json(storyboardC(s, calls, "set_background", j(
            "image" to cityPano().absolutePath, "mode" to "pano")))
        // In pano mode the world's right edge must come out at 3600 within one unit.
        check(abs(bg.getJSONObject("world").getDouble("r") - 3600.0) < 1.0) { "pano dünyası: $bg" }

        val beats = arr(
            j(
                "seconds" to 8,
                "actions" to arr(j("puppet" to "Robo", "walk_to" to j("x" to 1500))),
                "sfx" to arr(j("sfx" to "mv_steps")),
                "music" to j("track" to "happy", "volume" to 0.5),
                "transition" to "fade",
            ),
            j(
                "seconds" to 6,
                "actions" to arr(j("puppet" to "Robo", "motion" to "wave")),
                "say" to j("text" to "Merhaba! Ben Robo.", "speaker" to "Robo"),
                "sfx" to arr(j("sfx" to "ui_pop", "at" to 0.2)),
            ),
            j(
                "seconds" to 9,
                "actions" to arr(j("puppet" to "Robo", "walk_by" to j("x" to 1250))),
                "transition" to "smooth",
            ),
            j(
                "seconds" to 7,
                "say" to j("text" to "Burası yarının şehri!", "speaker" to "Robo"),
                "camera" to "close",
            ),
            j(
                "seconds" to 8,
                "actions" to arr(j("puppet" to "Robo", "motion" to "cheer")),
                "say" to j("text" to "Hadi keşfedelim!", "speaker" to "Robo", "delay" to 1),
                "camera" to "wide",
                "effect" to "confetti",
                "sfx" to arr(j("sfx" to "ui_tada", "at" to 0.5)),
                "transition" to "fade",
            ),
        )
        // Taken before the storyboard call so the undo check can compare frame counts.
        val before = OpsHub.snapshot(pid)
        val cast = arr(j("kind" to "robo", "name" to "Robo", "x" to 260, "y" to 640, "height" to 300))
        val r = json(storyboardC(s, calls, "storyboard", j("cast" to cast, "beats" to beats)))
        val p = OpsHub.snapshot(pid)
        // At 12 fps the beats of 8, 6, 9, 7 and 8 seconds give 96 + 72 + 108 + 84 + 96 = 456
        // frames.
        check(r.getInt("frame_count") == 456 && p.frames.size == 456) { "kare sayısı ${r.getInt("frame_count")}" }
        val bs = r.getJSONArray("beats")
        val ranges = (0 until bs.length()).map { bs.getJSONObject(it).getJSONArray("frames").let { a -> a.getInt(0) to a.getInt(1) } }
        // Each range is inclusive and starts where the previous one ended; for example, beat 2
        // covers 96..167, which is 72 frames.
        check(ranges == listOf(0 to 95, 96 to 167, 168 to 275, 276 to 359, 360 to 455)) { "vuruş aralıkları $ranges" }
        val modes = (0 until bs.length()).map { bs.getJSONObject(it).getString("camera") }
        // Beats without a camera field are expected to follow when they walk and hold otherwise.
        check(modes == listOf("follow", "hold", "follow", "close", "wide")) { "kamera kipleri $modes" }

        val state = EditorState(p, OpsHub.store).also { it.frozen = true }
        val fx = listOf(0, 95, 120, 167, 275, 300, 455).associateWith { f ->
            val feet = McpTools.puppetFeet(state, 0, f)!!
            feet[0]
        }
        // walk_to reaches x 1500 by the end of beat 1, and walk_by adds 1250, so beat 3 must end
        // near 2750.
        check(abs(fx.getValue(95) - 1500f) < 25f && abs(fx.getValue(275) - 2750f) < 40f) { "yürüyüş: $fx" }
        // The puppet must stay put while it talks, in beat 2 and across beats 4 and 5.
        check(abs(fx.getValue(120) - fx.getValue(167)) < 20f &&
            abs(fx.getValue(300) - fx.getValue(455)) < 20f) { "konuşurken kaydı: $fx" }
        // Only the two walking beats create follow segments.
        check(p.camFollow.size == 2) { "takip ${p.camFollow.size}" }
        val cam = (0 until 456).map { fi -> CameraFollow.cameraAt(p, p.timeOf(fi))!! }
        check(abs(cam[110][0] - cam[160][0]) < 1f) { "hold: kamera kaydı ${cam[110][0]} → ${cam[160][0]}" }
        // Component 2 must go above 1.5 for close and stay below 1.05 for wide.
        check(cam[300][2] > 1.5f && cam[400][2] < 1.05f) { "close/wide yakınlık ${cam[300][2]} / ${cam[400][2]}" }
        check(cam[90][0] - cam[0][0] > 500f && cam[270][0] - cam[170][0] > 600f) {
            "takip kaymadı ${cam[0][0]} ${cam[90][0]} ${cam[170][0]} ${cam[270][0]}"
        }
        for (fi in listOf(0, 50, 95, 130, 200, 275, 320, 420)) {
            val v = McpContent.viewRect(p, fi)
            val w = SceneWorld.rect(p)
            // The framing may leave the world by at most 2 units on either side.
            check(v.left >= w.l - 2f && v.right <= w.r + 2f) { "kare $fi kadraj dünya dışında $v" }
        }

        val b2 = bs.getJSONObject(1).getJSONArray("say").getJSONObject(0)
        val b2id = b2.getString("bubble_id")
        val on = (0 until p.frames.size).filter { fi ->
            p.frames[fi].layers.flatten().any { el -> el.id == b2id } }
        // A bubble must show exactly for its own beat and no longer.
        check(on.first() == 96 && on.last() == 167) { "balon 2 kareleri ${on.first()}..${on.last()}" }
        val bubbleLayers = p.frames[100].layers.indices.filter { li ->
            p.frames[100].layers[li].any { it is TextEl && it.bubble != Bubble.NONE } }.toSet()
        val b5 = bs.getJSONObject(4).getJSONArray("say").getJSONObject(0)
        // Beat 5 starts at frame 360, and a delay of one second at 12 fps moves the bubble to 372.
        check(b5.getJSONArray("frames").getInt(0) == 372) { "gecikmeli balon ${b5.getJSONArray("frames")}" }
        for (fi in listOf(100, 300, 400)) {
            val e = p.frames[fi].layers.flatten().filterIsInstance<TextEl>().first { it.bubble != Bubble.NONE }
            val v = McpContent.viewRect(p, fi)
            check(e.x - e.bw / 2 >= v.left - 2 && e.x + e.bw / 2 <= v.right + 2) { "kare $fi balon kadraj dışında" }
        }
        // Every speech bubble must share one layer across all frames.
        val count = p.layers.count { l -> p.frames.any { f -> f.layers[p.layers.indexOf(l)].any { it is TextEl && it.bubble != Bubble.NONE } } }
        check(count == 1 && bubbleLayers.size == 1) { "balonlar tek katmanda değil" }

        // There are three sfx entries, one clip each.
        check(p.music == MusicTrack.HAPPY.res && p.clips.size == 3) { "ses: ${p.music} ${p.clips.size}" }
        check(p.fx.single().kind == "confetti" && McpTools.frameOf(p, p.fx[0].start) == 360) { "efekt" }
        val fade = p.layers.indexOfFirst { it.name == tr("Geçiş") }
        // The fade layer must be topmost so that it covers everything else.
        check(fade == p.layers.lastIndex && p.tracks.any { it.layer == p.layers[fade].id }) { "karartma katmanı" }
        val fs = KeyAnim.layerAt(p, p.layers[fade].id, p.timeOf(360))
        // At frame 360 the fade must be fully dark, and in the middle of beat 3 it must be clear.
        check((fs?.get(4) ?: 0f) > 0.95f && (KeyAnim.layerAt(p, p.layers[fade].id, p.timeOf(200))?.get(4) ?: 1f) < 0.01f) {
            "karartma opaklığı"
        }

        val sheetSt = call(s, "render_contact_sheet", j(
            "frames" to arr(0, 48, 95, 110, 150, 200, 275, 300, 340, 365, 400, 455),
            "columns" to 4, "cell_width" to 320,
        ))
        val sheet = png(sheetSt)
        outDirs(sceneDir).forEach { d -> File(d, "p2_storyboard_sheet.png").writeBytes(sheet) }
        for ((i, fi) in listOf(48, 130, 230, 320, 420).withIndex()) {
            val img = png(call(s, "render_frame", j("frame" to fi, "width" to 960)))
            outDirs(sceneDir).forEach { d -> File(d, "p2_storyboard_beat${i + 1}_f$fi.png").writeBytes(img) }
            val bmp = Bitmap.decode(img)!!
            // Less than 1% magenta means the panorama covered the background.
            check(magenta(pixels(bmp)) < 0.01f) { "kare $fi zemin boş (pembe-mor ${magenta(pixels(bmp))})" }
            bmp.recycle()
        }

        // A single undo must revert the whole storyboard.
        val u = json(call(s, "undo", JSONObject()))
        val back = OpsHub.snapshot(pid)
        check(
            u.getString("undone") == tr("Senaryo") && back.frames.size == before.frames.size &&
                back.rig.puppets.isEmpty() && back.camFollow.isEmpty() && back.clips.isEmpty(),
        ) { "undo: ${back.frames.size} kare" }

        // Misspelled or invalid nested fields must be rejected with a helpful message.
        val m = fail(s, "storyboard", j("beats" to arr(j("secondz" to 2))))
        check("Did you mean 'seconds'" in m) { "iç içe alan denetimi: $m" }
        val m1 = fail(s, "storyboard", j("beats" to arr(j("say" to j("txt" to "a")))))
        check("'beats[0].say.txt'" in m1) { "say alanı: $m1" }
        val m2 = fail(s, "storyboard", j("beats" to arr(j("frames" to 4, "camera" to "zoomy"))))
        check("camera must be one of" in m2) { "kamera kipi: $m2" }
        val m3 = fail(s, "storyboard", j(
            "cast" to arr(j("kind" to "robo", "heigth" to 3)), "beats" to arr(j("frames" to 4))))
        check("'cast[0].heigth'" in m3 && "height" in m3) { "cast alanı: $m3" }
        val m4 = fail(s, "storyboard", j("beats" to arr(
            j("frames" to 4, "actions" to arr(j("puppet" to "x", "walkto" to j("x" to 1)))))))
        check("walk_to" in m4) { "eylem alanı: $m4" }

        // Applies the storyboard again after the undo, so the project keeps its content.
        call(s, "storyboard", j("cast" to cast, "beats" to beats))
        return "hikâye ${calls.element} çağrıda (create_project + set_background + storyboard; " +
            "incelemede ~90), 456 kare / 5 vuruş $ranges, kamera $modes, 2 takip, tek geri alma"
    }
}
