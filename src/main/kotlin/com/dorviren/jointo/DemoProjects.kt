/*
 * Builds three demo projects from blank landscape templates. Each method wraps the new Project in
 * an EditorState over OpsHub.store, adds one puppet, drives its placement and motion through
 * McpContent with JSON arguments, then sets a starting frame or layer. The puppet must be added
 * first, since the later calls address it as index 0 or by p.rig.puppets[0].id.
 */
package com.dorviren.jointo

import org.json.JSONObject

/** Demo projeleri. */
object DemoProjects {

    /** Parallaks: gökyüzü, şehir ve yol katmanları; yürüyüş + kamera takibi.
     *  (3600 px geniş dünya.) */
    fun parallax(): Project {
        val p = Templates.create(TemplateKind.BLANK, tr("Derinlik katmanları"), Aspect.LANDSCAPE, 12, -0x652701, null)
        // The world is 3600 by 720, wide enough for the 2600 px walk below to stay inside it.
        p.world = WorldRect(0f, 0f, 3600f, 720f)
        val (sky, city, road) = McpP2Test.parallaxImages()
        // Sky gets depth 0.1, city 0.4 and road 1.0; only the road, with depth >= 1, passes 140 to
        // addLayer, the others pass null.
        for ((f, depth) in listOf(sky to 0.1f, city to 0.4f, road to 1.0f)) {
            val (path, w, h) = OpsHub.store.importImage(f, p.id) ?: continue
            // A file named px-city.png gives the label text "Zemin · city".
            Parallax.addLayer(p, path, w, h, depth,
                trf("Zemin · %s", f.nameWithoutExtension.removePrefix("px-")),
                if (depth >= 1f) 140f else null)
        }
        val st = EditorState(p, OpsHub.store)
        st.addPuppet(PuppetKind.CAT)
        McpContent.placePuppet(st, 0, JSONObject().put("x", 300).put("y", 700).put("height", 260))
        // The line is relative, so the cat starting at x 300 moves 2600 px right over 96 frames
        // from frame 0, ending near x 2900.
        McpContent.pathIn(st, JSONObject()
            .put("target", p.rig.puppets[0].id).put("start", 0).put("frames", 96)
            .put("shape", JSONObject().put("type", "line")
                .put("to", JSONObject().put("x", 2600).put("y", 0)).put("relative", true)))
        McpContent.cameraFollowIn(st, JSONObject().put("puppet", p.rig.puppets[0].id))
        st.layerIndex = 1
        return p
    }

    /** Seslendirme: Türkçe ses klibiyle konuşan robot. */
    fun voice(): Project {
        val p = Templates.create(TemplateKind.BLANK, tr("Seslendirme"), Aspect.LANDSCAPE, 12, -0xb20, Scene.MEADOW.res)
        McpTools.ensureFrames(p, 12)
        val st = EditorState(p, OpsHub.store)
        st.addPuppet(PuppetKind.ROBO)
        McpContent.placePuppet(st, 0, JSONObject().put("x", 640).put("y", 680).put("height", 420))
        val line = "Merhaba! Ben Robo. Yarının şehrine hoş geldin."
        val (wav) = McpP2Test.turkishVoice(line, "demo-robo")
        Voice.place(st, Voice.clipFrom(wav, p.id, 0, 0.5f, "Robo: Merhaba"), "Merhaba! Ben Robo.", null, true, true)
        st.frameIndex = 10
        return p
    }

    /** Kendi karakterin: maskot parçalarından özel görünüm ve yürüyüş yolu. */
    fun skin(): Project {
        val parts = McpP2Test.mascotParts()
        val skin = Skins.create(tr("Turuncu"), mapOf(
            "head" to parts.getValue("head"),
            "torso" to parts.getValue("body"),
            "left_thigh" to parts.getValue("leg"))).apply {
            mouth = floatArrayOf(0.5f, 0.74f, 0.28f)
        }
        // An existing library skin with the same name is reused, so repeated calls do not save
        // duplicates.
        val saved = SkinLibrary.find(skin.name) ?: SkinLibrary.save(skin)
        val p = Templates.create(TemplateKind.BLANK, tr("Kendi karakterin"), Aspect.LANDSCAPE, 12, -0xb1018, Scene.MEADOW.res)
        val st = EditorState(p, OpsHub.store)
        st.addSkin(saved)
        McpContent.placePuppet(st, 0, JSONObject().put("x", 360).put("y", 680).put("height", 380))
        McpContent.pathIn(st, JSONObject()
            .put("target", p.rig.puppets[0].id).put("start", 0).put("frames", 36)
            .put("shape", JSONObject().put("type", "line")
                .put("to", JSONObject().put("x", 560).put("y", 0)).put("relative", true)))
        st.frameIndex = 6
        return p
    }
}
