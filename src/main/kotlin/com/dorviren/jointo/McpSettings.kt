/*
 * Exposes app settings, the session project's settings, cloud sync with conflict resolution, and
 * the home screen's notices as MCP tools. tools() builds one McpTool for each name in NAMES, and
 * the DESTRUCTIVE, IDEMPOTENT and OPEN_WORLD subsets mark which of those tools carry each
 * annotation. Each handler first checks its arguments. It then reads or changes app state inside
 * OpsHub.onUi, while project edits go through McpCore.edit as one undo step. Replies are JSON
 * objects read from state after the change, so a caller sees the values that took effect.
 */
package com.dorviren.jointo

import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * App and project settings, cloud sync and notification tools of the projects profile.
 *
 * The name sets decide the profile (projects) and the annotations of these tools.
 */
object McpSettings {
    /**
     * The seven names match the seven McpTool entries of tools(), and each of the three sets below
     * is a subset of them.
     */
    val NAMES: Set<String> = setOf(
        "get_app_settings", "set_app_settings", "set_project_settings",
        "cloud_sync", "resolve_cloud_conflict", "list_notifications", "mark_notifications_read",
    )

    /** Resolving a conflict keeps one side and drops the other. */
    val DESTRUCTIVE: Set<String> = setOf("resolve_cloud_conflict")

    /** Setting the same values again changes nothing more. */
    val IDEMPOTENT: Set<String> = setOf("set_app_settings", "set_project_settings", "mark_notifications_read")

    /** Tools that talk to the Jointo cloud. */
    val OPEN_WORLD: Set<String> = setOf("cloud_sync", "resolve_cloud_conflict", "list_notifications", "mark_notifications_read")

    /** The app settings as the tools read and write them. */
    private fun appSettings(): JSONObject = JSONObject()
        .put("language", I18n.lang.code)
        .put("languages", JSONArray(Lang.entries.map { it.code }))
        .put("export_folder", ExportFolder.dir().absolutePath)
        .put("snap_to_beat", BeatSync.studioSnap)
        .put("auto_effect_sfx", Sfx.autoFx)
        .put("personas", JSONArray(Persona.entries.filter { it in Personas.selected }.map { it.key }))
        .put("home_order", JSONArray(Personas.order().map { it.name.lowercase(Locale.ROOT) }))
        .put("mcp_profile", McpProfiles.setting())

    /** The world rect [o] {l, t, r, b} px; a rect equal to the frame means no world. */
    private fun worldOf(p: Project, o: JSONObject): WorldRect? {
        // Missing edges default to the frame: l and t to 0, r and b to the project's width and
        // height. So {} or {"l": 0} both describe the frame itself.
        val l = A.num(o, "l") ?: 0f; val t = A.num(o, "t") ?: 0f
        val r = A.num(o, "r") ?: p.width.toFloat(); val b = A.num(o, "b") ?: p.height.toFloat()
        // The rect must contain the frame, that is l ≤ 0, t ≤ 0, r ≥ width and b ≥ height. For
        // example, with a 1920×1080 frame, {l: -200} passes as (-200, 0, 1920, 1080), while {l:
        // 10} throws.
        if (l > 0f || t > 0f || r < p.width || b < p.height)
            throw OpsError("world must contain the frame (0, 0, ${p.width}, ${p.height})")
        // A rect exactly equal to the frame returns null, and setWorld receives that as no world.
        if (l == 0f && t == 0f && r == p.width.toFloat() && b == p.height.toFloat()) return null
        return WorldRect(l, t, r, b)
    }

    /**
     * Handlers receive the session and the argument object; only set_project_settings uses the
     * session, through McpCore.edit.
     */
    fun tools(): List<McpTool> = listOf(
        McpTool("get_app_settings", "Get app settings",
            "Jointo's settings: language, export_folder, snap_to_beat, auto_effect_sfx (a sound " +
                "with each effect), personas and the home screen order they give, the MCP profile.",
            S.obj(), readOnly = true) { _, _ -> McpResult.json(OpsHub.onUi { appSettings() }) },

        McpTool("set_app_settings", "Set app settings",
            "Change Jointo's settings: language (${Lang.entries.joinToString { it.code }}), " +
                "export_folder (a folder in the user's folders), snap_to_beat, auto_effect_sfx, " +
                "personas (${Persona.entries.joinToString { it.key }}; they order the home " +
                "screen). Replies with every setting.",
            S.obj("language" to S.str("", Lang.entries.map { it.code }),
                "export_folder" to S.str("folder for exports"),
                "snap_to_beat" to S.bool(""), "auto_effect_sfx" to S.bool(""),
                "personas" to S.arr(S.str("", Persona.entries.map { it.key }), "who uses Jointo"))) { _, a ->
            // Everything is checked before anything changes.
            val lang = A.str(a, "language")?.let { v ->
                Lang.entries.firstOrNull { it.code.equals(v.trim(), true) }
                    ?: throw OpsError("unknown language '$v' (valid: ${Lang.entries.joinToString { it.code }})")
            }
            val folder = A.str(a, "export_folder")?.let { McpPaths.check(it, true) }
            // An existing file that is not a folder is rejected. A folder that does not exist yet
            // passes here and is created by mkdirs inside the UI block below.
            if (folder != null && folder.exists() && !folder.isDirectory) throw OpsError("export_folder is not a folder: $folder")
            // A present 'personas' that is not an array is an error rather than being ignored.
            // Each entry is read with optString, and an IllegalArgumentException from
            // Personas.parse becomes an OpsError carrying its message.
            val personas = if (a.has("personas")) {
                val arr = a.optJSONArray("personas") ?: throw OpsError("'personas' must be an array")
                try { Personas.parse((0 until arr.length()).map { arr.optString(it) }) }
                catch (e: IllegalArgumentException) { throw OpsError(e.message ?: "unknown persona") }
            } else null
            // All writes and the final appSettings() read run in one OpsHub.onUi block after the
            // checks above. So a bad language, folder or persona list changes nothing, and the
            // reply shows the settings as written.
            val out = OpsHub.onUi {
                lang?.let { I18n.set(it) }
                folder?.let { it.mkdirs(); ExportFolder.set(it) }
                A.bool(a, "snap_to_beat")?.let { BeatSync.studioSnap = it }
                A.bool(a, "auto_effect_sfx")?.let { Sfx.autoFx = it }
                personas?.let { Personas.set(it) }
                appSettings()
            }
            McpResult.json(out.put("ok", true))
        },

        McpTool("set_project_settings", "Set project settings",
            "Settings of the session's project (one undo step): name, fps 1–60, soft_joints, " +
                "and the world (the area the camera can roam) as world_preset (frame, x2, wide4, " +
                "wide8), world_mult {w, h} (1..16 × the frame) or world {l, t, r, b} px " +
                "containing the frame; only one world form per call.",
            S.obj("name" to S.str(""), "fps" to S.int("1..60", 1), "soft_joints" to S.bool(""),
                "world_preset" to S.str("", WorldPreset.entries.map { it.name.lowercase(Locale.ROOT) }),
                "world_mult" to S.obj("w" to S.num(""), "h" to S.num("")),
                "world" to S.obj("l" to S.num(""), "t" to S.num(""), "r" to S.num(""), "b" to S.num("")))) { s, a ->
            if (listOf("world_preset", "world_mult", "world").count { a.has(it) } > 1)
                // This check throws before McpCore.edit starts, so a call with two world forms
                // makes no change and no undo step.
                throw OpsError("give only one of world_preset, world_mult, world")
            // fps and name are checked before the edit. The name is trimmed first, so a blank name
            // counts as empty and fails, and the 80-character limit applies to the trimmed text.
            val fps = A.int(a, "fps")?.also { if (it !in 1..60) throw OpsError("fps must be 1–60") }
            val name = A.str(a, "name")?.trim()?.also {
                if (it.isEmpty() || it.length > 80) throw OpsError("name must be 1..80 characters")
            }
            // world_preset is matched against the lowercased name of each WorldPreset.
            val preset = A.enumOf(WorldPreset.entries.toTypedArray(), A.str(a, "world_preset"), "world_preset") {
                listOf(it.name.lowercase(Locale.ROOT)) }
            // The changes inside run as one edit of the session's project. The block ends by
            // building the JSON reply from the project as it stands afterwards.
            McpCore.edit(s, tr("Proje ayarları")) { st ->
                val p = st.project
                name?.let { p.name = it }
                A.bool(a, "soft_joints")?.let { p.softJoints = it }
                fps?.let { st.setFps(it); st.rebake() }
                // Because of the count check above, at most one of the preset, world_mult and
                // world branches acts in a call.
                preset?.let { st.setWorldMult(it.wm, it.hm) }
                a.optJSONObject("world_mult")?.let { m ->
                    val w = A.num(m, "w") ?: 1f; val h = A.num(m, "h") ?: 1f
                    // A missing w or h counts as 1, the frame's own size on that axis, and both
                    // must lie in 1..MAX_MULT inclusive. So {w: 2} gives a world twice the frame's
                    // width at the frame's height.
                    if (w !in 1f..SceneWorld.MAX_MULT || h !in 1f..SceneWorld.MAX_MULT)
                        throw OpsError("world_mult w and h must be 1..${SceneWorld.MAX_MULT.toInt()}")
                    st.setWorldMult(w, h)
                }
                // worldOf returns null for a rect equal to the frame, so {l: 0, t: 0, r: width, b:
                // height} clears the world.
                a.optJSONObject("world")?.let { st.setWorld(worldOf(p, it)) }
                st.touchAll()
                // The multiplier is read back from the project, so the reply reports it whichever
                // world form was given.
                val (wm, hm) = SceneWorld.mult(p)
                JSONObject().put("project_id", p.id).put("name", p.name).put("fps", p.fps)
                    .put("frame_count", p.frames.size).put("soft_joints", p.softJoints)
                    .put("world_preset", SceneWorld.presetOf(p)?.name?.lowercase(Locale.ROOT) ?: JSONObject.NULL)
                    .put("world", p.world?.let { SceneWorld.worldJson(it) } ?: JSONObject.NULL)
                    .put("world_mult", JSONObject().put("w", McpTools.r1(wm)).put("h", McpTools.r1(hm)))
            }
        },

        McpTool("cloud_sync", "Sync with the cloud",
            "Sync projects and films with the Jointo cloud now (signed-in account): newer " +
                "copies are downloaded, newer local ones uploaded. Replies ok, error, last_sync.",
            S.obj()) { _, _ ->
            if (!Cloud.signedIn) throw OpsError("not signed in to the Jointo cloud (sign in in the app first)")
            // runBlocking holds this tool's thread until Cloud.sync returns. The outcome is then
            // read from Cloud's fields: ok is true exactly when syncError is null, and error is an
            // empty string in that case.
            runBlocking { Cloud.sync() }
            val err = Cloud.syncError
            McpResult.json(JSONObject().put("ok", err == null).put("error", err ?: "")
                .put("last_sync", Cloud.lastSync).put("changes", Cloud.changes)
                .put("pending_conflict", Cloud.pendingRemote?.id ?: JSONObject.NULL))
        },

        McpTool("resolve_cloud_conflict", "Resolve cloud conflict",
            "A cloud change that arrived while the project was open: keep cloud (take the cloud " +
                "version, or its deletion), both (the local version is kept as a copy, then the " +
                "cloud version loads) or local (keep the project here when the cloud deleted it).",
            S.obj("keep" to S.str("", listOf("cloud", "both", "local")), required = listOf("keep"))) { _, a ->
            val keep = A.str(a, "keep")!!
            // keep is required by the schema, and the value is compared exactly, so a differently
            // cased word such as "Cloud" is rejected.
            if (keep !in setOf("cloud", "both", "local")) throw OpsError("keep must be cloud, both or local")
            // Without a pending remote change there is nothing to resolve. The project is loaded
            // from the store on the UI thread, and a missing project stops the call before either
            // side is kept or dropped.
            val pr = Cloud.pendingRemote ?: throw OpsError("no pending cloud change to resolve")
            val p = OpsHub.onUi { OpsHub.store.load(pr.id) }
                ?: throw OpsError("project '${pr.id}' of the pending change is not here any more")
            val err = OpsHub.onUi {
                // There are four cases. A cloud deletion kept locally calls keepRemoved. A cloud
                // deletion resolved with cloud or both deletes the local project. A newer cloud
                // version with local is refused. Otherwise loadRemote runs, with its copy flag set
                // when keep is both. Only loadRemote's result can be a message, and the next check
                // raises it as an OpsError.
                when {
                    pr.deleted && keep == "local" -> { Cloud.keepRemoved(pr.id); null }
                    pr.deleted -> { Cloud.deleteRemoved(p, OpsHub.store); null }
                    keep == "local" -> throw OpsError("the cloud has a newer version, not a deletion: keep cloud or both")
                    else -> Cloud.loadRemote(p, OpsHub.store, keep == "both")
                }
            }
            if (err != null) throw OpsError(err)
            // deleted is true only for a cloud deletion resolved with cloud or both, the case
            // where the local project is removed.
            McpResult.json(JSONObject().put("ok", true).put("project_id", pr.id).put("kept", keep)
                .put("deleted", pr.deleted && keep != "local"))
        },

        McpTool("list_notifications", "List notifications",
            "The home screen's notices: release notes, today's lesson, backup reminder and " +
                "collaboration invitations, each with read, plus the unread count.",
            S.obj(), readOnly = true) { _, _ ->
            val ns = OpsHub.onUi { notices() }
            // read is looked up for each notice in Notices.read, and unread comes from
            // Notices.unread over the same list.
            McpResult.json(JSONObject().put("notifications", JSONArray().apply {
                ns.forEach { n ->
                    put(JSONObject().put("id", n.id).put("kind", n.kind.name.lowercase(Locale.ROOT))
                        .put("title", n.title).put("body", n.body).put("read", n.id in Notices.read))
                }
            }).put("unread", Notices.unread(ns)))
        },

        McpTool("mark_notifications_read", "Mark notifications read",
            "Mark notices read: ids, or every current notice when left out.",
            S.obj("ids" to S.ids("notice ids (default all)"))) { _, a ->
            val ns = OpsHub.onUi { notices() }
            // Without ids, every current notice is marked. With ids, the first one not among the
            // current notices throws before Notices.markRead runs, so a single bad id marks
            // nothing. marked is ids.size, so a repeated id is counted each time.
            val ids = if (a.has("ids")) A.ids(a, "ids") else ns.map { it.id }
            ids.firstOrNull { id -> ns.none { it.id == id } }?.let {
                throw OpsError("notice '$it' not found (list_notifications)")
            }
            OpsHub.onUi { Notices.markRead(ids) }
            McpResult.json(JSONObject().put("ok", true).put("marked", ids.size).put("unread", Notices.unread(ns)))
        },
    )

    /** The notices as the home screen builds them, with the lesson of the day. */
    private fun notices(): List<Notices.Notice> {
        // The lesson rotates once per UTC day, as whole days since the epoch modulo the lesson
        // count; for example, day 20000 with 7 lessons picks index 1. With no lessons, the lesson
        // is null.
        val lesson = Lessons.all.takeIf { it.isNotEmpty() }
            ?.let { it[((System.currentTimeMillis() / 86_400_000L) % it.size).toInt()] }
        // Notices.build also receives the number of stored projects.
        return Notices.build(OpsHub.store.list().size, lesson)
    }
}
