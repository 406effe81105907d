package com.dorviren.jointo

import java.io.File

object McpP2Test {

    private val made = mutableListOf<String>()

    /** add_voice + seslendirme: kareler, a/briz anahtarlı ağız, geri alınabilir balon bloğu. */
    private fun voice(sceneDir: File): String {
        val s = session()
        val pid = json(call(s, "create_project", j("name" to "Seslendirme",
            "fps" to 12, "frames" to 12, "background" to "#FFF4E0"))).getString("project_id")
        made += pid
        val robo = json(call(s, "add_puppet", j("kind" to "robo", "name" to "Robo",
            "x" to 640, "y" to 660, "height" to 420))).getString("puppet_id")

        val (wav, how) = turkishVoice("Merhaba! Ben Robo. Yarının şehrine hoş geldin.",
            "robo-merhaba")
        val r = json(call(s, "add_voice", j("path" to wav.absolutePath,
            "puppet" to robo, "frame" to 6, "text" to "Merhaba! Ben Robo.")))
        val p = OpsHub.snapshot(pid)
        // single() throws unless the new project holds exactly one clip. Puppet index 0 is Robo,
        // the only puppet added.
        val clip = p.clips.single() as AudioClip
        check(clip.puppet == 0 && clip.env.isNotEmpty() && clip.duration > 1f) {
            "klip ${clip.puppet} ${clip.env.size} ${clip.duration}"
        }
        val fr = r.getJSONArray("frames")
        // The end frame may fall up to 2 frames short of start plus duration times 12 fps. For
        // example, a 1.5 s clip starting at frame 6 must end at frame 22 or later.
        check(fr.getInt(0) == 6 && fr.getInt(1) >= 6 + (clip.duration * 12).toInt() - 2
            && p.frames.size >= fr.getInt(1) + 1) { "kareler $fr / ${p.frames.size}" }

        // Ağız: robo'nun kendi ağzı kullanılır, yeni ağız eklenmez
        check(r.getInt("mouth_parts") >= 1 && !r.getBoolean("mouth_added")) { "ağız (robo'nun kendi ağzı): $r" }
        val keys = r.getJSONArray("mouth_keys")
        check(r.getInt("mouth_open_frames") >= 4 && keys.length() >= 3) { "ağız anahtarları $keys" }

        // karelerin farklı açılış seviyelerinde farklı çizilmeli
        val open = Voice.mouthKeys(p, clip).filter { it.second > 0.4f }.map { it.first.toInt() }
        // Frame 0 is appended as a fallback, so closed.first() exists even when no key falls below
        // 0.01. Speech starts at frame 6, so the mouth is closed at frame 0.
        val closed = Voice.mouthKeys(p, clip).filter { it.second < 0.01f }.map { it.first.toInt() } + listOf(0)
        check(open.isNotEmpty()) { "açık ağız karesi yok" }
        val a = pixels(Renderer.bitmap(p, open.first(), 640, 360))
        val b = pixels(Renderer.bitmap(p, closed.first(), 640, 360))
        // Both bitmaps are rendered at 640x360, so the pixel arrays line up index for index. More
        // than 40 changed pixels counts as a visible mouth change.
        val diff = a.indices.count { a[it] != b[it] }
        check(diff > 40) { "ağız çizimi değişmedi ($diff piksel)" }

        // balon bloğu konuşma kareleriyle aynı aralıkta olmalı
        val bid = r.getString("bubble_id")
        val on = p.frames.indices.filter { fi -> p.frames[fi].layers.flatten().any { it.id == bid } }
        // first() throws if the bubble appears on no frame. The bubble must cover exactly the
        // frame range that add_voice returned.
        check(on.first() == fr.getInt(0) && on.last() == fr.getInt(1)) {
            "balon ${on.first()}..${on.last()} ≠ $fr"
        }

        // kontakt sayfası: ilk kare, açık ağız kareleri ve son konuşma karesi
        val sheet = png(call(s, "render_contact_sheet", j("frames" to arr(0, open.first(),
            open.getOrElse(3) { open.first() }, fr.getInt(1)), "columns" to 4, "cell_width" to 320)))
        for (d in outDirs(sceneDir)) File(d, "p2_voice_sheet.png").writeBytes(sheet)

        // maskotun ağzı yok: add_voice ona ağız eklemeli
        val parts = mascotParts()
        val sk = json(call(s, "skin_puppet", j("name" to "Sesli Maskot",
            "parts" to j("head" to parts.getValue("head").absolutePath,
                "body" to parts.getValue("body").absolutePath), "x" to 300, "y" to 660, "save" to false)))
        val r2 = json(call(s, "add_voice", j("path" to wav.absolutePath,
            "puppet" to sk.getString("puppet_id"))))
        check(r2.getBoolean("mouth_added") && r2.getInt("mouth_parts") == 1
            && r2.getInt("mouth_open_frames") > 0) { "maskot ağzı: $r2" }

        // anlatıcı (puppet yok): yalnız balon bloğu, ağız anahtarı yok
        val r3 = json(call(s, "add_voice", j("path" to wav.absolutePath, "text" to "Bir varmış bir yokmuş")))
        check(!r3.has("mouth_keys") && r3.has("bubble_id")) { "anlatıcı: $r3" }

        // bozuk dosya: açık hata
        val bad = File(getDir(), "bozuk.wav").apply { writeText("ses değil") }
        check("not a readable audio" in fail(s, "add_voice", j("path" to bad.absolutePath))) { "bozuk dosya" }

        // editörde eklenen ses: klip + balon tek geri alma adımı
        val ep = Templates.create(TemplateKind.BLANK, "Editör sesi", Aspect.LANDSCAPE, 12, -1, null)
        McpTools.ensureFrames(ep, 48)
        OpsHub.store.save(ep); made += ep.id
        val st = EditorState(ep, OpsHub.store)
        st.addPuppet(PuppetKind.ROBO)
        val n0 = ep.clips.size
        check(st.addVoiceFile(wav, 0, "Selam!")) { "editör ekleyemedi: ${st.message}" }
        val bubbleIn = ep.frames[0].layers.flatten().any { (it as? TextEl)?.text == "Selam!" }
        check(ep.clips.size == n0 + 1 && (ep.clips.last() as AudioClip).puppet == 0
            && (ep.clips.last() as AudioClip).env.isNotEmpty()
            && bubbleIn) { "editör klibi / balonu" }
        // A single undo must remove both the clip and the bubble. The puppet stays, because
        // addPuppet was its own step.
        st.undo()
        check(ep.clips.size == n0 && ep.rig.puppets.size == 1 && ep.frames[0].layers.flatten()
            .none { (it as? TextEl)?.text == "Selam!" }) { "editör geri alma tek adım değil" }

        // speak_text: yalnız TTS varsa denenir
        var tts = ""
        // Without TTS this block is skipped, and the summary ends with an empty suffix.
        if (Tts.available) {
            call(s, "enable_profile", j("profile" to "studio"))
            val t = json(call(s, "speak_text", j("text" to "Saat 14:30'da 3 kukla sahnede.",
                "seed" to 0)))
            // Digits are spelled out before speaking. "Saat 14:30'da 3 kukla sahnede." becomes the
            // 7 words "saat on dört otuzda üç kukla sahnede".
            check(File(t.getString("path")).length() > 1000
                && t.getString("spoken").startsWith("saat on dört otuzda üç kukla")
                && t.getJSONArray("words").length() == 7) { "speak_text: $t" }
            // ve doğrudan sahneye: klip + ağız anahtarları + balon tek çağrıda
            val n1 = OpsHub.snapshot(pid).clips.size
            val t2 = json(call(s, "speak_text", j("text" to "Merhaba, ben Robo!", "add" to true,
                "puppet" to robo, "frame" to 0, "bubble" to true)))
            val p2 = OpsHub.snapshot(pid)
            val c2 = p2.clips.last() as AudioClip
            check(p2.clips.size == n1 + 1 && c2.puppet == 0 && c2.env.isNotEmpty()
                && t2.getJSONObject("placed").getInt("mouth_open_frames") >= 3
                && t2.getJSONObject("placed").has("bubble_id")) { "speak_text add: $t2" }
            tts = "; speak_text ${t2.getDouble("seconds")} sn, ağız açık ${t2.getJSONObject("placed").getInt("mouth_open_frames")} kare"
        }

        return "$how ${"%.1f".format(clip.duration)} sn: kareler $fr, ağız açık ${r.getInt("mouth_open_frames")} kare, " +
            "anahtarlar ${keys.length()}, çizim farkı $diff px; maskota ağız eklendi; editör tek adım$tts"
    }

}
