/*
 * Drives the MCP management tools end to end through McpServer.handle and compares each tool's
 * JSON reply with the app state it changed. run() hands a series of named checks to a
 * caller-supplied check callback. Each check opens its own session and calls tools through call,
 * which expects success, or fail, which expects an error and returns its message. Every project or
 * template a check creates is recorded in made, and run's finally block deletes and purges them
 * and clears their favorite and recent entries. Checks that change global settings, kits, APIs or
 * the editor put the old values back in their own finally blocks. Tools that reach the network are
 * pointed at Fake, a local HTTP server with canned replies that records each request line and
 * counts uploaded bytes.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import com.dorviren.jointo.gfx.Canvas
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.GraphicsEnvironment
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Projeler, çöp kutusu, yedekleme, içe aktarma, ayarlar, dışa aktarma, paylaşım,
 * kayıt, ortak çalışma ve sınıfları MCP araçlarıyla sınar. Değişen her şey
 * geri alınır; ağ istekleri yerel sahte sunucuya gider.
 */
object McpManageTest {
    /**
     * Request id counter shared by every session in the run; req pre-increments it, so the first
     * request carries 5001 and no two requests get the same id.
     */
    private var rid = 5000
    /**
     * Ids of projects, copies and templates created during the run; run's finally block walks this
     * list, so an id must be added as soon as a tool returns it, even if a later step fails.
     */
    private val made = ArrayList<String>()

    /**
     * Builds a JSON-RPC 2.0 request with a fresh id; params defaults to an empty object so tools
     * without arguments still send a params field.
     */
    private fun req(method: String, params: JSONObject = JSONObject()) =
        JSONObject().put("jsonrpc", "2.0").put("id", ++rid).put("method", method)
            .put("params", params)

    /**
     * Each check needs a session that has finished the initialize handshake before any tools/call;
     * the handshake reply is discarded because only the session object matters afterwards.
     */
    private fun session(): McpSession {
        val s = McpServer.newSession()
        McpServer.handle(req("initialize", JSONObject().put("protocolVersion", "2025-06-18")
            .put("capabilities", JSONObject())
            .put("clientInfo", JSONObject().put("name", "manage").put("version", "1"))), s)
        return s
    }
    /**
     * Success path: a protocol-level error object and a tool result flagged isError both throw
     * with the tool name, and a null reply throws too, so callers receive only successful results.
     */
    private fun call(s: McpSession, tool: String, args: JSONObject = JSONObject()): JSONObject {
        val r = McpServer.handle(req("tools/call", JSONObject().put("name", tool).put("arguments", args)), s)
            ?: error("yanıt yok")
        r.optJSONObject("error")?.let { error("$tool: ${it.optString("message")}") }
        return r.getJSONObject("result").also {
            if (it.optBoolean("isError")) error("$tool hata: ${text(it)}")
        }
    }
    /**
     * Inverse of call: returns the protocol error message when there is one, otherwise requires
     * isError and returns the result text; a tool that succeeds throws with at most 200 characters
     * of its output, so checks can match one substring whichever error path the tool takes.
     */
    private fun fail(s: McpSession, tool: String, args: JSONObject = JSONObject()): String {
        val r = McpServer.handle(req("tools/call", JSONObject().put("name", tool).put("arguments", args)), s)
            ?: error("yanıt yok")
        r.optJSONObject("error")?.let { return it.optString("message") }
        val res = r.getJSONObject("result")
        if (!res.optBoolean("isError")) error("$tool hata vermedi: ${text(res).take(200)}")
        return text(res)
    }
    /**
     * Returns the first content item of type text; first() throws when there is none, which is why
     * image results such as render_version are read from content directly instead of through this
     * helper.
     */
    private fun text(res: JSONObject): String {
        val c = res.getJSONArray("content")
        return (0 until c.length()).map { c.getJSONObject(it) }
            .first { it.optString("type") == "text" }.getString("text")
    }
    /**
     * Tools return their structured reply as JSON inside the text content, so it is parsed once
     * more here.
     */
    private fun json(res: JSONObject) = JSONObject(text(res))
    /**
     * Null values become JSONObject.NULL because org.json drops a key whose value is put as null;
     * the key then reaches the tool as an explicit null.
     */
    private fun objectOf(vararg kv: Pair<String, Any?>): JSONObject =
        JSONObject().also { o -> for ((k, v) in kv) o.put(k, v ?: JSONObject.NULL) }
    /**
     * Values are turned into strings with toString, so numeric and string ids compare equal to the
     * string ids kept by the checks.
     */
    private fun ids(a: JSONArray, k: String = "id") =
        (0 until a.length()).map { a.getJSONObject(it).get(k).toString() }

    /**
     * Creates a three-frame project and registers it for cleanup; later calls that omit a project
     * argument act on it, as the rename in projects() shows by checking the new name on this id.
     */
    private fun project(s: McpSession, name: String): String =
        json(call(s, "create_project", objectOf("name" to name, "frames" to 3))).getString("project_id")
            .also { made += it }

    /**
     * The getter calls mkdirs on every access, so the scratch folder comes back even after run
     * deletes it at the end.
     */
    private val dir: File get() = File(AppDirs.data, "mcp-manage").also { it.mkdirs() }

    /**
     * Checks run in a fixed order and share global state, such as the editor, preferences and
     * session current project; the finally block cleans up even when a check throws.
     */
    fun run(sceneDir: File, check: (String, () -> String) -> Unit) {
        try {
            check("mcp yönetim: profiller (projects / collab / studio / film) ve ipuçları") { profiles() }
            check("mcp yönetim: projeler (ad, kopya, çöp kutusu, favori, son açılan, arama, bildirim)") { projects() }
            check("mcp yönetim: .jointo paketi, yedek, içe aktarma") { packages() }
            check("mcp yönetim: proje / uygulama ayarları, bulut") { settings() }
            check("mcp yönetim: export seçenekleri (fps, aralık, kalite, filigran, ses)") { exportOptions() }
            check("mcp yönetim: marka kiti ve marka şablonları") { brand() }
            check("mcp yönetim: sürümler (adlandır, önizle, kopya, bulut eşitleme)") { versions(sceneDir) }
            check("mcp yönetim: paylaşım bağlantısı + YouTube (sahte sunucu)") { shareAndYouTube() }
            check("mcp yönetim: kayıt stüdyosu (başsızda güvenli ret)") { recording() }
            check("mcp yönetim: ortak çalışma oturumu (yerel ağ, sınıf kipi, ayrıl + kopya)") { collabSession() }
            check("mcp yönetim: sınıflar (öğretmen + öğrenci, sahte sunucu)") { classes() }
        } finally {
            // load returns null for ids already deleted by a check, so delete runs only for live
            // projects, while purge by id also covers ids sitting in the trash.
            for (id in made) {
                OpsHub.store.load(id)?.let { OpsHub.store.delete(it, false) }
                OpsHub.store.purge(id)
                Favorites.set(id, false)
                Recents.remove(id)
            }
            made.clear()
            // Removes everything written under the scratch folder: packages, backups, exports, the
            // logo and the fake video.
            dir.deleteRecursively()
        }
    }

    /** Profiller etiketler, core seti kümeler ve yıkıcılık işaretleri doğru */
    private fun profiles(): String {
        val s = session()
        // Reads the tool names this session currently lists, which change as profiles are enabled;
        // the !! means a null reply ends the check at once.
        fun core() = ids(McpServer.handle(req("tools/list"), s)!!
            .getJSONObject("result").getJSONArray("tools"), "name")

        // Baseline before any profile is enabled: project, collaboration and recording tools must
        // not appear in it.
        val basic = core()
        if ("rename_project" in basic || "collab_start" in basic || "record_start" in basic)
            error("core'a sızdı")

        // Profiles are enabled one after another on the same session and drain runs after each, so
        // withCollab still contains the tools the projects profile added.
        call(s, "enable_profile", objectOf("profile" to "projects"))
        McpServer.drain(s)
        val withProjects = core()
        // The projects profile must bring in the project, settings and export or share tool groups
        // but not the collaboration tools.
        check(withProjects.containsAll(McpProject.NAMES) &&
            withProjects.containsAll(McpSettings.NAMES) &&
            withProjects.containsAll(McpExportShare.NAMES) &&
            "collab_start" !in withProjects) { "projects: $withProjects" }

        call(s, "enable_profile", objectOf("profile" to "collab"))
        McpServer.drain(s)
        val withCollab = core()
        // Only containment is checked here; the collaboration profile is enabled on top of
        // projects, so the list also holds earlier tools.
        check(withCollab.containsAll(McpCollab.NAMES)) { "collab eksik" }

        // Marka ve geçmiş araçları studio profilinde, film araçları film profilinde
        check(McpBrand.NAMES.all { McpProfiles.profileOf(it) == "studio" } &&
            McpHistoryMore.NAMES.all { McpProfiles.profileOf(it) == "studio" }) { "studio" }
        // The film tools must belong to the film profile rather than studio or projects.
        check(McpExportShare.FILM.all { McpProfiles.profileOf(it) == "film" }) { "film" }

        // Covers every registered tool regardless of profile; getValue throws if a listed name is
        // not registered, so renaming a tool makes this check fail.
        val tools = McpServer.tools.associateBy { it.name }
        // Each of these removes data, ends something or sends something to others, and must carry
        // the destructive flag.
        for (n in listOf("delete_project", "purge_trash", "backup_all", "set_brand_kit",
            "delete_brand_template", "delete_share", "collab_leave", "collab_class",
            "class_delete", "class_leave", "doc_share_send", "doc_share_revoke")) {
            check(tools.getValue(n).destructive) { "$n yıkıcı değil" }
        }
        // These change state but can be undone or are additive, so they must not be flagged
        // destructive.
        for (n in listOf("rename_project", "duplicate_project", "restore_project", "set_favorite",
            "class_create", "name_version")) {
            check(!tools.getValue(n).destructive) { "$n yıkıcı" }
        }
        // Pure queries and renders must be flagged readOnly.
        for (n in listOf("list_trash", "list_recent", "search", "get_app_settings", "get_brand_kit",
            "list_brand_templates", "render_version", "list_shares", "collab_status",
            "list_classes", "record_status")) {
            check(tools.getValue(n).readOnly) { "$n salt okunur değil" }
        }
        // Ağa giden karşı tarafı olan araçlar açık dünya işaretli
        check(tools.getValue("youtube_upload").openWorld && tools.getValue("create_share_link").openWorld &&
            !tools.getValue("rename_project").openWorld) { "openWorld" }

        // Counts the tools the projects profile added; with 40 core tools and 75 after enabling it
        // the summary says 35.
        return "projects ${withProjects.size - basic.size} araç, collab ${McpCollab.NAMES.size}, " +
            "toplam ${McpServer.tools.size}"
    }

    private fun projects(): String {
        val s = session()
        // The new project becomes the session's current one, which rename_project, list_recent and
        // the editor block below rely on.
        val id = project(s, "Yönetim Çalışması")

        // Ad
        val renamed = json(call(s, "rename_project", objectOf("name" to "Yönetim Ağacı")))
        // The reply and the stored snapshot must both show the new name.
        check(renamed.getString("name") == "Yönetim Ağacı" &&
            OpsHub.snapshot(id).name == "Yönetim Ağacı") { "ad" }

        // Kopya
        val dup = json(call(s, "duplicate_project", objectOf("project" to id, "name" to "Yönetim Kopya")))
        // The copy is registered at once so cleanup reaches it even if a later step fails.
        val dupId = dup.getString("project_id")
        made += dupId
        // A copy needs a fresh id as well as the requested name.
        check(OpsHub.store.load(dupId)?.name == "Yönetim Kopya" && dupId != id) { "kopya" }

        // Favori ve son açılanlar
        call(s, "set_favorite", objectOf("id" to dupId, "on" to true))
        // Marks the original as recently used directly, since no editor opens it during the check.
        Recents.note(id, false)
        val lists = json(call(s, "list_recent"))
        // list_recent returns favorites and recents as separate arrays; the copy must be in the
        // first and the original in the second.
        check(ids(lists.getJSONArray("favorites")).contains(dupId) &&
            ids(lists.getJSONArray("recent")).contains(id)) { "son / favori: $lists" }

        // Listeden kaldır
        call(s, "remove_recent", objectOf("id" to id))
        // After remove_recent the original must be gone from the recent list; nothing is said
        // about favorites.
        check(!ids(json(call(s, "list_recent")).getJSONArray("recent")).contains(id)) { "listeden kaldır" }
        // An unknown id must fail with not found rather than creating a favorite entry.
        check(fail(s, "set_favorite", objectOf("id" to "yok-boyle-bir-sey", "on" to true))
            .contains("not found")) { "bilinmeyen favori" }

        // Arama
        val hits = json(call(s, "search", objectOf("query" to "YONETIM agaci", "kind" to "project")))
            .getJSONArray("hits")
        // The query differs from the project name in case and in the letters ö and ğ, yet the
        // project must still be among the hits.
        check(ids(hits).contains(id)) { "arama: $hits" }

        // Çöp kutusu: sil → listede → geri yükle; kalıcı silme yalnızca id'liyle
        call(s, "delete_project", objectOf("project" to dupId))
        // A deleted project must be listed in the trash and no longer load from the store.
        check(ids(json(call(s, "list_trash")).getJSONArray("items")).contains(dupId) &&
            OpsHub.store.load(dupId) == null) { "çöpe" }
        // Restoring must both make the project loadable again and take it out of the trash list.
        call(s, "restore_project", objectOf("id" to dupId))
        val restored = OpsHub.store.load(dupId) != null &&
            dupId !in ids(json(call(s, "list_trash")).getJSONArray("items"))
        check(restored) { "geri yükle" }
        // Deleted a second time to set up the permanent purge.
        call(s, "delete_project", objectOf("project" to dupId))
        // purge_trash needs exactly one selector; called with none it must refuse instead of
        // emptying the whole trash.
        check(fail(s, "purge_trash").contains("exactly one")) { "purge parametresiz" }
        // Purging the single id must remove it from the trash and also drop its favorite flag,
        // which was set earlier in this check.
        call(s, "purge_trash", objectOf("id" to dupId))
        check(dupId !in ids(json(call(s, "list_trash")).getJSONArray("items")) &&
            !Favorites.isFav(dupId)) { "kalıcı sil" }
        // Once purged, the project cannot be restored and the error says it is not in the trash.
        check(fail(s, "restore_project", objectOf("id" to dupId)).contains("not in the trash")) {
            "silinmişi geri yükleme"
        }

        // Açık olan silinemez
        val editor = OpsHub.editor
        // An EditorState on the project stands in for it being open; the finally block puts back
        // the previous editor, which may be null.
        try {
            OpsHub.editor = EditorState(OpsHub.store.load(id)!!, OpsHub.store)
            // delete_project must refuse while the project is open in the editor.
            check(fail(s, "delete_project", objectOf("project" to id))
                .contains("open in the Jointo editor")) { "açık proje silindi" }
        } finally {
            OpsHub.editor = editor
        }

        // Bildirimler
        val notes = json(call(s, "list_notifications"))
        // Only requires at least one notification; the count is reported in the summary.
        check(notes.getJSONArray("notifications").length() >= 1) { "bildirim yok" }
        // Marking all read must bring the unread count to zero.
        check(json(call(s, "mark_notifications_read")).getInt("unread") == 0) { "okundu" }

        return "ad, kopya, favori, son açılanlar, arama ${hits.length()} isabet, çöp kutusu döngüsü, " +
            "${notes.getJSONArray("notifications").length()} bildirim"
    }

    /** .jointo paketi, görseller dahil, yedek ve yedekten içe aktarma */
    private fun packages(): String {
        val s = session()
        // The project becomes current, so the imported asset and the image below go into it.
        project(s, "Paket Deneme")
        // The PNG bytes travel Base64-encoded in the arguments, and the tool returns the stored
        // asset path.
        val asset = json(call(s, "import_asset", objectOf(
            "data" to Base64.getEncoder().encodeToString(png()), "name" to "kare.png")))
            .getString("asset")
        // Places the asset as an image element 100 wide at 200,200 in the current project.
        call(s, "add_image", objectOf("path" to asset, "x" to 200, "y" to 200, "width" to 100))

        // Paket: görseller içeride
        val pkg = json(call(s, "export_project_package", objectOf("path" to dir.absolutePath))).getString("file")
        // The package is written into the scratch folder, and the returned path must exist with
        // the package extension.
        check(File(pkg).isFile && pkg.endsWith(".jointo")) { "paket: $pkg" }
        // A target with another extension must be rejected, with the message naming the required
        // extension.
        check(fail(s, "export_project_package", objectOf("path" to File(dir, "x.txt").absolutePath))
            .contains(".jointo")) { "uzantı" }

        // Paketi içe al: görsel yeni projenin klasöründen gelir
        val imp = json(call(s, "import_project", objectOf("path" to pkg)))
        // Importing a package adds exactly one project and lists it under new_projects.
        check(imp.getInt("added") == 1 && imp.getJSONArray("new_projects").length() == 1) {
            "içe aktarma: $imp"
        }
        // Registered for cleanup before the image checks, which may throw.
        val newId = imp.getJSONArray("new_projects").getJSONObject(0).getString("id")
        made += newId
        val newProject = OpsHub.store.load(newId)!!
        // single() throws if the imported project has no image element or more than one.
        val image = newProject.frames[0].layers.flatten().filterIsInstance<ImageEl>().single()
        // The image path must point at a real file whose path contains the new project's id, so
        // the image was unpacked for that project instead of still referring to the original
        // asset.
        check(File(image.path).isFile && image.path.contains(newId)) { "görsel paketten gelmedi: ${image.path}" }

        // Yedek: tek ZIP; yeniden içe aktarmada var olan projeler atlanır
        val bak = json(call(s, "backup_all", objectOf("path" to File(dir, "yedek.zip").absolutePath)))
        // The backup file must be non-empty, and Notices.lastBackup must have been set to a
        // positive value.
        check(File(bak.getString("file")).length() > 0 && Notices.lastBackup > 0) { "yedek" }
        // Re-importing the backup finds every project already present: at least the two from this
        // check are skipped and none are added.
        val restore = json(call(s, "import_project", objectOf("path" to bak.getString("file"))))
        check(restore.getBoolean("ok") && restore.getInt("skipped") >= 2 &&
            restore.getInt("added") == 0) { "yedek geri yükleme: $restore" }

        // Olmayan dosya reddedilir
        check(fail(s, "import_project", objectOf("path" to File(dir, "yedek.zip")
            .absolutePath.replace("yedek.zip", "yok.zip"))).contains("not found")) { "eksik dosya" }

        // Integer division gives whole KB: a 5 000-byte package is reported as 4 KB.
        return "paket ${File(pkg).length() / 1024} KB (görsel dahil), yedek ${bak.getInt("projects")} proje, " +
            "yeniden açmada ${restore.getInt("skipped")} zaten vardı"
    }

    /** Proje ayarları, uygulama ayarları, dil, profiller, klasör, bulut ve çatışma yolu */
    private fun settings(): String {
        val s = session()
        // The new project is current, so set_project_settings without a project argument changes
        // it.
        val id = project(s, "Ayar Deneme")

        // Proje ayarları: fps, yumuşak eklem, dünya, ad
        val p = json(call(s, "set_project_settings", objectOf(
            "fps" to 24, "soft_joints" to true, "world_preset" to "wide4", "name" to "Ayar 2")))
        // Every field is read back from the stored snapshot, not only from the tool reply.
        val project = OpsHub.snapshot(id)
        // The preset is checked both through SceneWorld on the project and in the reply's
        // world_preset string.
        check(project.fps == 24 && project.softJoints && project.name == "Ayar 2" &&
            SceneWorld.presetOf(project) == WorldPreset.WIDE4 &&
            p.getString("world_preset") == "wide4") { "proje ayarları: $p" }

        // Dünyayı kat olarak ver
        call(s, "set_project_settings", objectOf("world_mult" to objectOf("w" to 3, "h" to 1.5)))
        // mult returns a pair whose element type is not fixed here, so each side is cast to Number
        // and compared within 0.01; for w 3 and h 1.5 both differences must be under that
        // tolerance.
        val mult = SceneWorld.mult(OpsHub.snapshot(id))
        check(abs((mult.first as Number).toFloat() - 3f) < 0.01f &&
            abs((mult.second as Number).toFloat() - 1.5f) < 0.01f) { "dünya katı" }

        // Çerçeveyle aynı dikdörtgen dünyayı kaldırır
        call(s, "set_project_settings", objectOf("world" to
            objectOf("l" to 0, "t" to 0, "r" to 1280, "b" to 720)))
        // A world rectangle of 0,0 to 1280 by 720 is stored as no world at all, which the check
        // treats as equal to the frame.
        check(OpsHub.snapshot(id).world == null) { "dünya = çerçeve" }
        // Moving the left edge to 10 leaves part of the frame outside the world, so the call must
        // be rejected.
        check(fail(s, "set_project_settings", objectOf("world" to
            objectOf("l" to 10, "t" to 0, "r" to 1280, "b" to 720))).contains("contain the frame")) {
            "dünya denetimi"
        }
        // Geçersiz fps reddedilir
        check(fail(s, "set_project_settings", objectOf("fps" to 0)).contains("1–60")) { "fps denetimi" }
        // Aynı çağrıda iki dünya biçimi reddedilir
        check(fail(s, "set_project_settings", objectOf("world_preset" to "x2",
            "world_mult" to objectOf("w" to 2, "h" to 2))).contains("only one")) { "tek dünya" }

        // Uygulama ayarları: eski değerler sonunda geri yüklenir
        val app0 = json(call(s, "get_app_settings"))
        val exportKey = Prefs.of("jointo").getString("export.dir", null)
        // Both flags are inverted in the call below, so the old values must be saved to restore
        // them.
        val snap0 = BeatSync.studioSnap
        val fx0 = Sfx.autoFx
        try {
            // Kept inside the scratch folder so run's cleanup deletes it.
            val out = File(dir, "çıktı")
            val app = json(call(s, "set_app_settings", objectOf(
                "export_folder" to out.absolutePath,
                "snap_to_beat" to !snap0,
                "auto_effect_sfx" to !fx0,
                "language" to app0.getString("language"))))
            // The tool stores the canonical path, so both the reply and ExportFolder.dir() are
            // compared against out.canonicalPath.
            check(ExportFolder.dir().absolutePath == out.canonicalPath &&
                BeatSync.studioSnap == !snap0 && Sfx.autoFx == !fx0 &&
                app.getString("export_folder") == out.canonicalPath) { "uygulama ayarları: $app" }
            // An unknown language code must be rejected before anything else changes.
            check(fail(s, "set_app_settings", objectOf("language" to "xx")).contains("unknown language")) {
                "dil denetimi"
            }
            // Kullanıcı profilleri
            val ps0 = Personas.selected
            try {
                val pr = json(call(s, "set_app_settings",
                    objectOf("personas" to JSONArray().put("office").put("education"))))
                // Personas come back in the given order, home_order puts docs first for this pair,
                // and Personas.asked must be true after the call.
                check(pr.getJSONArray("personas").toString() == """["office","education"]""" &&
                    pr.getJSONArray("home_order").getString(0) == "docs" && Personas.asked) {
                    "profil: $pr"
                }
                // An unknown persona name must be rejected.
                check(fail(s, "set_app_settings", objectOf("personas" to JSONArray().put("pilot")))
                    .contains("unknown persona")) { "profil denetimi" }
            } finally {
                OpsHub.onUi { Personas.set(ps0) }
            }
            // Sistem klasörü kabul edilmez
            val outside = if (AppDirs.isWindows) "C:\\Windows" else "/etc"
            // Export folders outside the permitted area must be rejected.
            check(fail(s, "set_app_settings", objectOf("export_folder" to outside))
                .contains("outside the allowed")) { "klasör denetimi" }
        } finally {
            // When no export folder preference existed the key is removed instead of written, so
            // the old unset state comes back exactly.
            if (exportKey == null) Prefs.of("jointo").remove("export.dir")
            else Prefs.of("jointo").put("export.dir", exportKey)
            BeatSync.studioSnap = snap0
            Sfx.autoFx = fx0
        }

        // Bulut: oturumsuzken eşitleme reddedilir; sahte taşıma 503 döner ve hata bildirilmelidir
        val token = Cloud.bearer
        // Only runs when no cloud account is signed in, so a real account's session and transport
        // are never replaced.
        if (token == null) {
            // Without a session cloud_sync must fail as not signed in.
            check(fail(s, "cloud_sync").contains("not signed in")) { "oturumsuz eşitleme" }
            // Every cloud request now answers 503 with an empty JSON body.
            Cloud.setTestTransport { _, _ -> 503 to "{}" }
            try {
                // A test session with a bearer and user details lets cloud_sync get past the
                // sign-in check and reach the failing transport.
                Cloud.testSession("sahte", JSONObject().put("id", 1).put("name", "Deneme")
                    .put("email", "d@example.com").put("storage_used", 0).put("storage_quota", 1))
                val cloud = json(call(s, "cloud_sync"))
                val err = cloud.optString("error")
                // The sync must report ok false with a non-empty error instead of claiming
                // success.
                check(!cloud.getBoolean("ok") && err.isNotEmpty()) { "eşitleme hatası bildirilmedi: $cloud" }
            } finally { Cloud.setTestTransport(null); Cloud.testSession(null, null) }
        }

        // Bekleyen bulut değişikliği yokken çakışma çözümü reddedilir
        check(fail(s, "resolve_cloud_conflict", objectOf("keep" to "cloud"))
            .contains("no pending cloud change")) { "çakışma yokken" }

        return "fps 24, yumuşak eklem, dünya wide4 / 3×1.5 / çerçeve, uygulama ayarları, " +
            "bulut (sahte 503) ve çakışma reddi"
    }

    /** GIF dışa aktarmanın seçenekleri ve denetimleri */
    private fun exportOptions(): String {
        val s = session()
        // Three frames from create_project plus the five added next give the eight frames checked
        // later.
        val id = project(s, "Dışa Aktarma Seçenekleri")
        call(s, "add_frames", objectOf("count" to 5))
        // A star shape gives the export something to draw.
        call(s, "add_shape", objectOf("shape" to "star"))

        // Exports frames 1 to 3 as a 160-pixel GIF at 6 fps with best quality and asks for no
        // watermark and no audio.
        val gif = json(call(s, "export", objectOf("format" to "gif", "size" to 160, "fps" to 6,
            "from_frame" to 1, "to_frame" to 3, "quality" to "best", "watermark" to false,
            "audio" to false, "path" to dir.absolutePath, "name" to "secenek")))
        // The watermark flag in the reply must equal !Pro.active, so the request to drop it takes
        // effect only when Pro is active.
        check(File(gif.getString("file")).isFile && gif.getBoolean("watermark") == !Pro.active) {
            "export: $gif"
        }

        // Ters aralık ve bilinmeyen kalite reddedilir
        check(fail(s, "export", objectOf("from_frame" to 4, "to_frame" to 2,
            "path" to dir.absolutePath)).contains("before")) { "aralık" }
        // An unknown quality name must be rejected, with the message naming the quality field.
        check(fail(s, "export", objectOf("quality" to "ultra")).contains("quality")) { "kalite" }
        // Dışa aktarma projenin karelerine dokunmaz (3 + 5)
        check(OpsHub.snapshot(id).frames.size == 8) { "kareler: ${OpsHub.snapshot(id).frames.size}" }
        // The file size is given in whole KB.
        return "gif 1..3 @6 fps en iyi kalite ${File(gif.getString("file")).length() / 1024} KB, " +
            "filigran ${gif.getBoolean("watermark")}"
    }

    /** Marka kiti, logo, font ve paletler; marka şablonları, kilitleri ve projeye dönüşü */
    private fun brand(): String {
        val s = session()
        // Both kit objects are global; they are restored with withUndo false in the finally block
        // so the check leaves no undo entry behind.
        val priorA = BrandKit.kit
        val priorB = BrandKitB.kit
        // Written into the scratch folder and removed by run's cleanup.
        val logo = File(dir, "logo.png").also { it.writeBytes(png()) }
        try {
            // Temiz başlangıç: renkler ve logo boş
            BrandKit.update(priorA.copy(emptyList(), null), withUndo = false)
            // first() throws if no font family is installed.
            val font = FontLib.families.first()
            // Bir çağrı: renk + logo + başlık yazı tipi + palet
            val set = json(call(s, "set_brand_kit", objectOf(
                "colors_add" to JSONArray(listOf("#112233", "#445566")),
                "logo" to logo.absolutePath,
                "heading_font" to font.name,
                "palette" to objectOf("name" to "Deneme paleti",
                    "colors" to JSONArray(listOf("#FF0000", "#00FF00", "#0000FF"))))))
            // A color given as #112233 is stored as a full-alpha ARGB int, 0xFF112233, and the
            // heading is stored as the font's key although its name was sent.
            check(set.getJSONArray("colors").length() == 2 && BrandKit.kit.colors.contains(0xFF112233.toInt()) &&
                File(BrandKit.kit.logo!!).isFile && BrandKitB.kit.heading == font.key &&
                BrandKitB.kit.palettes.any { it.name == "Deneme paleti" && it.colors.size == 3 }) {
                "marka kiti: $set"
            }
            // Reading back must also return the font key.
            val read = json(call(s, "get_brand_kit"))
            check(read.getString("heading_font") == font.key &&
                read.getJSONArray("palettes").length() >= 1) { "get_brand_kit: $read" }

            // Kaldırma ve sıfırlama
            call(s, "set_brand_kit", objectOf(
                "colors_remove" to JSONArray(listOf("#112233")),
                "remove_logo" to true,
                "heading_font" to "default",
                "remove_palette" to "Deneme paleti"))
            // After removing #112233 only #445566 remains, which holds because the kit was emptied
            // at the start.
            check(BrandKit.kit.colors == listOf(0xFF445566.toInt()) && BrandKit.kit.logo == null &&
                BrandKitB.kit.heading == null &&
                BrandKitB.kit.palettes.none { it.name == "Deneme paleti" }) { "kaldırma" }

            // Dokuzuncu renk ve bilinmeyen yazı tipi reddedilir
            check(fail(s, "set_brand_kit", objectOf("colors_add" to JSONArray(
                (1..9).map { "#0000%02X".format(it) }))).contains("at most 8")) { "renk sınırı" }
            // A heading font name not among the installed families is rejected.
            check(fail(s, "set_brand_kit", objectOf("heading_font" to "Yok Böyle Font"))
                .contains("unknown font")) { "font denetimi" }
        } finally {
            // Restored even if a check above fails.
            BrandKit.update(priorA, withUndo = false)
            BrandKitB.update(priorB, withUndo = false)
        }

        // Marka şablonu: şekil kilitlenir, metin açık kalır
        val project = project(s, "Marka Kaynağı")
        // The shape's element id is kept to find the same element in the template.
        val shape = json(call(s, "add_shape", objectOf("shape" to "circle")))
            .getJSONArray("element_ids").getString(0)
        call(s, "add_text", objectOf("text" to "Başlık"))
        // all_but_text locks every element except text elements.
        val tpl = json(call(s, "save_brand_template", objectOf("name" to "Kurumsal Şablon",
            "lock" to "all_but_text")))
        val templateId = tpl.getString("template_id")
        // Templates are stored as projects, so they load from the store by id and are cleaned up
        // like projects.
        made += templateId
        val templateProject = OpsHub.store.load(templateId)!!
        // A template gets its own id, different from the source project, and must be marked as a
        // template.
        check(templateId != project && BrandTemplates.isTemplate(templateProject)) { "şablon kilitleri" }
        val frames = templateProject.frames
        // The template keeps element ids; first() throws if the shape's id is missing.
        val shapeEl = frames[0].layers.flatten().first { it.id == shape }
        val locked = frames[0].layers.flatten().filterIsInstance<TextEl>()
        // The shape must be brand-locked, and every text element collected in locked must stay
        // unlocked.
        check(BrandLocks.isBrandLocked(shapeEl) && locked.none { BrandLocks.isBrandLocked(it) }) {
            "şablon kilitleri"
        }

        // The new template must appear in list_brand_templates.
        check(ids(json(call(s, "list_brand_templates")).getJSONArray("templates"))
            .contains(templateId)) { "liste" }
        // Şablondan düz proje oluşur ve oturumda açılır
        val born = json(call(s, "create_from_brand_template",
            objectOf("template" to "Kurumsal Şablon", "name" to "Şablondan")))
        // Registered before checking, so cleanup reaches it even if a check fails.
        val bornId = born.getString("project_id")
        made += bornId
        val bornProject = OpsHub.store.load(bornId)!!
        // The created project must be a plain project and the session's current project must
        // switch to it.
        check(!BrandTemplates.isTemplate(bornProject) && s.projectId == bornId) { "şablondan proje" }
        // Olmayan kimlikle kilit reddedilir
        check(fail(s, "save_brand_template", objectOf("name" to "x", "lock" to "ids",
            "ids" to JSONArray(listOf("yok")))).contains("not found")) { "kimlik denetimi" }

        // The template is deleted by id and must vanish from both the store and the list.
        call(s, "delete_brand_template", objectOf("template" to templateId))
        check(OpsHub.store.load(templateId) == null &&
            templateId !in ids(json(call(s, "list_brand_templates")).getJSONArray("templates"))) {
            "şablon silme"
        }
        // tpl's locked count is the number of elements the template locked.
        return "renk ekle / çıkar, logo, başlık yazı tipi, palet; şablon ${tpl.getInt("locked")} " +
            "kilit, şablondan proje, silme"
    }

    private fun versions(sceneDir: File): String {
        val s = session()
        val id = project(s, "Sürüm Deneme")
        // The cloud preference for named versions is global; it is saved here and restored in the
        // finally block.
        val historyToken = History.cloudNamed
        try {
            // History.flush() runs before naming and again after the edit, and list_versions is
            // expected to contain the named timestamp afterwards.
            History.flush()
            // Adlandır: zaman damgasına bağlanır, listede aynı adla döner
            val named = json(call(s, "name_version", objectOf("name" to "İlk hâl")))
            // The timestamp identifies the version in every later call.
            val ts = named.getLong("ts")
            // Adding a heart makes the working project differ from the named version, which the
            // copy check below relies on.
            call(s, "add_shape", objectOf("shape" to "heart", "color" to "#E53935"))
            History.flush()
            val list = json(call(s, "list_versions")).getJSONArray("versions")
            // Some version in the list must carry both the saved timestamp and the given name.
            check((0 until list.length()).any {
                list.getJSONObject(it).getLong("ts") == ts &&
                    list.getJSONObject(it).getString("name") == "İlk hâl"
            }) { "adlandırılmış sürüm: $list" }

            // Naming an existing timestamp again renames that version.
            check(json(call(s, "name_version", objectOf("ts" to ts, "name" to "Taslak 1")))
                .getString("name") == "Taslak 1") { "yeniden adlandır" }

            // Önizleme bir görsel döner
            val img = call(s, "render_version", objectOf("ts" to ts, "width" to 200))
            // The first content item must be an image rather than text, so the raw result is read
            // instead of going through text().
            val content = img.getJSONArray("content").getJSONObject(0)
            check(content.getString("type") == "image") { "önizleme" }
            // The decoded preview is written into sceneDir under a fixed name for inspection
            // outside this code.
            File(sceneDir, "yonetim_surum.png").writeBytes(
                Base64.getDecoder().decode(content.getString("data")))

            // Sürümü kopya olarak aç: çalışılan dosyaya dokunulmaz
            val opened = json(call(s, "open_version_copy", objectOf("ts" to ts)))
            // Registered for cleanup at once.
            val openedId = opened.getString("project_id")
            made += openedId
            // The copy comes from the named state, before the heart, so its first frame is empty,
            // while the working project keeps the heart.
            check(openedId != id && OpsHub.store.load(openedId)!!.frames[0].layers.flatten().isEmpty() &&
                OpsHub.snapshot(id).frames[0].layers.flatten().isNotEmpty()) { "kopya olarak aç" }

            // Bilinmeyen sürüm reddedilir
            check(fail(s, "render_version", objectOf("ts" to 123)).contains("not found")) { "bilinmeyen sürüm" }

            // Adlandırılmış sürümlerin bulut eşitleme tercihi
            check(json(call(s, "sync_versions", objectOf("on" to !historyToken)))
                .getBoolean("sync_named_versions") == !historyToken && History.cloudNamed == !historyToken) {
                "eşitleme tercihi"
            }
            // The summary includes the named timestamp.
            return "adlandır ($ts), yeniden adlandır, önizleme PNG, kopya olarak aç, bulut tercihi"
        } finally { History.cloudNamed = historyToken }
    }

    // ---- paylaşım + YouTube ------------------------------------------------

    /** Sahte sunucunun /files/ altında sunduğu Jointo paketi baytı */
    private fun pkgBytes(s: McpSession): ByteArray {
        // Creates a project, which is registered for cleanup and becomes the session's current
        // project, then writes it as a package into memory; the bytes are what Fake serves for
        // every /files/ path.
        val project = OpsHub.snapshot(project(s, "Sınıf Başlangıcı"))
        val buffer = ByteArrayOutputStream()
        Backup.writePackage(project, buffer)
        return buffer.toByteArray()
    }

    /**
     * Paylaşım bağlantısı (sahte sunucuda oluştur, sınır, liste, sil) ve YouTube: yapılandırma
     * denetimi, hesapsız ret, sahte uçtan uca yükleme ve gizlilik reddi.
     */
    private fun shareAndYouTube(): String {
        val s = session()
        // The fake serves this package for every /files/ download.
        val fake = Fake(pkgBytes(s))
        // The share API, upload URL and client id property are all global and are put back in the
        // finally blocks.
        val savedApi = McpExportShare.api
        val savedUpload = YouTube.uploadUrl
        val savedProp = System.getProperty("jointo.youtube.clientId")
        try {
            // The base URL points at the fake, the token provider returns a fixed host token, and
            // preferences go to a separate store.
            McpExportShare.api = CollabApi(
                { "${fake.base}/api/v1" },
                { "tok-host" },
                { Prefs.of("mcp-manage-collab") })
            // 4000 bytes following the pattern b % 97; only the length matters, since the upload
            // check compares the fake's byte count with it.
            val video = File(dir, "video.mp4").also { it.writeBytes(ByteArray(4000) { b -> (b % 97).toByte() }) }
            // Kaynak denetimi: ikisi birden reddedilir
            check(fail(s, "create_share_link", objectOf("path" to video.absolutePath, "export_id" to "x"))
                .contains("exactly one")) { "kaynak denetimi" }
            // Yalnız MP4
            val gif = File(dir, "a.gif").also { it.writeBytes(ByteArray(10)) }
            // A non-MP4 file must be rejected, with the message naming MP4.
            check(fail(s, "create_share_link", objectOf("path" to gif.absolutePath)).contains("MP4")) {
                "mp4 denetimi"
            }

            // Oluştur; ikinci paylaşım sınır koduyla reddedilir
            val shared = json(call(s, "create_share_link", objectOf(
                "path" to video.absolutePath, "title" to "Robo'nun dansı", "approval" to false)))
            // The fake's first POST to shares returns id 14 and a fixed slug, and the returned URL
            // must end with that slug.
            check(shared.getString("url").endsWith("/v/aB3dE6gH") && shared.getLong("id") == 14L) {
                "paylaşım: $shared"
            }
            // The fake answers every later POST with 422 and a share_limit code under
            // errors.share, and the tool must pass that code on in its message.
            check(fail(s, "create_share_link", objectOf("path" to video.absolutePath)).contains("share_limit")) {
                "sınır kodu"
            }

            // Liste: yorumlar ve sınırlar
            val list = json(call(s, "list_shares"))
            // Comments and limits in the reply come straight from the fake's list response: the
            // comment nickname and max_shares of 3.
            check(list.getJSONArray("shares").getJSONObject(0).getJSONArray("comments")
                    .getJSONObject(0).getString("nickname") == "Müşteri" &&
                list.getJSONObject("limits").getInt("max_shares") == 3) { "liste: $list" }

            // Sil
            check(json(call(s, "delete_share", objectOf("id" to 14))).getLong("deleted") == 14L &&
                "DELETE /api/v1/shares/14" in fake.calls) { "silme" }

            // YouTube: önce ret yolları, sonra sahte uca yükleme; id, url ve yüklenen bayt denetlenir
            val token = File(AppDirs.data, "youtube-token.json")
            // An existing token file is kept as bytes and written back afterwards.
            val tokenBackup = if (token.isFile) token.readBytes() else null
            try {
                // The upload checks start signed out.
                YouTube.signOut()
                // The not-configured check runs only when no client configuration is found.
                if (YouTube.config() == null) {
                    check(fail(s, "youtube_upload", objectOf("path" to video.absolutePath, "title" to "x"))
                        .contains("not configured")) { "yapılandırmasız" }
                }
                // A client id is set so configuration exists, which moves the failure to the
                // missing account.
                System.setProperty("jointo.youtube.clientId", "test-client")
                check(fail(s, "youtube_upload", objectOf("path" to video.absolutePath, "title" to "x"))
                    .contains("no YouTube account")) { "hesapsız" }

                // Kayıtlı token + sahte yükleme ucu
                YouTube.saveToken(YouTube.Token("erisim", "yenileme", System.currentTimeMillis() + 3_600_000L))
                // The fake answers POST with a Location header pointing at its session path, and
                // the PUT to that path is counted and returns id vid42.
                YouTube.uploadUrl = "${fake.base}/yt/upload"
                val yt = json(call(s, "youtube_upload", objectOf("path" to video.absolutePath,
                    "title" to "Jointo deneme", "privacy" to "unlisted")))
                // The reply must carry the fake's video id, and the fake must have received at
                // least the video's 4000 bytes.
                check(yt.getString("video_id") == "vid42" &&
                    yt.getString("url").endsWith("vid42") &&
                    fake.uploaded >= video.length()) { "youtube: $yt" }
                // An unknown privacy value must be rejected.
                check(fail(s, "youtube_upload", objectOf("path" to video.absolutePath, "title" to "x",
                    "privacy" to "secret")).contains("privacy")) { "gizlilik denetimi" }
            } finally {
                // Signs out again, then restores the token file and the client id property, or
                // clears the property if none was set before.
                YouTube.signOut()
                if (tokenBackup != null) token.writeBytes(tokenBackup)
                if (savedProp == null) System.clearProperty("jointo.youtube.clientId")
                else System.setProperty("jointo.youtube.clientId", savedProp)
            }
            // The request count covers every request the fake recorded in this check, including
            // rejected ones.
            return "paylaşım oluştur / sınır / liste / sil, YouTube ret + sahte yükleme (${fake.calls.size} istek)"
        } finally {
            McpExportShare.api = savedApi
            YouTube.uploadUrl = savedUpload
            // stop(0) closes the server at once, without waiting for open exchanges.
            fake.server.stop(0)
        }
    }

    /** Kayıt: durum, sınırlar ve başsız ortamda güvenli ret. */
    private fun recording(): String {
        val s = session()
        // Nothing may already be recording, otherwise the checks below would hit an active
        // recording.
        val status = json(call(s, "record_status"))
        check(!status.getBoolean("recording")) { "kayıt sürüyor görünüyor" }
        // Sınırlar: geçersiz süre, fps ve kaynak reddedilir
        check(fail(s, "record_start", objectOf("max_seconds" to 0)).contains("1–600")) { "süre sınırı" }
        // The duration here is valid, so the failure must come from fps 60.
        check(fail(s, "record_start", objectOf("max_seconds" to 5, "fps" to 60)).contains("fps")) { "fps" }
        // With source none there is nothing to record, and the call must say so.
        check(fail(s, "record_start", objectOf("max_seconds" to 5, "source" to "none"))
            .contains("nothing to record")) { "boş kayıt" }
        // Only in a headless environment must a valid start be refused for lack of a window; with
        // a display this step is skipped.
        if (GraphicsEnvironment.isHeadless()) {
            check(fail(s, "record_start", objectOf("max_seconds" to 5)).contains("window open")) {
                "başsız kayıt reddedilmedi"
            }
        }
        // Stopping with no recording running must fail.
        check(fail(s, "record_stop").contains("no recording")) { "durdur" }
        return "durum, süre / fps / kaynak denetimi, pencere yokken güvenli ret"
    }

    /** Ortak çalışma: yerel ağ oturumu, sınıf kipi + kilit, kopyayla ayrılma */
    private fun collabSession(): String {
        val s = session()
        // No collaboration session may already be running.
        check(!json(call(s, "collab_status")).getBoolean("running")) { "oturum açık" }
        // Class controls require a running session.
        check(fail(s, "collab_class", objectOf("lock_all" to true))
            .contains("no collaboration session")) { "oturumsuz denetim" }
        // Katılma kodu 6 hane olmalı
        check(fail(s, "collab_join", objectOf("code" to "12", "nickname" to "Elif"))
            .contains("6 digits")) { "kod denetimi" }

        // The new project is current but not open in an editor, which the next rejection relies
        // on.
        val id = project(s, "Ortak Sahne")
        // Düzenleyici yoksa reddedilir
        check(fail(s, "collab_start", objectOf("mode" to "lan")).contains("open the project")) {
            "editörsüz başlatma"
        }
        // The editor is global; an EditorState on the project stands in for opening it, and the
        // finally block puts the old one back.
        val editor = OpsHub.editor
        try {
            OpsHub.editor = EditorState(OpsHub.store.load(id)!!, OpsHub.store)
            // A LAN session started by this side must report host true, a six-character code and
            // an invite link with the fixed prefix.
            val started = json(call(s, "collab_start", objectOf("mode" to "lan", "nickname" to "Ayşe Öğretmen")))
            check(started.getString("code").length == 6 && started.getBoolean("host") &&
                started.getString("invite_url").startsWith("jointo://collab?c=")) { "başlat: $started" }
            // Only one session may run at a time.
            check(fail(s, "collab_start", objectOf("mode" to "lan")).contains("already running")) {
                "ikinci oturum"
            }

            // Sınıf kipi ve kilit
            val cls = json(call(s, "collab_class", objectOf("class_mode" to true, "lock_all" to true)))
            // Turning on class mode with lock_all must show both on and locked in the class
            // object.
            check(cls.getJSONObject("class").getBoolean("on") &&
                cls.getJSONObject("class").getBoolean("locked")) { "sınıf kipi: $cls" }
            // Olmayan üyeyi atma reddedilir
            check(fail(s, "collab_class", objectOf("kick" to "yok")).contains("not found")) {
                "üye denetimi"
            }

            // Durum: üyeler
            val status = json(call(s, "collab_status"))
            // At least the host is listed as a member.
            check(status.getBoolean("running") && status.getJSONArray("members").length() >= 1) {
                "durum: $status"
            }

            // Bulut daveti yerel oturumda reddedilir
            check(fail(s, "collab_invite", objectOf("emails" to JSONArray().put("a@example.com")))
                .contains("Internet")) { "davet (yerel ağ)" }
            check(fail(s, "collab_invitations").contains("Internet")) { "davetler (yerel ağ)" }

            // Ayrıl ve kopyasını kaydet
            val left = json(call(s, "collab_leave", objectOf("save_copy" to true)))
            // Leaving with save_copy stores a new project, which is registered for cleanup.
            val copyId = left.getString("copy_project_id")
            made += copyId
            // The session must have ended, Collab.session must be null and the copy must load from
            // the store.
            check(left.getBoolean("ended") && Collab.session == null &&
                OpsHub.store.load(copyId) != null) { "ayrıl: $left" }
            return "kod ${started.getString("code")}, sınıf kipi + kilit, durum, ayrıl + kopya"
        } finally {
            // Ends the session if a check failed before collab_leave ran.
            Collab.session?.end()
            OpsHub.editor = editor
        }
    }

    private fun classes(): String {
        val s = session()
        // pkgBytes also creates a project, which becomes the session's current project.
        val pkg = pkgBytes(s)
        val fake = Fake(pkg)
        val savedApi = McpCollab.api
        // A separate preference store keeps the student enrollment away from the app's real
        // preferences.
        val prefs = Prefs.of("mcp-manage-collab")
        try {
            // The token provider returns a fixed host token, and the fake lets through any request
            // that carries an authorization header.
            McpCollab.api = CollabApi({ "${fake.base}/api/v1" }, { "tok-host" }, { prefs })
            // Clears any enrollment left in that store so the not-enrolled check below holds.
            McpCollab.api.forgetStudent()

            // ÖĞRETMEN: sınıf oluştur → listele → ayrıntı → adı/kodu değiştir
            val created = json(call(s, "class_create", objectOf("name" to "5-A Animasyon")))
            // The code comes from the fake's class object, which echoes back the posted name.
            check(created.getString("code") == "K7M2QX") { "sınıf" }
            // The fake lists exactly one class.
            check(json(call(s, "list_classes")).getJSONArray("classes").length() == 1) { "sınıflar" }
            // Passing class_id switches the tool to the detail view of class 3, built from the
            // fake's students and assignments.
            val detail = json(call(s, "list_classes", objectOf("class_id" to 3)))
            check(detail.getJSONArray("student_list").getJSONObject(0).getString("nickname") == "Elif" &&
                detail.getJSONArray("assignment_list").length() == 1) { "ayrıntı: $detail" }
            // new_code calls the fake's code endpoint, which returns Z9Y8X7.
            check(json(call(s, "class_update", objectOf("class_id" to 3, "new_code" to true)))
                .getString("code") == "Z9Y8X7") { "yeni kod" }
            // The fake's PATCH echoes the sent name.
            check(json(call(s, "class_update", objectOf("class_id" to 3, "name" to "5-B")))
                .getString("name") == "5-B") { "ad" }

            // Ödev: başlangıç projesiyle
            val starter = project(s, "Top Başlangıç")
            // Tarih yalnız YYYY-MM-DD
            check(fail(s, "assignment_create", objectOf("class_id" to 3, "title" to "T", "due" to "23.10.2026"))
                .contains("YYYY-MM-DD")) { "tarih denetimi" }
            // The starter project is uploaded with the assignment; the fake answers with
            // assignment 9.
            val assignment = json(call(s, "assignment_create", objectOf("class_id" to 3, "title" to "Zıplayan top",
                "due" to "2026-10-23", "starter_project" to starter)))
            check(assignment.getLong("id") == 9L) { "ödev" }

            // Teslimler ve açılış: teslimin dosyası yeni projede açılır
            val subs = json(call(s, "list_submissions", objectOf("assignment_id" to 9)))
            // The fake lists one submission from student 51.
            check(subs.getJSONArray("submissions").getJSONObject(0).getString("student") == "Elif") {
                "teslimler"
            }
            // The submission's project file is downloaded from the fake's /files/ path and opened
            // as a new project.
            val opened = json(call(s, "submission_open", objectOf("assignment_id" to 9, "submission_id" to 77)))
            made += opened.getString("project_id")
            // The new project's name starts with the student nickname followed by " · ".
            check(opened.getString("name").startsWith("Elif · ") &&
                OpsHub.store.load(opened.getString("project_id")) != null) { "teslimi aç: $opened" }

            // Değerlendirme
            check(json(call(s, "submission_review", objectOf("submission_id" to 77,
                "feedback" to "Harika", "score" to 95))).getInt("score") == 95) { "değerlendir" }
            // A score of 140 is outside 0–100 and must be rejected.
            check(fail(s, "submission_review", objectOf("submission_id" to 77, "score" to 140))
                .contains("0–100")) { "puan" }

            // Öğrenci çıkar, ödev ve sınıf sil
            call(s, "class_remove_student", objectOf("class_id" to 3, "student_id" to 51))
            call(s, "assignment_delete", objectOf("assignment_id" to 9))
            call(s, "class_delete", objectOf("class_id" to 3))
            check("DELETE /api/v1/classes/3/students/51" in fake.calls &&
                "DELETE /api/v1/assignments/9" in fake.calls &&
                "DELETE /api/v1/classes/3" in fake.calls) { "silmeler" }

            // ÖĞRENCİ: kayıt olmadan ödev listelenemez
            check(fail(s, "list_my_assignments").contains("not enrolled")) { "kayıtsız" }
            // The lowercase code must still work; the join path is the only API path the fake
            // accepts without a token, and its reply carries the student token and class name.
            check(json(call(s, "class_join", objectOf("code" to "k7m2qx", "nickname" to "Elif")))
                .getString("class") == "5-A Animasyon") { "katıl" }
            // Only the teacher name and the assignment count come from the fake's student class
            // reply.
            val mine = json(call(s, "list_my_assignments"))
            check(mine.getString("teacher") == "Ayşe Öğretmen" &&
                mine.getJSONArray("assignments").length() == 1) { "ödevlerim: $mine" }

            // Başlangıç projesini aç ve teslim et
            val started = json(call(s, "assignment_open", objectOf("assignment_id" to 9)))
            made += started.getString("project_id")
            check(started.getString("name") == "Zıplayan top" &&
                s.projectId == started.getString("project_id")) { "başlangıç: $started" }

            // Submitting must grow the fake's byte count, because the submission body is counted
            // on arrival.
            val before = fake.uploaded
            val submitted = json(call(s, "assignment_submit",
                objectOf("assignment_id" to 9, "note" to "Bitti!")))
            // The fake returns submission 77 for every submit.
            check(submitted.getLong("id") == 77L && fake.uploaded > before) { "teslim" }

            // Davetler: okuma + yanıt ucu doğru adrese gider
            val invitations = json(call(s, "list_invitations")).getJSONArray("invitations")
            check(invitations.length() == 2 && invitations.getJSONObject(0).getString("code") == "654312") {
                "davetlerim: $invitations"
            }
            // Accepting invitation 6 must reach the fake's accept path, which returns the status
            // accepted.
            val answered = json(call(s, "invitation_answer", objectOf("id" to 6, "accept" to true)))
            check(answered.getString("status") == "accepted" &&
                "POST /api/v1/student/invitations/6/accept" in fake.calls) { "davet yanıtı: $answered" }
            // Id 99 matches no listed invitation.
            check(fail(s, "invitation_answer", objectOf("id" to 99, "accept" to false)).contains("not found")) {
                "bilinmeyen davet"
            }

            // Doküman payları: gönder → gelen → aç
            // Kaynak dosyası ya da projesi olmayan paylaşım reddedilir
            check(fail(s, "doc_share_send", objectOf("students" to JSONArray().put(51)))
                .contains("exactly one")) { "paylaşım kaynağı" }
            // Alıcısız paylaşım reddedilir
            check(fail(s, "doc_share_send", objectOf("project_id" to starter))
                .contains("students")) { "alıcısız paylaşım" }
            // Sending must add to the uploaded byte count, since the fake counts the doc-share
            // body.
            val up0 = fake.uploaded
            val shared = json(call(s, "doc_share_send",
                objectOf("project_id" to starter, "students" to JSONArray().put(51), "message" to "Bak")))
            // The fake returns share id 5.
            check(shared.getLong("id") == 5L && fake.uploaded > up0) { "paylaş: $shared" }

            // The fake's list of sent shares reports its recipient as opened.
            val sent = json(call(s, "doc_shares_sent")).getJSONArray("shares")
            check(sent.getJSONObject(0).getJSONArray("recipients").getJSONObject(0)
                .getString("status") == "opened") { "gönderdiklerim" }
            // Revoking must send DELETE for share 5.
            call(s, "doc_share_revoke", objectOf("id" to 5))
            check("DELETE /api/v1/doc-shares/5" in fake.calls) { "geri al" }

            // Received shares come from the fake's list for the signed-in user.
            val received = json(call(s, "doc_shares_received")).getJSONArray("shares")
            check(received.getJSONObject(0).getString("from") == "Ayşe Öğretmen") { "gelen" }
            // Opening share 21 gets a download URL from the fake, and that URL serves the package
            // bytes.
            val got = json(call(s, "doc_share_open", objectOf("id" to 21)))
            made += got.getString("project_id")
            // The new project takes its name from the share title and must load from the store.
            check(got.getString("name") == "Paylaşılan top" &&
                OpsHub.store.load(got.getString("project_id")) != null) { "aç: $got" }
            // Id 99 matches no received share.
            check(fail(s, "doc_share_open", objectOf("id" to 99)).contains("not found")) { "bilinmeyen paylaşım" }

            // Sınıftan ayrıl
            call(s, "class_leave")
            // Leaving must clear the stored enrollment.
            check(McpCollab.api.enrollment == null) { "ayrıl" }
            // The tool counts in the summary are fixed text; only the request count is computed.
            return "öğretmen 10 araç, öğrenci 5 araç, paylaşım 5 araç; ${fake.calls.size} istek"
        } finally {
            // Öğrenci kaydı test tercihlerinden silinir
            McpCollab.api.forgetStudent()
            McpCollab.api = savedApi
            fake.server.stop(0)
        }
    }

    /**
     * A 40×40 ARGB bitmap filled with one color, encoded by McpTools.png; the bitmap is recycled
     * after encoding.
     */
    private fun png(): ByteArray {
        val b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)
        Canvas(b).drawColor(0xFF3366CC.toInt())
        return McpTools.png(b).also { b.recycle() }
    }

    /**
     * CollabApi, paylaşım ve YouTube uçlarını taklit eden yerel HTTP sunucusu.
     * Tanınmayan yol 404, token'sız istek 401 döner.
     */
    private class Fake(private val pkg: ByteArray) {
        /**
         * Port 0 lets the system choose a free port, which base reads back after binding.
         */
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        /**
         * One entry per request, formatted as method and path, for example DELETE
         * /api/v1/shares/14; entries are added under a lock from the server's handler thread.
         */
        val calls = ArrayList<String>()
        var shares = 0          // ikinciden sonra sınır kodu döner
        var uploaded = 0L       // sunucuya yüklenen toplam bayt
        /**
         * Computed from the bound address on every read, so it always carries the port actually
         * chosen.
         */
        val base get() = "http://127.0.0.1:${server.address.port}"

        init {
            // A single root context receives every path, and routing happens in the when block
            // below.
            server.createContext("/") { ex ->
                val path = ex.requestURI.path
                // İstemci yöntemi X-HTTP-Method-Override başlığında da gönderebilir
                val method = ex.requestHeaders.getFirst("X-HTTP-Method-Override")
                    ?: ex.requestMethod
                // The body is read in full before routing, since upload byte counts and JSON
                // fields both need it.
                val body = ex.requestBody.readBytes()
                // Recorded before the token check, so rejected requests also appear in calls and
                // in the summary count.
                synchronized(calls) { calls += "$method $path" }
                // A body that is not JSON, such as video bytes, parses to an empty object so
                // optString and optInt fall back to their defaults.
                val json = runCatching { JSONObject(String(body)) }.getOrDefault(JSONObject())
                // Each builder makes a new object on every call, so a route can put extra fields
                // on its copy, such as a new name or code, without changing what other routes
                // return.
                val share = { JSONObject().put("id", 14).put("slug", "aB3dE6gH")
                    .put("url", "https://share.example/v/aB3dE6gH").put("title", "Robo")
                    .put("views", 3).put("comments_enabled", true).put("review_enabled", true)
                    .put("review_status", "approved").put("comment_count", 1)
                    .put("comments", JSONArray().put(JSONObject().put("id", 8).put("kind", "comment")
                        .put("nickname", "Müşteri").put("body", "Çok güzel").put("time_ms", 1200))) }
                val cls = { JSONObject().put("id", 3).put("name", "5-A Animasyon")
                    .put("code", "K7M2QX").put("student_count", 1).put("assignment_count", 1) }
                // Points at the fake's own /files/ path, which serves the package bytes whatever
                // the file name.
                val file = { n: String -> JSONObject().put("name", n).put("size", pkg.size)
                    .put("url", "$base/files/$n") }
                val asg = { JSONObject().put("id", 9).put("class_id", 3).put("title", "Zıplayan top")
                    .put("starter", file("top.jointo")).put("submission_count", 1) }
                val invite = { id: Int, kind: String ->
                    JSONObject().put("id", id).put("kind", kind).put("status", "pending")
                        .put("name", "Elif").put("room", JSONObject().put("code", "654312")
                            .put("title", "Sahne 3").put("host_name", "Ayşe Öğretmen")
                            .put("expires_at", "2026-10-20T00:00:00+03:00")) }
                val sub = { JSONObject().put("id", 77).put("assignment_id", 9)
                    .put("student", JSONObject().put("id", 51).put("nickname", "Elif"))
                    .put("note", "Bitti!").put("project", file("teslim.jointo")) }

                // Dosya ve YouTube uçları ile sınıfa katılma dışında token'sız istek 401 alır
                val open = path.startsWith("/files/") || path.startsWith("/yt/") ||
                    ex.requestHeaders.getFirst("Authorization") != null ||
                    ex.requestHeaders.getFirst("X-Student-Token") != null
                // Requests with neither header get 401, except file and upload paths and the class
                // join path.
                if (!open && path != "/api/v1/classes/join") {
                    reply(ex, 401, JSONObject().put("message", "Unauthenticated.")); return@createContext
                }

                when {
                    // Every file name is answered with the same package bytes.
                    path.startsWith("/files/") -> reply(ex, 200, raw = pkg)

                    // YouTube yükleme uçları: oturum adresini döndürür, yüklenen baytı sayar
                    method == "POST" && path == "/yt/upload" ->
                        reply(ex, 200, headers = mapOf("Location" to "$base/yt/session"))
                    // Counts the PUT body bytes as uploaded video data.
                    method == "PUT" && path == "/yt/session" -> {
                        uploaded += body.size.toLong()
                        reply(ex, 200, JSONObject().put("id", "vid42"))
                    }

                    // The counter lives for the fake's lifetime: the first POST gets 201, and
                    // every later one gets 422 with the share_limit code.
                    method == "POST" && path == "/api/v1/shares" -> {
                        shares++
                        if (shares > 1) reply(ex, 422, JSONObject().put("message", "x")
                            .put("errors", JSONObject().put("share", JSONArray().put("share_limit"))))
                        else reply(ex, 201, JSONObject().put("share", share()))
                    }
                    method == "GET" && path == "/api/v1/shares" ->
                        reply(ex, 200, JSONObject().put("shares", JSONArray().put(share()))
                            .put("limits", JSONObject().put("max_shares", 3)
                                .put("storage_used", 100).put("storage_quota", 1000)))
                    method == "DELETE" && path == "/api/v1/shares/14" -> reply(ex, 200, JSONObject().put("ok", true))

                    // ÖĞRETMEN
                    method == "GET" && path == "/api/v1/classes" ->
                        reply(ex, 200, JSONObject().put("classes", JSONArray().put(cls())))
                    // Echoes the posted name into the returned class.
                    method == "POST" && path == "/api/v1/classes" ->
                        reply(ex, 201, JSONObject().put("class", cls().put("name", json.optString("name"))))
                    method == "GET" && path == "/api/v1/classes/3" ->
                        reply(ex, 200, JSONObject().put("class", cls()
                            .put("students", JSONArray().put(JSONObject().put("id", 51).put("nickname", "Elif")))
                            .put("assignments", JSONArray().put(asg()))))
                    method == "PATCH" && path == "/api/v1/classes/3" ->
                        reply(ex, 200, JSONObject().put("class", cls().put("name", json.optString("name"))))
                    method == "POST" && path == "/api/v1/classes/3/code" ->
                        reply(ex, 200, JSONObject().put("class", cls().put("code", "Z9Y8X7")))
                    // Every listed delete path answers the same ok reply; the checks tell them
                    // apart through calls.
                    method == "DELETE" && (path == "/api/v1/classes/3" ||
                        path == "/api/v1/classes/3/students/51" || path == "/api/v1/assignments/9" ||
                        path == "/api/v1/student") ->
                        reply(ex, 200, JSONObject().put("ok", true))
                    method == "POST" && path == "/api/v1/classes/3/assignments" ->
                        reply(ex, 201, JSONObject().put("assignment", asg()))
                    method == "GET" && path == "/api/v1/assignments/9/submissions" ->
                        reply(ex, 200, JSONObject().put("assignment", asg())
                            .put("submissions", JSONArray().put(sub())))
                    // Echoes feedback and score from the request, so the returned score is the one
                    // sent.
                    method == "PATCH" && path == "/api/v1/submissions/77" ->
                        reply(ex, 200, JSONObject().put("submission", sub()
                            .put("feedback", json.optString("feedback")).put("score", json.optInt("score"))))

                    // ÖĞRENCİ
                    method == "POST" && path == "/api/v1/classes/join" ->
                        reply(ex, 201, JSONObject().put("student_token", "51|tok")
                            .put("student", JSONObject().put("id", 51).put("nickname", json.optString("nickname")))
                            .put("class", JSONObject().put("id", 3).put("name", "5-A Animasyon")))
                    method == "GET" && path == "/api/v1/student/class" ->
                        reply(ex, 200, JSONObject().put("class", cls()
                            .put("teacher_name", "Ayşe Öğretmen")).put("assignments", JSONArray().put(asg())))
                    // Counts the submission body as uploaded bytes.
                    method == "POST" && path == "/api/v1/student/assignments/9/submission" -> {
                        uploaded += body.size.toLong()
                        reply(ex, 201, JSONObject().put("submission", sub()))
                    }

                    // DAVETLER
                    method == "GET" && path == "/api/v1/me/invitations" ->
                        reply(ex, 200, JSONObject().put("data",
                            JSONArray().put(invite(5, "user"))))
                    method == "GET" && path == "/api/v1/student/invitations" ->
                        reply(ex, 200, JSONObject().put("data",
                            JSONArray().put(invite(6, "student"))))
                    // Only invitation 6 can be accepted; any other id falls through to 404.
                    method == "POST" && path == "/api/v1/student/invitations/6/accept" ->
                        reply(ex, 200, JSONObject().put("invitation",
                            invite(6, "student").put("status", "accepted")))

                    // DOKÜMAN PAYLARI: gönderilen gövde de yüklenen bayta sayılır
                    method == "POST" && path == "/api/v1/doc-shares" -> {
                        // The shared document body is counted with the other uploads.
                        uploaded += body.size.toLong()
                        reply(ex, 201, JSONObject().put("data", JSONObject().put("id", 5).put("title", "Q3")
                            .put("doc_kind", "project")
                            .put("recipients", JSONArray().put(JSONObject().put("id", 1)
                                .put("kind", "student").put("name", "Elif").put("status", "pending"))))
                            .put("failed", JSONArray()))
                    }
                    method == "GET" && path == "/api/v1/doc-shares" ->
                        reply(ex, 200, JSONObject().put("data", JSONArray().put(
                            JSONObject().put("id", 5).put("title", "Q3").put("doc_kind", "project")
                                .put("recipients", JSONArray().put(JSONObject().put("id", 1)
                                    .put("kind", "student").put("name", "Elif").put("status", "opened"))))))
                    method == "DELETE" && path == "/api/v1/doc-shares/5" -> reply(ex, 200, JSONObject().put("ok", true))
                    method == "GET" && path == "/api/v1/me/doc-shares" ->
                        reply(ex, 200, JSONObject().put("data", JSONArray().put(
                            JSONObject().put("id", 21).put("title", "Paylaşılan top").put("doc_kind", "project")
                                .put("sender_name", "Ayşe Öğretmen").put("status", "pending"))))
                    // The student's received doc-share list is always empty here.
                    method == "GET" && path == "/api/v1/student/doc-shares" ->
                        reply(ex, 200, JSONObject().put("data", JSONArray()))
                    // The returned download URL points back at the fake's /files/ path.
                    method == "POST" && path == "/api/v1/me/doc-shares/21/open" ->
                        reply(ex, 200, JSONObject().put("download_url", "$base/files/paylasim.jointo"))

                    else -> reply(ex, 404, JSONObject().put("message", "Not Found"))
                }
            }
            // Started only after the context is registered, so the first request already finds the
            // handler.
            server.start()
        }

        /**
         * Headers from the map are added first; the body is the raw bytes if given, otherwise the
         * JSON text, otherwise empty.
         */
        private fun reply(ex: HttpExchange, code: Int, json: JSONObject? = null, raw: ByteArray? = null,
                          headers: Map<String, String> = emptyMap()) {
            for ((k, v) in headers) ex.responseHeaders.add(k, v)
            val payload = raw ?: json?.toString()?.toByteArray() ?: ByteArray(0)
            // The JSON content type is set only when a JSON body was given, so file downloads and
            // the upload redirect go without it.
            if (json != null) ex.responseHeaders.add("Content-Type", "application/json")
            // -1 tells HttpExchange there is no body, as with the redirect reply that carries only
            // a Location header; any other value is the exact byte length.
            ex.sendResponseHeaders(code, if (payload.isEmpty()) -1 else payload.size.toLong())
            // use() closes the body stream after writing, which ends the exchange; an empty reply
            // closes the exchange directly.
            if (payload.isNotEmpty()) ex.responseBody.use { it.write(payload) } else ex.close()
        }
    }
}
