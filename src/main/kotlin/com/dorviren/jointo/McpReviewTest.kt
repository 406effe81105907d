/*
 * Runs end-to-end checks against the in-process MCP server. Each scenario opens a session, drives
 * tools through JSON-RPC requests built by req, and verifies the JSON, rendered pixels or project
 * snapshots that come back. run passes every scenario to a caller-supplied check callback, which
 * gets a label and a lambda returning a short summary; afterwards run deletes every project
 * recorded in made, even when a scenario throws. call and fail are the two gateways: call demands
 * success and returns the result object, while fail demands an error and returns its message.
 * httpSecurity and bridgeRotate exercise the HTTP transport and a child stdio bridge process, need
 * the HTTP server, and are not called from run.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import com.dorviren.jointo.gfx.Canvas
import com.dorviren.jointo.gfx.Paint
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.attribute.AclFileAttributeView
import java.nio.file.attribute.PosixFilePermissions
import java.util.Base64
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * mcp 1.4 inceleme kontrolleri.
 */
internal object McpReviewTest {
    /**
     * Request id counter shared by all sessions. req pre-increments it, so the first request gets
     * id 1001 and each later request gets the next integer.
     */
    private var rid = 1000
    /**
     * Builds a JSON-RPC 2.0 request. params defaults to an empty object, so requests such as
     * tools/list still carry a params field.
     */
    private fun req(m: String, p: JSONObject = JSONObject()) =
        JSONObject().put("jsonrpc", "2.0").put("id", ++rid).put("method", m).put("params", p)

    /**
     * Creates a fresh session and sends initialize on it. The response is discarded, so a failed
     * handshake is not checked here.
     */
    private fun session(): McpSession {
        val s = McpServer.newSession()
        McpServer.handle(req("initialize", JSONObject()
            .put("protocolVersion", "2025-06-18").put("capabilities", JSONObject())
            .put("clientInfo", JSONObject().put("name", "review140").put("version", "1"))), s)
        return s
    }

    /**
     * Sends tools/call and returns the result object only on full success. A null reply, a
     * JSON-RPC error object and a result flagged isError each throw IllegalStateException through
     * error(), with the tool name in the message.
     */
    private fun call(s: McpSession, tool: String, args: JSONObject): JSONObject {
        val r = McpServer.handle(req("tools/call", JSONObject().put("name", tool).put("arguments", args)), s)
            ?: error("yanıt yok")
        r.optJSONObject("error")?.let { error("$tool: ${it.optString("message")}") }
        val res = r.getJSONObject("result")
        if (res.optBoolean("isError")) error("$tool hata: ${text(res)}")
        return res
    }

    /**
     * The mirror of call, for expected failures. It returns the JSON-RPC error message if there is
     * one, otherwise the text of a result flagged isError. A successful result throws, quoting at
     * most 200 characters of its text.
     */
    private fun fail(s: McpSession, tool: String, args: JSONObject): String {
        val r = McpServer.handle(req("tools/call", JSONObject().put("name", tool).put("arguments", args)), s)
            ?: error("yanıt yok")
        r.optJSONObject("error")?.let { return it.optString("message") }
        val res = r.getJSONObject("result")
        if (!res.optBoolean("isError")) error("$tool hata vermedi: ${text(res).take(200)}")
        return text(res)
    }

    /**
     * Returns the text of the first content item whose type is text. first throws
     * NoSuchElementException when there is none.
     */
    private fun text(res: JSONObject): String =
        (0 until res.getJSONArray("content").length())
            .map { res.getJSONArray("content").getJSONObject(it) }
            .first { it.optString("type") == "text" }.getString("text")

    /**
     * Parses the tool's text reply as a JSON object, so it applies only to tools that answer with
     * JSON text.
     */
    private fun json(res: JSONObject): JSONObject = JSONObject(text(res))

    /**
     * Turns pairs into a JSONObject. A null value is stored as JSONObject.NULL because org.json
     * drops a key that is put with plain null; this way the server still sees the argument.
     */
    private fun pairsToJson(vararg kv: Pair<String, Any?>): JSONObject =
        JSONObject().apply { kv.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }

    /**
     * Decodes the first image content item from base64 PNG and copies all its pixels into one
     * row-major IntArray, using the width as the row stride. The width is returned too, so callers
     * can index pixel (x, y) as y * width + x.
     */
    private fun pixels(res: JSONObject): Pair<IntArray, Int> {
        val img = (0 until res.getJSONArray("content").length())
            .map { res.getJSONArray("content").getJSONObject(it) }.first { it.optString("type") == "image" }
        val b = Bitmap.decode(Base64.getDecoder().decode(img.getString("data"))) ?: error("PNG çözülemedi")
        val px = IntArray(b.width * b.height)
        b.getPixels(px, 0, b.width, 0, 0, b.width, b.height)
        return px to b.width
    }

    /**
     * Fraction of pixels close to pure magenta, read from the ARGB ints channel by channel. For
     * example, 0xFFFF00FF gives r=255, g=0, b=255 and counts, while 0xFF1565C0 has r=21 and does
     * not. An empty array divides 0 by 0 and returns NaN.
     */
    private fun magenta(px: IntArray): Float {
        val m = px.count { pix ->
            val r = (pix shr 16) and 0xFF; val g = (pix shr 8) and 0xFF; val b = pix and 0xFF
            r > 230 && g < 40 && b > 230
        }
        return m.toFloat() / px.size
    }

    /** 10 sütun, 1000×200 geniş pano PNG. */
    private fun panoPng(): ByteArray {
        // The stripes cover every pixel, so any magenta in a later render comes from the project
        // background. The bitmap is recycled only after McpTools.png has produced the bytes.
        val bmp = Bitmap.createBitmap(1000, 200, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(1)
        for (i in 0 until 10) {
            p.color = if (i % 2 == 0) 0xFF2E7D32.toInt() else 0xFF1565C0.toInt()
            c.drawRect(i * 100f, 0f, i * 100f + 100f, 200f, p)
        }
        return McpTools.png(bmp).also { bmp.recycle() }
    }

    /**
     * Ids of projects created through project or openedInEditor. run deletes their saved JSON
     * files in its finally block and then clears the list.
     */
    private val made = mutableListOf<String>()
    /**
     * Creates a project through create_project with the name plus any extra arguments, records its
     * id in made for cleanup and returns it. made.last() is therefore the most recent project.
     */
    private fun project(s: McpSession, name: String, vararg extra: Pair<String, Any?>): String {
        val res = call(s, "create_project", pairsToJson("name" to name, *extra))
        val id = json(res).getString("project_id")
        made += id
        return id
    }

    /**
     * Scenarios run in this order and share the rid counter and the made list. How a thrown
     * failure is reported is left to the check callback.
     */
    fun run(sceneDir: File, check: (String, () -> String) -> Unit) {
        try {
            check("mcp 1.4 inceleme Ek 8: araç ipuçları (destructive / readOnly / idempotent / openWorld)") { hints() }
            check("mcp 1.4 inceleme Ek 1: pano + world görsel oranından") { pano(sceneDir) }
            check("mcp 1.4 inceleme Ek 2: add_path son kareden sonra") { pathAfterEnd() }
            check("mcp 1.4 inceleme Ek 3: kamera anahtarları (listele, sil, kare silinince temizlik, step)") { cameraKeys() }
            check("mcp 1.4 inceleme Ek 4: ekrana sabit hava efektleri, kamera merkezli varsayılan konum") { effects(sceneDir) }
            check("mcp 1.4 inceleme Ek 5: bilinmeyen alan → hata + geçerli alanlar + öneri") { unknownArgs() }

            check("mcp 1.4 inceleme P1: balon anchor speaker + width auto") { bubbles(sceneDir) }
            check("mcp 1.4 inceleme P1: tek proje adresi, özet kare aralıkları, birim kare") { addressing() }
            check("mcp 1.4 inceleme P1: import_asset (base64, içerik türü, SSRF) + export kaynağı") { assets() }
            check("mcp 1.4 inceleme P1: araç profilleri, tools/list boyutu, list_changed") { profiles() }
            check("mcp 1.4 inceleme P1: create_project opened_in_editor (editör kancası)") { openedInEditor() }
        } finally {
            // Deletes each created project's file under AppDirs.files/projects. File.delete
            // returns false rather than throwing if the file is already gone.
            made.forEach { File(AppDirs.files, "projects/$it.json").delete() }
            made.clear()
        }
    }

    // ── araç ipuçları ──
    private fun hints(): String {
        val s = session()
        // Enabling core and all makes tools/list cover the whole catalogue, so the annotations of
        // every tool are inspected.
        McpServer.setProfiles(s, setOf("core", "all"))
        val tools = McpServer.handle(req("tools/list"), s)!!.getJSONObject("result").getJSONArray("tools")
        // Maps each tool name to its annotations object. getJSONObject throws if a listed tool
        // lacks annotations, and a repeated name would keep only the last entry.
        val ann = (0 until tools.length()).associate {
            tools.getJSONObject(it).let { t -> t.getString("name") to t.getJSONObject("annotations") }
        }

        // destructiveHint is read with a default of true, following the MCP rule that an
        // unannotated tool counts as destructive. A tool with readOnlyHint true is excluded
        // regardless.
        val destructive = ann.filter { (_, a) -> a.optBoolean("destructiveHint", true) && !a.optBoolean("readOnlyHint") }.keys
        val mustDestroy = listOf(
            "delete_element", "delete_frames", "delete_puppet", "delete_camera_key",
            "apply_ops", "resize_project", "undo", "update_element", "export",
        )
        mustDestroy.forEach {
            // check here is Kotlin's standard check, so a missing hint throws
            // IllegalStateException with the given message and ends this scenario.
            check(it in destructive) { "$it destructiveHint taşımıyor" }
        }
        val mustNot = listOf("add_puppet", "add_shape", "add_text", "create_project", "render_frame", "list_projects")
        mustNot.forEach {
            check(it !in destructive) { "$it yıkıcı görünüyor" }
        }

        val ro = ann.filter { it.value.optBoolean("readOnlyHint") }.keys
        // Every tool whose name starts with list_, get_, render_ or describe_ must carry
        // readOnlyHint. The failure message names the ones that do not.
        val shouldRo = ann.keys.filter { it.startsWith("list_") || it.startsWith("get_") || it.startsWith("render_") || it.startsWith("describe_") }
        check(shouldRo.all { it in ro }) { "readOnly eksik: ${shouldRo - ro}" }

        // Dışarıya bağlanan araçlar: asset içeri alma, yazı tipi, ikon, ayar / dışa aktarma / işbirliği araçları.
        val ow = setOf("import_asset", "search_fonts", "ensure_font", "set_doc_font",
            "search_icons", "insert_icon") + McpSettings.OPEN_WORLD + McpExportShare.OPEN_WORLD + McpCollab.OPEN_WORLD
        // openWorldHint also defaults to true when absent, so any tool without an explicit false
        // lands in this set. The check demands exact equality, so an extra open-world tool and a
        // missing one both fail.
        val openWorld = ann.filter { it.value.optBoolean("openWorldHint", true) }.keys
        check(openWorld == ow) { "openWorld: ${openWorld - ow}" }

        // A missing idempotentHint reads as false, so set_pose needs the hint set explicitly while
        // add_shape must lack it or have it false.
        check(ann.getValue("set_pose").optBoolean("idempotentHint") &&
            !ann.getValue("add_shape").optBoolean("idempotentHint")) { "idempotent" }
        return "${destructive.size} yıkıcı, ${ro.size} salt okunur / ${ann.size} araç"
    }

    // ── pano ──
    private fun pano(sceneDir: File): String {
        val s = session()
        // The magenta background lets magenta() measure any area the pano fails to cover after
        // rendering.
        project(s, "Pano", "aspect" to "landscape", "fps" to 12, "background" to "#FF00FF")
        val asset = json(call(s, "import_asset", pairsToJson(
            "data" to Base64.getEncoder().encodeToString(panoPng()), "name" to "pano.png"))).getString("asset")
        val bg = json(call(s, "set_background", pairsToJson("image" to asset, "mode" to "pano")))
        val world = bg.getJSONObject("world")
        // World bounds come from the image aspect. At the world height of 720, the 1000×200 image
        // (5:1) spans 720 × 5 = 3600, so r must be within 1 of 3600 while l stays 0.
        check(world.getDouble("l") == 0.0 && abs(world.getDouble("r") - 3600.0) < 1.0 &&
            world.getDouble("b") == 720.0) { "world: $world" }

        // Adds three frames so that frames 1 to 3 can each get their own camera x.
        call(s, "add_frames", pairsToJson("count" to 3))

        val xs = listOf(800, 1600, 2400)
        var warn = ""
        // Keeps the last non-empty warning. ifEmpty returns the previous value when a reply has no
        // warning, so a warning from an earlier frame is not overwritten by a later empty one.
        xs.forEachIndexed { i, x -> warn = json(call(s, "set_camera", pairsToJson("frame" to i + 1, "x" to x)))
            .optString("warning").ifEmpty { warn } }

        // Renders frames 1 to 3 at width 640 and measures the magenta share of each, giving one
        // value per camera x.
        val magentas = xs.indices.map { magenta(pixels(call(s, "render_frame",
            pairsToJson("frame" to it + 1, "width" to 640))).first) }

        // Saves the contact sheet of the three frames into sceneDir. It reads the image data from
        // the first content item.
        File(sceneDir, "inceleme_pano.png").apply {
            writeBytes(Base64.getDecoder().decode(
                call(s, "render_contact_sheet", pairsToJson("frames" to JSONArray(listOf(1, 2, 3))))
                    .getJSONArray("content").getJSONObject(0).getString("data")))
        }

        // Camera x 800 and 1600 must leave under 0.5% magenta, meaning the pano fills the view.
        check(magentas[0] < 0.005f && magentas[1] < 0.005f) { "pano kadrajı doldurmadı: $magentas" }
        // At x 2400 part of the view must show background, between 3% and 9% of pixels. One of the
        // set_camera replies must also warn that the camera is outside the world.
        check(magentas[2] in 0.03f..0.09f && "outside the world" in warn) {
            "x=2400: $magentas / '$warn'"
        }

        // Elle verilen daha geniş dünya pano yeniden kurulurken korunmalı.
        call(s, "update_element", pairsToJson("id" to "project",
            "props" to pairsToJson("world" to pairsToJson("l" to 0, "t" to 0, "r" to 6000, "b" to 720))))
        // After the world is widened by hand to r 6000, rebuilding the same pano must keep 6000
        // rather than recompute 3600 from the image.
        val keep = json(call(s, "set_background", pairsToJson("image" to asset, "mode" to "pano")))
            .getJSONObject("world")
        check(keep.getDouble("r") == 6000.0) { "geniş dünya korunmadı: $keep" }

        // world_width parametresi dünya genişliğini belirler.
        val ww = json(call(s, "set_background", pairsToJson("mode" to "pano", "world_width" to 4000)))
            .getJSONObject("world")
        // An explicit world_width of 4000 sets r directly. This call passes no image.
        check(ww.getDouble("r") == 4000.0) { "world_width: $ww" }

        // Percentages print with one decimal, so a fraction of 0.0042 prints as 0.4%.
        return "world 0..3600; boş kadraj ${magentas.joinToString { "%.1f%%".format(it * 100) }}; uyarı var"
    }

    // ── add_path son kareden sonra ──
    private fun pathAfterEnd(): String {
        val s = session()
        // 60 frames means indices 0 to 59, so start 60 lies just past the last frame.
        project(s, "Yol", "frames" to 60)
        val pup = json(call(s, "add_puppet", pairsToJson("kind" to "robo", "x" to 200, "y" to 640))).getString("puppet_id")

        val r = json(call(s, "add_path", pairsToJson(
            "target" to pup, "start" to 60, "frames" to 48,
            "shape" to pairsToJson("type" to "line", "to" to pairsToJson("x" to 580, "y" to 0), "relative" to true))))
        // 48 frames starting at 60 cover 60..107, so the project must grow to at least 108 frames.
        check(r.getInt("frame_count") >= 108 && r.getString("frames") == "60..107") { "yol: $r" }

        // Builds a frozen EditorState over a snapshot of the newest project, so puppetFeet can be
        // sampled at any frame.
        val st = EditorState(OpsHub.snapshot(made.last()), OpsHub.store).also { it.frozen = true }
        // Compares element 0 for puppet 0 at frame 59, before the path, and at frame 107, the
        // path's last frame. The 580-unit line must yield more than 450 of movement.
        val x0 = McpTools.puppetFeet(st, 0, 59)!![0]
        val x1 = McpTools.puppetFeet(st, 0, 107)!![0]
        check(x1 - x0 > 450f) { "kukla yürümedi: $x0 → $x1" }

        // turn:"face": sola yürürken kukla aynalanmalı.
        val f = json(call(s, "add_path", pairsToJson(
            "target" to pup, "start" to 120, "frames" to 12, "turn" to "face",
            "shape" to pairsToJson("type" to "line", "to" to pairsToJson("x" to -300, "y" to 0), "relative" to true))))
        // 12 frames starting at 120 require at least 132 frames. The reply is checked only for its
        // frame count.
        check(f.getInt("frame_count") >= 132) { "120" }
        val stf = OpsHub.snapshot(made.last())
        val root = stf.rig.puppets[0].root
        // Mirroring is read from the sx of the first puppet's root in the pose. It must be
        // negative at frame 130, during the leftward walk, and positive at frame 100. A missing
        // entry counts as 1.
        check((stf.frames[130].pose.sx[root] ?: 1f) < 0f && (stf.frames[100].pose.sx[root] ?: 1f) > 0f) {
            "turn face sola yürürken aynalamadı"
        }

        return "start 60 → kareler 60..107 eklendi; sola yürürken face = ayna (sx −1)"
    }

    // ── kamera anahtarları ──
    private fun cameraKeys(): String {
        val s = session()
        // Six frames give indices 0 to 5, and each gets one key with x = frame × 100.
        val pid = project(s, "Kamera", "frames" to 6)
        repeat(6) { call(s, "set_camera", pairsToJson("frame" to it, "x" to it * 100)) }

        val list = json(call(s, "list_camera_keys", JSONObject())).getJSONArray("keys")
        check(list.length() == 6) { "6 anahtar" }

        // Kareler silinince o karelerdeki kamera anahtarları da kalkmalı.
        val d = json(call(s, "delete_frames", pairsToJson("start" to 1, "count" to 5)))
        // Deleting frames 1..5 leaves only frame 0, so one key remains and five are reported
        // removed.
        val camSum = json(call(s, "get_project_summary", JSONObject())).getJSONObject("camera")
        check(camSum.getInt("keys") == 1 && d.getInt("keys_removed") == 5) {
            "silme sonrası: $camSum / $d"
        }
        // Kareleri geri ekle, kamerayı temizle ve yeniden anahtarla.
        call(s, "add_frames", pairsToJson("count" to 5))
        call(s, "set_camera", pairsToJson("clear" to true))
        repeat(6) { call(s, "set_camera", pairsToJson("frame" to it, "x" to it * 100)) }
        // Removes frames 1 and 2 together with their keys. The keys at 3, 4 and 5 then move to 1,
        // 2 and 3.
        call(s, "delete_frames", pairsToJson("start" to 1, "count" to 2))

        // Silinen karelerden sonraki anahtarlar öne kaymalı; araya eklenen kareler onları geri itmeli.
        val keysAfter = json(call(s, "list_camera_keys", JSONObject())).getJSONArray("keys")
        val xs = (0 until keysAfter.length()).map { keysAfter.getJSONObject(it).let { k -> k.getInt("frame") to k.getDouble("x").toInt() } }
        // The expected pairs follow from that shift: (0,0) stays, (3,300) becomes (1,300), (4,400)
        // becomes (2,400), and (5,500) becomes (3,500).
        check(xs == listOf(0 to 0, 1 to 300, 2 to 400, 3 to 500)) { "kaydırma: $xs" }
        // Inserting two frames after frame 0 pushes the key at frame 1 to frame 3.
        call(s, "add_frames", pairsToJson("count" to 2, "after" to 0))
        val k2 = json(call(s, "list_camera_keys", JSONObject())).getJSONArray("keys")
        check(k2.getJSONObject(1).getInt("frame") == 3) { "ekleme kaydırması: $k2" }

        // Tekli / aralık / toplu silme.
        check(json(call(s, "delete_camera_key", pairsToJson("frame" to 3))).getInt("removed") == 1) { "kare sil" }
        // Keys now sit at 0, 3, 4 and 5. Deleting frame 3 removes one, the range 4..5 removes two,
        // and all clears the last one at 0.
        check(json(call(s, "delete_camera_key", pairsToJson("frames" to pairsToJson("from" to 4, "to" to 5)))).getInt("removed") == 2) { "aralık sil" }
        check(json(call(s, "delete_camera_key", pairsToJson("all" to true))).getInt("camera_keys") == 0) { "hepsini sil" }

        // step: anahtarın değeri sonraki anahtara kadar sabit kalır.
        call(s, "set_camera", pairsToJson("frame" to 0, "x" to 0, "ease" to "step"))
        // Two step keys: x 0 at frame 0 and x 300 at frame 3.
        call(s, "set_camera", pairsToJson("frame" to 3, "x" to 300, "ease" to "step"))
        val st = OpsHub.snapshot(pid)
        // cameraAt takes a time, so frames are converted with timeOf. With step easing, frame 2
        // must still hold 0 instead of an interpolated value, and frame 3 must be exactly 300.
        val at3 = CameraFollow.cameraAt(st, st.timeOf(3))!!
        val at2 = CameraFollow.cameraAt(st, st.timeOf(2))!!
        check(at3[0] == 300f && at2[0] == 0f) { "step: kare2=${at2[0]} kare3=${at3[0]}" }
        // Kare 3 ile kare 4 aynı görüntüyü vermeli.
        val r3 = pixels(call(s, "render_frame", pairsToJson("frame" to 3, "width" to 160))).first
        // No key follows frame 3, so frames 3 and 4 must render identically, pixel for pixel.
        val r4 = pixels(call(s, "render_frame", pairsToJson("frame" to 4, "width" to 160))).first
        check(r3.contentEquals(r4)) { "step karesi çıktıda farklı" }

        // clear reports how many keys it removed, and only the two step keys exist at this point.
        val cleared = json(call(s, "set_camera", pairsToJson("clear" to true))).getInt("cleared")
        check(cleared == 2) { "clear" }
        return "silme 6→1, kaydırma $xs, step kare 3 = 300"
    }

    // ── hava efektleri ──
    private fun effects(sceneDir: File): String {
        val s = session()
        // The white background means later pixel comparisons count only drawn content.
        val pid = project(s, "Konfeti", "frames" to 24, "background" to "#FFFFFF")
        // Widens the world to 3600×720 and puts the camera at x 2320.
        call(s, "update_element", pairsToJson("id" to pid,
            "props" to pairsToJson("world" to pairsToJson("l" to 0, "t" to 0, "r" to 3600, "b" to 720))))
        call(s, "set_camera", pairsToJson("frame" to 0, "x" to 2320))

        // Reference render of frame 14, taken before any effect exists.
        val before = pixels(call(s, "render_frame", pairsToJson("frame" to 14, "width" to 320))).first
        val e = json(call(s, "add_effect", pairsToJson("kind" to "confetti")))
        // Confetti is added without screen_space, so the reply must report screen_space true by
        // default.
        check(e.getBoolean("screen_space")) { "konfeti ekrana sabit değil: $e" }

        val after = call(s, "render_frame", pairsToJson("frame" to 14, "width" to 320))
        File(sceneDir, "inceleme_konfeti.png").writeBytes(
            Base64.getDecoder().decode(after.getJSONArray("content").getJSONObject(0).getString("data")))
        // Counts pixel positions that differ between the two renders, which have the same size
        // because both use width 320.
        val diff = pixels(after).first.zip(before.toList()).count { it.first != it.second }
        check(diff > 300) { "konfeti kadrajda görünmüyor ($diff piksel)" }

        // screen_space=false: dünya koordinatında, varsayılan konum kamera merkezi.
        val spark = json(call(s, "add_effect", pairsToJson("kind" to "sparkle", "screen_space" to false)))
            .getString("effect_id")
        val st = OpsHub.snapshot(pid)
        val fx = st.fx.first { it.id == spark }
        // The effect stores x as a fraction of the project width, so it is scaled back to units.
        // 2960 is 640 to the right of the camera x 2320 and must match within one unit, with
        // screen false.
        check(abs(fx.x * st.width - 2960f) < 1f && !fx.screen) { "kıvılcım x=${fx.x * st.width}" }
        // screen alanı yalnız true iken yazılır ve gidiş-dönüşte korunur.
        val js = Json.toJson(st).getJSONArray("fx")
        // In the saved JSON, fx[0] is the confetti and carries screen true. fx[1], the sparkle,
        // omits the key because the key is written only when true.
        check(js.getJSONObject(0).optBoolean("screen") && !js.getJSONObject(1).has("screen")) { "screen alanı" }
        // Serialising and parsing back must keep the confetti's screen flag.
        check(Json.fromJson(Json.toJson(st)).fx[0].screen) {
            "gidiş-dönüş"
        }
        // Tüm dünya çizildiğinde renkli sütunlar kıvılcımın konumunda (sağda) başlamalı.
        val pw = 360
        // Renders the whole world with the camera off into a 360×72 bitmap. This matches the
        // world's 5:1 shape, so one pixel spans 10 world units.
        val bw = Renderer.bitmap(st, 14, pw, pw / 5, RenderOpts(camera = false, region = SceneWorld.rect(st).rectF()))
        val bpx = IntArray(bw.width * bw.height).also { bw.getPixels(it, 0, bw.width, 0, 0, bw.width, bw.height) }
        bw.recycle()
        // A column counts as coloured if any of its pixels fails the near-white test, which needs
        // both red and blue at 200 or more. Green is not examined.
        val colored = (0 until bw.width).filter { x -> (0 until bw.height).any { y ->
            val p = bpx[y * bw.width + x]; !((p shr 16 and 0xFF) >= 200 && (p and 0xFF) >= 200) } }
        // The first coloured column must be at pixel 220 or beyond, which is world x 2200 or more
        // at 10 units per pixel. Content must therefore appear only on the right, where the
        // sparkle at 2960, about pixel 296, sits.
        check(colored.isNotEmpty() && colored.min() >= 220) { "dünya görünümünde konum: ${colored.minOrNull()}" }

        return "konfeti ekrana sabit ($diff piksel), kıvılcım kamera merkezinde x=${fx.x * st.width}"
    }

    // ── bilinmeyen alan hataları ──
    private fun unknownArgs(): String {
        val s = session()
        project(s, "Alan", "frames" to 2)
        // An unknown argument must be named, and the error must list the valid ones, starting with
        // frame and width.
        val m1 = fail(s, "render_frame", pairsToJson("frame" to 0, "zoom" to 2))
        check("unknown argument 'zoom'" in m1 && "Valid: frame, width" in m1) { "m1: $m1" }
        // A misspelled argument close to a real one must produce a suggestion.
        val m2 = fail(s, "add_shape", pairsToJson("shape" to "circle", "colour" to "#FF0000"))
        check("Did you mean 'color'?" in m2) { "m2: $m2" }
        // Unknown keys inside nested objects are reported with a dotted path, frames.form,
        // together with the suggested from.
        val m3 = fail(s, "add_text", pairsToJson("text" to "a", "frames" to pairsToJson("form" to 0)))
        check("'frames.form'" in m3 && "'from'" in m3) { "m3: $m3" }
        // Target x is not a puppet, so either the nested shape.too error or the target error is
        // accepted. This check leaves open which validation runs first.
        val m4 = fail(s, "add_path", pairsToJson("target" to "x",
            "shape" to pairsToJson("type" to "line", "too" to pairsToJson("x" to 1, "y" to 1))))
        check("shape.too" in m4 || "not a puppet" in m4) { "m4: $m4" }
        // Bilinmeyen araç: yakın ad önerisi.
        val m5 = fail(s, "rendr_frame", JSONObject())
        // Unknown tool names get a suggested near name. fail returns that text whether it arrives
        // as a protocol error or as an isError result.
        check("did you mean 'render_frame'" in m5) { "m5: $m5" }
        // bubble / style argümanlarıyla add_text hata vermemeli.
        call(s, "add_text", pairsToJson("text" to "Eski", "bubble" to "speech", "style" to "comic"))
        // render_frame şeması ek alanları kabul etmemeli.
        val schema = McpServer.tools.first { it.name == "render_frame" }.schema
        // The add_text call before this goes through call, so it throws if bubble or style are
        // rejected. additionalProperties is read with a default of true, so a schema lacking the
        // key fails just like one that allows extras.
        check(!schema.optBoolean("additionalProperties", true)) { "şema" }
        return m1.take(90)
    }

    // ── balon anchor / width ──
    private fun bubbles(sceneDir: File): String {
        val s = session()
        // 36 frames and a world 3600 wide. The cat walks 2200 units to the right over all frames
        // while the camera follows it.
        val pid = project(s, "Balon", "frames" to 36)
        call(s, "update_element", pairsToJson("id" to "project",
            "props" to pairsToJson("world" to pairsToJson("l" to 0, "t" to 0, "r" to 3600, "b" to 720))))
        val pup = json(call(s, "add_puppet", pairsToJson("kind" to "cat", "x" to 300, "y" to 650, "height" to 300)))
            .getString("puppet_id")
        call(s, "add_path", pairsToJson("target" to pup, "frames" to 36,
            "shape" to pairsToJson("type" to "line", "to" to pairsToJson("x" to 2200, "y" to 0), "relative" to true)))
        call(s, "camera_follow", pairsToJson("puppet" to pup))

        // Adds a bubble anchored to its speaker with auto width. Its position is then read per
        // frame from the snapshot.
        val b = json(call(s, "add_bubble", pairsToJson("text" to "Merhaba, ben Mırmır!", "speaker" to pup,
            "anchor" to "speaker", "width" to "auto")))
        val id = b.getString("element_id")
        val st = OpsHub.snapshot(pid)
        // For every frame, the bubble's box, centred on x and y with size bw×bh, must lie inside
        // that frame's view rect with one unit of slack. The cast to TextEl throws if the element
        // is of another type.
        val xs = st.frames.indices.map { f ->
            val e = st.frames[f].layers.flatten().first { it.id == id } as TextEl
            val view = McpContent.viewRect(st, f)
            check(e.x - e.bw / 2 >= view.left - 1f && e.x + e.bw / 2 <= view.right + 1f &&
                e.y - e.bh / 2 >= view.top - 1f && e.y + e.bh / 2 <= view.bottom + 1f) { "kare $f balon kadraj dışında" }
            e.x
        }
        // Since the speaker walks 2200 units, the bubble's x must move more than 1500 between the
        // first and last frame.
        check(xs.last() - xs.first() > 1500f) { "balon konuşanı izlemedi: ${xs.first()} → ${xs.last()}" }
        // Auto width must lay the text out on a single line.
        val lines = Bubbles.layout(st.frames[0].layers.flatten().first { it.id == id } as TextEl, st).block.lines.size
        check(lines == 1) { "width auto: $lines satır" }
        // Saves a four-frame contact sheet for visual inspection.
        File(sceneDir, "inceleme_balon.png").apply {
            writeBytes(Base64.getDecoder().decode(call(s, "render_contact_sheet",
                pairsToJson("count" to 4)).getJSONArray("content").getJSONObject(0).getString("data")))
        }
        // Anchor verilmeden balon sabit kalır.
        val f = json(call(s, "add_bubble", pairsToJson("text" to "Sabit", "x" to 300, "y" to 200))).getString("element_id")
        // A bubble given only x and y must have the same x in every frame, so the set of x values
        // has exactly one member.
        val fxs = OpsHub.snapshot(pid).let { x -> x.frames.map { (it.layers.flatten().first { e -> e.id == f } as TextEl).x } }
        check(fxs.toSet().size == 1) { "sabit balon" }
        return "balon ${xs.first().toInt()} → ${xs.last().toInt()} px, her karede kadrajda, auto = $lines satır"
    }

    // ── tek proje adresi + özet kare aralıkları ──
    private fun addressing(): String {
        val s = session()
        // 48 frames, indices 0 to 47.
        val pid = project(s, "Adres", "frames" to 48)
        // "project" ve gerçek proje kimliği birbirinin yerine kullanılabilir.
        call(s, "update_element", pairsToJson("id" to pid, "props" to pairsToJson("name" to "Adres 2")))
        // The name is written by real id and fps by the alias project. The name is then read back
        // through the alias, proving that both address the same project.
        call(s, "update_element", pairsToJson("id" to "project", "props" to pairsToJson("fps" to 12)))
        val got = json(call(s, "get_element", pairsToJson("id" to "project")))
        check(got.getJSONObject("fields").getString("name") == "Adres 2") { "get_element project" }
        // apply_ops da proje kimliğini hedef olarak kabul eder.
        call(s, "apply_ops", pairsToJson("ops" to JSONArray().put(
            pairsToJson("op" to "set", "target" to pid, "field" to "name", "value" to "Adres 3"))))
        // apply_ops uses the real id as its target, and the stored name is read back from a fresh
        // snapshot.
        check(OpsHub.snapshot(pid).name == "Adres 3") { "apply_ops proje kimliği" }
        val noDel = fail(s, "delete_element", pairsToJson("id" to "project"))
        // The project itself cannot be removed through delete_element.
        check("cannot be deleted" in noDel) { "proje silinmemeli" }

        // Kare aralıklı balonlar, efekt ve ses.
        val b1 = json(call(s, "add_bubble", pairsToJson("text" to "Bir", "frames" to pairsToJson("from" to 36)))).getString("element_id")
        // b1 has only from 36, so its range runs to the last frame, 47. b2 covers 0..11.
        val b2 = json(call(s, "add_bubble", pairsToJson("text" to "İki", "frames" to pairsToJson("from" to 0, "to" to 11)))).getString("element_id")
        call(s, "add_effect", pairsToJson("kind" to "sparkle", "start_frame" to 12, "end_frame" to 23))
        // A sound effect at frame 6 and a sparkle over 12..23 complete the set of timed items.
        call(s, "add_sfx", pairsToJson("sfx" to "ui_pop", "frame" to 6))

        // Özet her öğenin kare aralıklarını vermeli.
        val sum = json(call(s, "get_project_summary", JSONObject()))
        // Flattens the elements of every layer into one list.
        val els = (0 until sum.getJSONArray("layers").length())
            .flatMap { i -> (0 until sum.getJSONArray("layers").getJSONObject(i).getJSONArray("elements").length())
                .map { j -> sum.getJSONArray("layers").getJSONObject(i).getJSONArray("elements").getJSONObject(j) } }
        val r1 = els.first { it.getString("id") == b1 }.getJSONArray("frames")
        val r2 = els.first { it.getString("id") == b2 }.getJSONArray("frames")
        // Ranges are compared as exact JSON text, a list of [from, to] pairs: [[36,47]] and
        // [[0,11]].
        check(r1.toString() == "[[36,47]]" && r2.toString() == "[[0,11]]") { "aralıklar $r1 $r2" }
        // Efekt ve ses özette kareleriyle görünür.
        val fx = sum.getJSONArray("effects").getJSONObject(0)
        // The effect summary must keep its frame bounds and also give a start time in seconds.
        check(fx.getInt("start_frame") == 12 && fx.getInt("end_frame") == 23 && fx.has("start_s")) { "efekt kareleri $fx" }
        check(sum.getJSONArray("audio_clips").getJSONObject(0).getInt("start_frame") == 6) { "ses karesi" }
        val at40 = json(call(s, "get_project_summary", pairsToJson("frame" to 40))).toString()
        // Filtering the summary to frame 40 must keep b1 (36..47) and drop b2 (0..11). The ids are
        // searched for in the whole JSON text.
        check(b1 in at40 && b2 !in at40) { "kare süzgeci" }
        return "proje = \"project\" = kimlik; ${els.size} öğe aralıklarla; efekt 12..23"
    }

    // ── import_asset + export kaynağı ──
    private fun assets(): String {
        val s = session()
        project(s, "Varlık", "frames" to 3)
        // data may be a data URL. The prefix must be handled and the PNG measured as 1000 wide.
        val a = json(call(s, "import_asset", pairsToJson(
            "data" to "data:image/png;base64," + Base64.getEncoder().encodeToString(panoPng()))))
        check(a.getString("kind") == "image" && a.getInt("width") == 1000) { "png: $a" }
        // Varlık sahneye girebilmeli.
        call(s, "add_image", pairsToJson("path" to a.getString("asset"), "x" to 300, "y" to 300, "width" to 200))

        // HTML bytes match no known signature and are rejected.
        val txt = fail(s, "import_asset", pairsToJson(
            "data" to Base64.getEncoder().encodeToString("<html>merhaba</html>".toByteArray())))
        check("unsupported content" in txt) { "metin" }

        // İmza tespiti: RIFF/WAVE ve ftyp.
        val wav = ByteArray(64).also { "RIFF".toByteArray().copyInto(it, 0, 0, 4); "WAVE".toByteArray().copyInto(it, 8, 0, 4) }
        // wav has RIFF at offset 0 and WAVE at offset 8, with zeros elsewhere. mp4 has ftyp at
        // offset 4 followed by the qt brand, which sniff must report as mov.
        val mp4 = ByteArray(16).also { "ftypqt  ".toByteArray().copyInto(it, 4, 0, 8) }
        check(McpAssets.sniff(wav)?.first == "wav" && McpAssets.sniff(mp4)?.first == "mov") { "sniff" }

        // SSRF: http şeması ve özel / yerel adresler reddedilir.
        check("only https" in fail(s, "import_asset", pairsToJson("url" to "http://example.com/a.png"))) { "http" }
        // Plain http fails earlier with "only https". Each of these seven https addresses is
        // loopback, private, link-local, carrier-grade NAT or IPv4-mapped IPv6, and each must be
        // refused with a message containing "private".
        for (u in listOf("https://127.0.0.1/a.png", "https://10.1.2.3/a.png", "https://192.168.1.5/a.png",
            "https://169.254.169.254/latest", "https://[::1]/a",
            "https://100.64.0.1/",            // CGNAT
            "https://[::ffff:10.0.0.1]/")) {   // IPv4-eşlemeli IPv6
            check("private" in fail(s, "import_asset", pairsToJson("url" to u))) { "SSRF kabul: $u" }
        }
        // Giving both url and data is refused, because exactly one source is allowed.
        check("exactly one" in fail(s, "import_asset", pairsToJson("url" to "https://a.png", "data" to "x"))) { "ikisi" }
        // Yönlendirme üzerinden: genel host → yerel adres; yönlendirme sınırı aşılınca iptal.
        val pub: (String) -> Array<InetAddress> = { _ -> arrayOf(InetAddress.getByAddress(byteArrayOf(93, -72, -41, 14))) }
        val viaRedirect = runCatching {
            McpAssets.fetch("https://cdn.example/a.png", { _ ->
                McpAssets.Resp(302, "https://10.0.0.7/x", -1, ByteArrayInputStream(ByteArray(0)))
            }, { host -> if (host == "10.0.0.7") arrayOf(InetAddress.getByName("10.0.0.7")) else pub(host) })
        }.exceptionOrNull()?.message ?: ""
        check("private" in viaRedirect) { "özel adrese yönlendirme: $viaRedirect" }
        // Every response redirects to the relative path /again, so fetch must stop at its redirect
        // limit.
        val tooMany = runCatching {
            McpAssets.fetch("https://cdn.example/a.png", { McpAssets.Resp(301, "/again", -1, ByteArrayInputStream(ByteArray(0))) }, pub)
        }.exceptionOrNull()?.message ?: ""
        check("too many redirects" in tooMany) { "yönlendirme sınırı: $tooMany" }
        // Boyut üst sınırı: bildirilen Content-Length.
        val huge = runCatching { McpAssets.fetch("https://cdn.example/a.png",
            { McpAssets.Resp(200, null, (60 shl 20).toLong(), ByteArrayInputStream(ByteArray(0))) }, pub) }.exceptionOrNull()?.message ?: ""
        // The declared length, 60 shl 20, is 62,914,560 bytes (60 MB), above the 50 MB named in
        // the expected message.
        check("50 MB" in huge) { "boyut: $huge" }
        // Güvenli yönlendirme başarılı.
        val redirected = McpAssets.fetch("https://cdn.example/a.png", { uri ->
            if (uri.path == "/a.png") McpAssets.Resp(302, "/b.png", -1, ByteArrayInputStream(ByteArray(0)))
            else McpAssets.Resp(200, null, 4, ByteArrayInputStream(byteArrayOf(1, 2, 3, 4)))
        }, pub)
        // The relative redirect from /a.png to /b.png stays on the public host, and fetch must
        // return the four body bytes.
        check(redirected.size == 4) { "güvenli yönlendirme" }

        // Dışa aktarma kaynağı: uri + base64 içerik.
        val dir = File(AppDirs.data, "mcp-export").apply { mkdirs() }
        // Exports as GIF at size 160, delivered as a resource and written under
        // AppDirs.data/mcp-export.
        val ex = call(s, "export", pairsToJson("format" to "gif", "size" to 160,
            "deliver" to "resource", "path" to dir.absolutePath, "name" to "inceleme"))
        val content = (0 until ex.getJSONArray("content").length())
            .map { ex.getJSONArray("content").getJSONObject(it) }
        // The reply must hold both a resource_link and an embedded resource. The embedded base64
        // blob must decode to exactly the byte size the link reports.
        val link = content.first { it.optString("type") == "resource_link" }
        val emb = content.first { it.optString("type") == "resource" }
        check(Base64.getDecoder().decode(emb.getJSONObject("resource").getString("blob")).size.toLong() ==
            link.getLong("size")) { "gömülü" }
        // Reading the link's uri back through resources/read must return GIF data. An unknown
        // export uri must produce a JSON-RPC error instead.
        val read = McpServer.handle(req("resources/read", pairsToJson("uri" to link.getString("uri"))), s)!!
            .getJSONObject("result").getJSONArray("contents").getJSONObject(0)
        check(read.getString("mimeType") == "image/gif" && read.getString("blob").isNotEmpty()) { "resources/read" }
        // Bilinmeyen bir export kaynağı hata döner.
        check(McpServer.handle(req("resources/read", pairsToJson("uri" to "jointo://export/yok")), s)!!.has("error")) { "bilinmeyen dışa aktarma" }
        // The count 7 matches the seven addresses in the list above.
        return "asset ${a.getString("asset")}, SSRF 7 adres + yönlendirme, export ${link.getString("uri")}"
    }

    // ── profil filtresi + boyut bütçesi + list_changed ──
    private fun profiles(): String {
        val s = session()
        // Sets the profile set on the session directly, unlike setProfiles in hints, before the
        // first tools/list.
        s.profiles = setOf("core")
        val core = profilesList(s)
        val coreNames = core.getJSONArray("tools").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("name") } }
        // Core must hide the film and 3D creation tools. It must still keep add_puppet,
        // import_asset and enable_profile, through which a client widens the list.
        check("film_create" !in coreNames && "scene3d_create" !in coreNames &&
            "add_puppet" in coreNames && "enable_profile" in coreNames && "import_asset" in coreNames) { "core: $coreNames" }
        // Size is measured as the character length of the serialised tools/list result.
        val coreSize = core.toString().length

        // Profil açılınca list_changed bildirimi gelmeli.
        call(s, "enable_profile", pairsToJson("profile" to "film"))
        // drain returns the notifications queued for the session. Enabling film must queue exactly
        // one, the tools/list_changed notice.
        val note = McpServer.drain(s)
        check(note.size == 1 && "notifications/tools/list_changed" in note[0]) { "bildirim: $note" }
        val film = profilesList(s).toString()
        check("\"film_create\"" in film) { "film profili" }

        call(s, "enable_profile", pairsToJson("profile" to "all"))
        // Discards the notice queued by enabling all, so it cannot carry into later checks.
        McpServer.drain(s)
        val allSize = profilesList(s).toString().length
        // A second session limited to core must still accept list_3d_assets, since call throws
        // otherwise.
        val s2 = session().also { it.profiles = setOf("core") }
        call(s2, "list_3d_assets", pairsToJson("kind" to "place"))
        // parse adds core implicitly and returns null for an unknown profile name.
        check(McpProfiles.parse("film,3d") == setOf("core", "film", "3d") && McpProfiles.parse("yok") == null) { "parse" }

        // core tools/list, tüm katalogun yarısını aşmamalı.
        check(coreSize <= 35314) { "core tools/list $coreSize karakter (> %50 sınırı)" }
        // The limit of 35314 used in the check above is half of the all-profile size of 70628
        // quoted here.
        return "core ${coreNames.size} araç $coreSize karakter, all $allSize karakter (1.4.0: 70628)"
    }

    /**
     * Returns the tools/list result for the session's current profiles. !! throws if the server
     * gives no reply.
     */
    private fun profilesList(s: McpSession): JSONObject =
        McpServer.handle(req("tools/list"), s)!!.getJSONObject("result")

    // ── create_project bildirir ──
    private fun openedInEditor(): String {
        val s = session()
        // Saves the editor hook and the current editor, so the finally block can restore both even
        // when a check fails.
        val old = OpsHub.openInEditor
        val oldEd = OpsHub.editor
        try {
            // Test hook: opening a project just builds an EditorState on it and installs it as
            // OpsHub.editor.
            OpsHub.openInEditor = { p -> OpsHub.editor = EditorState(p, OpsHub.store) }
            val r = json(call(s, "create_project", pairsToJson("name" to "Editörde", "frames" to 4)))
            // The id is recorded in made by hand because create_project is called directly here,
            // not through project.
            made += r.getString("project_id")
            check(r.getBoolean("opened_in_editor")) { "opened_in_editor false" }
            // Sonraki değişiklik canlı editöre uygulanmalı.
            val ch = json(call(s, "add_shape", pairsToJson("shape" to "star")))
            // The next change must report an editor field and reach the live editor, whose project
            // must then have at least two layers.
            check(ch.has("editor") && OpsHub.editor!!.project.layers.size >= 2) { "canlı uygulanmadı: $ch" }
            return "opened_in_editor true; sonraki değişiklik canlı"
        } finally {
            OpsHub.openInEditor = old
            OpsHub.editor = oldEd
        }
    }

    // ── HTTP güvenliği + belirteç yenileme ──
    fun httpSecurity(): String {
        // start returns false when the HTTP server cannot run, which aborts this check.
        if (!McpHttp.start()) error("HTTP kapalı")
        val c = HttpClient.newHttpClient()
        val body = req("tools/list").toString()

        // Without a session id, tools/list is rejected with 400, and an invented session id gets
        // 404.
        check(post(c, body).statusCode() == 400) { "oturumsuz tools/list kabul edildi" }
        check(post(c, body, sid = "deadbeef").statusCode() == 404) { "uydurma oturum kabul edildi" }
        // Bağlantıdaki belirteç kabul edilmez.
        val withQuery = post(c, body, token = null, url = "${McpHttp.url}?token=${McpHttp.token}")
        // A token passed only in the query string, with no Authorization header, must get 401 and
        // a message saying URL tokens are not accepted.
        check(withQuery.statusCode() == 401 && "not accepted in the URL" in withQuery.body()) { "URL belirteci ${withQuery.statusCode()}" }

        val init = post(c, req("initialize", pairsToJson("protocolVersion" to "2025-06-18",
            "clientInfo" to pairsToJson("name" to "sec"))).toString())
        // The server hands out the session id in the Mcp-Session-Id header, and orElseThrow fails
        // if the header is missing.
        val sid = init.headers().firstValue("Mcp-Session-Id").orElseThrow()
        check(post(c, body, sid = sid).statusCode() == 200) { "geçerli oturum" }

        // Profil açmak SSE akışında list_changed bildirimi ve sonucu döndürmeli.
        val stream = post(c, req("tools/call", pairsToJson("name" to "enable_profile",
            "arguments" to pairsToJson("profile" to "3d"))).toString(), sid = sid)
        // The enable_profile call must answer as an SSE stream whose body carries both the
        // list_changed notification and the result.
        val sseOk = stream.headers().firstValue("Content-Type").orElse("")
        check(sseOk.startsWith("text/event-stream") &&
            "tools/list_changed" in stream.body() && "\"result\"" in stream.body()) { "SSE: ${stream.body().take(200)}" }

        // DELETE ends the session, after which the same id gets 404.
        val del = c.send(HttpRequest.newBuilder(URI(McpHttp.url)).header("Authorization", "Bearer ${McpHttp.token}")
            .header("Mcp-Session-Id", sid).DELETE().build(), HttpResponse.BodyHandlers.ofString())
        check(del.statusCode() == 200 && post(c, body, sid = sid).statusCode() == 404) { "DELETE" }

        // Belirteç her açılışta yenilenir ve yapılandırma dosyasına yazılır.
        val before = McpHttp.token
        // Restarting the server must issue a new token and write it to the token field of the
        // config file.
        McpHttp.stop()
        McpHttp.start()
        val started = McpHttp.token
        check(started != before && JSONObject(McpHttp.configFile.readText()).getString("token") == started) { "açılışta yenilenmedi" }

        // Elle yenileme: eski değer hemen reddedilir.
        val fresh = McpHttp.rotateToken()
        // After rotateToken, an initialize with the previous token gets 401 and one with the new
        // token gets 200. Neither request carries a session id.
        check(fresh != started && post(c, req("initialize", pairsToJson("protocolVersion" to "2025-06-18")).toString(), started)
            .statusCode() == 401) { "eski belirteç geçerli" }
        check(post(c, req("initialize", pairsToJson("protocolVersion" to "2025-06-18")).toString(), fresh)
            .statusCode() == 200) { "yeni belirteç" }

        // İzinler.
        val perm = McpHttp.restrictToOwner(McpHttp.configFile.toPath())
        // restrictToOwner reports which mechanism it used. posix must yield rw------- and acl
        // exactly one entry; any other value skips both checks.
        if (perm == "posix") check(Files.getPosixFilePermissions(McpHttp.configFile.toPath()) == PosixFilePermissions.fromString("rw-------")) { "izin" }
        if (perm == "acl") check(Files.getFileAttributeView(McpHttp.configFile.toPath(),
            AclFileAttributeView::class.java).acl.size == 1) { "ACL" }

        return "400/404, ?token= 401, SSE list_changed, DELETE, belirteç yenileme, mcp.json $perm"
    }

    /**
     * Alt süreçte çalışan stdio köprüsü, sunucuda belirteç yenilendikten sonra da çalışmaya devam etmeli.
     */
    fun bridgeRotate(outDir: File): String {
        // Needs the HTTP server already running, because the bridge under test works against it.
        if (!McpHttp.running) error("HTTP kapalı")
        // Uses the current JVM's launcher when the OS reports it, otherwise java.home/bin/java.
        val java = ProcessHandle.current().info().command()
            .orElse(File(System.getProperty("java.home"), "bin/java").path)
        // Starts the main class with --mcp on the same classpath, headless and UTF-8. JOINTO_DATA
        // points the child at the same data directory, and its stderr goes to the log file that is
        // read at the end.
        val pb = ProcessBuilder(java, "-Djava.awt.headless=true", "-Dfile.encoding=UTF-8",
            "-cp", System.getProperty("java.class.path"), "com.dorviren.jointo.MainKt", "--mcp")
        pb.environment()["JOINTO_DATA"] = AppDirs.data.absolutePath
        val log = File(outDir, "mcp-bridge-rotate.log")
        pb.redirectError(log)
        val proc = pb.start()
        // Messages go one line each over the child's stdin and stdout.
        val w = BufferedWriter(OutputStreamWriter(proc.outputStream, Charsets.UTF_8), 8192)
        val r = BufferedReader(InputStreamReader(proc.inputStream, Charsets.UTF_8), 8192)
        try {
            // Writes one JSON line and flushes. Only messages with an id wait for a reply line, so
            // notifications return null.
            fun send(o: JSONObject): JSONObject? {
                w.write(o.toString()); w.write("\n"); w.flush()
                return if (o.has("id")) JSONObject(r.readLine()) else null
            }
            send(req("initialize", pairsToJson("protocolVersion" to "2025-06-18",
                "clientInfo" to pairsToJson("name" to "bridge-rotate"))))
            // A notification without an id, which completes the handshake after initialize.
            send(JSONObject().put("jsonrpc", "2.0").put("method", "notifications/initialized"))
            check(send(req("ping"))!!.has("result")) { "ping" }
            // Sunucu tarafında yenile; köprü çalışır kalmalı.
            McpHttp.rotateToken()
            // After the server-side rotation, tools/list through the bridge must still return more
            // than 30 tools.
            val after = send(req("tools/list"))!!
            check(after.has("result") && after.getJSONObject("result").getJSONArray("tools").length() > 30) {
                "yenileme sonrası: $after"
            }
            // Closing stdin ends the bridge's input. The process must then exit with code 0, and
            // its log must contain the reconnect message.
            w.close()
            check(proc.waitFor() == 0) { "süreç" }
            // Köprü yeni belirteçle yeniden bağlandığını günlüğe yazmalı.
            check("köprü yenilendi" in log.readText()) { "köprü başsıza düştü: ${log.readText().take(300)}" }
            return "belirteç yenilendi, köprü yeniden bağlandı (başsıza düşmedi)"
        } finally {
            // destroy runs on every path, including failures before waitFor.
            proc.destroy()
        }
    }

    /**
     * token defaults to the current McpHttp.token, read on each call, so posts after a rotation
     * use the new value unless a token is passed. Passing null omits the Authorization header.
     */
    private fun post(c: HttpClient, body: String, token: String? = McpHttp.token, sid: String? = null,
                     url: String = McpHttp.url, accept: String = "application/json, text/event-stream"): HttpResponse<String> {
        // Accept lists both JSON and SSE, so the server may answer in either form.
        val b = HttpRequest.newBuilder(URI(url)).header("Content-Type", "application/json").header("Accept", accept)
        if (token != null) b.header("Authorization", "Bearer $token")
        if (sid != null) b.header("Mcp-Session-Id", sid)
        return c.send(b.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString())
    }
}
