/*
 * Builds the core MCP tools as McpTool entries, each pairing a name, a title, a client-facing
 * description and an argument schema with a handler that gets the session s and the JSON arguments
 * a. Reading tools fetch projects through OpsHub, on the UI thread via onUi or as a snapshot, and
 * answer with JSON. Editing tools turn their arguments into set or delete op arrays for
 * OpsHub.mutate and pass the resulting change through edited, which hands it to McpTools.done. The
 * session holds the selected projectId, the undo history and the enabled profiles, and these tools
 * read and change them. Bad arguments raise OpsError with a message meant for the client.
 */
package com.dorviren.jointo

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * The core tools the server's instructions and guide start clients with: projects and reading
 * (list, create, open, save, summary, elements, templates, schema), editing through the ops
 * engine (update / delete element, apply_ops), the session's undo and the profile switch.
 * Content, motion and output tools are in [McpCoreContent] and [McpCoreOutput].
 */
object McpCore {

    /** The session's project after a change, with the editor flag clients check. */
    internal fun edited(s: McpSession, ch: OpsHub.Change, out: JSONObject): McpResult {
        // Only a live change adds editor=true; otherwise the key is left out rather than set to
        // false.
        if (ch.live) out.put("editor", true)
        return McpTools.done(s, ch, out)
    }

    /** Runs [fn] as one undoable macro on the session's project. */
    internal fun edit(s: McpSession, label: String, fn: (EditorState) -> JSONObject): McpResult {
        // OpsHub.macro runs fn against the session's project and returns both the change and fn's
        // reply, which edited then reports together.
        val (ch, out) = OpsHub.macro(McpTools.projectOf(s), label, fn)
        return edited(s, ch, out)
    }

    /** The aspect of a machine code ("landscape"…), null when absent. */
    internal fun aspectOf(v: String?): Aspect? =
        A.enumOf(Aspect.entries.toTypedArray(), v, "aspect") { listOf(it.mcpName, it.label) }

    /** The id of the project itself: "project", "root" or the project id. */
    private fun isProject(p: Project, id: String) = id == "project" || id == "root" || id == p.id

    /**
     * A new list is built on each call; tools whose handlers only read are marked readOnly.
     */
    fun tools(): List<McpTool> = listOf(
        McpTool("list_projects", "List projects",
            "Saved projects, newest first: project_id, name, size, fps, frame count, last change. " +
                "The project open in the editor is marked open.",
            S.obj("limit" to S.int("most projects to list (default 50)", 1)), readOnly = true) { s, a ->
            val open = OpsHub.openProjectId()
            // The store is listed on the UI thread; sorting by updatedAt descending puts the
            // newest first before the limit (50 by default) is taken.
            val ps = OpsHub.onUi { OpsHub.store.list() }.sortedByDescending { it.updatedAt }
                .take(A.int(a, "limit") ?: 50)
            // "open" marks the editor's project and "selected" the session's own, so one entry can
            // carry both.
            McpResult.json(JSONObject().put("projects", JSONArray().apply {
                ps.forEach { p ->
                    put(JSONObject().put("project_id", p.id).put("name", p.name)
                        .put("width", p.width).put("height", p.height).put("fps", p.fps)
                        .put("frames", p.frames.size).put("updated", p.updatedAt)
                        .put("open", p.id == open).put("selected", p.id == s.projectId))
                }
            }))
        },

        McpTool("create_project", "Create project",
            "New empty project, saved and selected for this session (and opened in the editor " +
                "when Jointo is running). aspect landscape 1280×720 (default), portrait, square, " +
                "classic, cinema, feed; or width/height px. fps (default 12), frames (default 1), " +
                "background colour, scene (built-in backdrop: list_templates → scenes).",
            S.obj("name" to S.str("project name"),
                "aspect" to S.str("", Aspect.entries.map { it.mcpName }),
                "width" to S.int("canvas width px", 64), "height" to S.int("canvas height px", 64),
                "fps" to S.int("frames per second (1..60)", 1),
                "frames" to S.int("frame count (1..2000)", 1),
                "background" to S.color("background colour"),
                "scene" to S.str("built-in backdrop", Scene.entries.map { it.name.lowercase(Locale.ROOT) }),
                "show_in_editor" to S.bool("open it in the editor (default true)"))) { s, a ->
            val asp = aspectOf(A.str(a, "aspect")) ?: Aspect.LANDSCAPE
            // Width and height override the aspect's size one at a time: aspect portrait with only
            // width 800 keeps the portrait height.
            val w = A.int(a, "width") ?: asp.w
            val h = A.int(a, "height") ?: asp.h
            // Every range is checked before anything is created, so a bad argument leaves no
            // project behind.
            if (w !in 64..4096 || h !in 64..4096) throw OpsError("width and height must be 64..4096")
            val fps = A.int(a, "fps") ?: 12
            if (fps !in 1..60) throw OpsError("fps must be 1..60")
            val n = A.int(a, "frames") ?: 1
            if (n !in 1..2000) throw OpsError("frames must be 1..2000")
            val bg = A.color(a, "background") ?: -1
            val scene = A.str(a, "scene")?.let {
                A.enumOf(Scene.entries.toTypedArray(), it, "scene") { sc -> listOf(sc.name.lowercase(Locale.ROOT), sc.label) }
            }
            // A missing name falls back to the translated default; either way it is trimmed and
            // cut to 80 characters.
            val name = (A.str(a, "name") ?: tr("Yeni proje")).trim().take(80)
            val show = A.bool(a, "show_in_editor") != false
            var opened = false
            // Building, padding to n frames, setting the scene, saving and opening all happen in
            // one UI-thread block, which returns the new project.
            val p = OpsHub.onUi {
                val p1 = Project(Ids.next(), name, w, h, fps, "MP4", bg, null)
                while (p1.frames.size < n) p1.frames.add(p1.newEmptyFrame())
                // A scene sets the background image to its resource and the background mode
                // derived from that resource.
                scene?.let { sc -> p1.bgImage = sc.res; p1.bgMode = Scene.modeFor(sc.res) }
                Ids.ensure(p1)
                OpsHub.store.save(p1)
                // openInEditor is null when no editor is there to take the project; opened then
                // stays false and the project is only saved.
                if (show) OpsHub.openInEditor?.let { it(p1); opened = true }
                p1
            }
            // The session switches to the new project whether or not the editor opened it.
            s.projectId = p.id
            McpResult.json(JSONObject().put("ok", true).put("project_id", p.id).put("name", p.name)
                .put("width", p.width).put("height", p.height).put("fps", p.fps)
                .put("frame_count", p.frames.size).put("opened_in_editor", opened))
        },

        McpTool("open_project", "Open project",
            "Select a project (id or name) for this session's tools; with show_in_editor " +
                "(default true) it is also opened in the Jointo editor when the app is running.",
            S.obj("project" to S.str("project id or name"),
                "show_in_editor" to S.bool("open it in the editor (default true)"),
                required = listOf("project"))) { s, a ->
            val p = McpProject.project(s, A.str(a, "project"))
            // Selection happens before the editor is asked, so it holds even when the editor does
            // not open the project.
            s.projectId = p.id
            var opened = false
            if (A.bool(a, "show_in_editor") != false) OpsHub.onUi {
                // The editor gets a fresh load from the store by id, falling back to the project
                // already resolved when the load returns null.
                OpsHub.openInEditor?.let { it(OpsHub.store.load(p.id) ?: p); opened = true }
            }
            McpResult.json(McpTools.summary(p).put("ok", true).put("opened_in_editor", opened))
        },

        McpTool("save_project", "Save project",
            "Write the session's project to disk now (tools already save each change; this " +
                "also flushes the open editor).",
            S.obj()) { s, _ ->
            val id = McpTools.projectOf(s)
            OpsHub.onUi {
                // An editor showing this project and not frozen saves itself, flushing its unsaved
                // state; otherwise the stored copy is loaded and written again, and an id the
                // store does not know raises.
                val ed = OpsHub.editor?.takeIf { it.project.id == id && !it.frozen }
                if (ed != null) ed.saveNow()
                else OpsHub.store.save(OpsHub.store.load(id) ?: throw OpsError("project '$id' not found"))
            }
            McpResult.json(JSONObject().put("ok", true).put("project_id", id))
        },

        McpTool("get_project_summary", "Get project summary",
            "The project at a glance with every id: size, fps, frames, layers with their " +
                "elements and frame ranges, puppets, effects, lights, audio, paths, camera. " +
                "frame filters the elements to one frame and adds each puppet's bounds there.",
            S.obj("project" to S.str("project id or name (default the session's)"),
                "frame" to S.int("only what is on this frame", 0)), readOnly = true) { s, a ->
            val p = McpProject.project(s, A.str(a, "project"))
            val o = McpTools.summary(p)
            // With frame, each summary layer keeps only the elements whose ids are on that frame's
            // layer at the same index; a layer the frame lacks keeps none.
            A.int(a, "frame")?.let { f0 ->
                val fi = McpTools.frameIdx(p, f0)
                val layers = o.getJSONArray("layers")
                for (li in 0 until layers.length()) {
                    val l = layers.getJSONObject(li)
                    val on = p.frames[fi].layers.getOrNull(li)?.map { it.id }?.toSet() ?: emptySet()
                    val els = l.getJSONArray("elements")
                    l.put("elements", JSONArray().apply {
                        for (i in 0 until els.length()) els.getJSONObject(i).takeIf { it.getString("id") in on }?.let { put(it) }
                    })
                }
                // A frozen EditorState over p measures the puppets; it seeks to fi before each
                // puppet, so for frame 3 and two puppets both bounds are taken at frame 3.
                val st = EditorState(p, OpsHub.store).also { it.frozen = true }
                val pups = o.getJSONArray("puppets")
                for (g in 0 until pups.length()) {
                    st.seek(fi)
                    pups.getJSONObject(g).put("bounds_at_frame", McpTools.rect(st.puppetBounds(g)))
                }
                // The reply carries fi, the index frameIdx gave for the requested frame.
                o.put("frame", fi)
            }
            McpResult.json(o)
        },

        McpTool("list_elements", "List built-in elements",
            "What the adding tools take by name: puppet kinds, shapes, effect kinds, motions, " +
                "music tracks, sound effects (sfx ids for add_sfx), scenes, bubble shapes and " +
                "styles, lighting moods.",
            S.obj(), readOnly = true) { _, _ ->
            fun names(v: List<String>) = JSONArray(v)
            // Ids are the lowercase enum names the adding tools accept; entries with a pro flag
            // need Jointo Pro.
            McpResult.json(JSONObject()
                .put("puppets", JSONArray().apply { PuppetKind.entries.forEach {
                    put(JSONObject().put("kind", it.name.lowercase(Locale.ROOT)).put("label", it.label).put("pro", it.pro)) } })
                .put("shapes", names(McpCoreContent.SHAPES))
                .put("effects", names(FxKind.entries.map { it.key }))
                .put("motions", JSONArray().apply { Motion.entries.forEach {
                    put(JSONObject().put("id", it.name.lowercase(Locale.ROOT)).put("label", it.label).put("frames", it.frames)) } })
                .put("music", JSONArray().apply { MusicTrack.entries.forEach {
                    put(JSONObject().put("id", it.name.lowercase(Locale.ROOT)).put("label", it.label).put("pro", it.pro)) } })
                .put("sfx", JSONArray().apply { SfxTrack.entries.forEach {
                    // Sound effects list their own id and their lowercase category instead of an
                    // enum name.
                    put(JSONObject().put("id", it.id).put("category", it.cat.name.lowercase(Locale.ROOT))) } })
                .put("scenes", names(Scene.entries.map { it.name.lowercase(Locale.ROOT) }))
                .put("bubbles", names(Bubble.entries.map { it.key }))
                .put("bubble_styles", names(Bubbles.Preset.entries.map { it.name.lowercase(Locale.ROOT) }))
                .put("moods", names(Mood.entries.map { it.key })))
        },

        McpTool("get_element", "Get element",
            "Every field of one node by id (element, layer, frame, puppet, effect, light, clip, " +
                "path, follow) or \"project\": kind, readable fields (describe_schema names) and, " +
                "for elements, the frames it is on and its bounds px.",
            S.obj("id" to S.str("node id or \"project\""),
                "frame" to S.int("frame for an element's bounds (default its first)", 0),
                required = listOf("id")), readOnly = true) { s, a ->
            val p = OpsHub.snapshot(McpTools.projectOf(s))
            val id = A.str(a, "id")!!
            // The project is turned into an OpsDoc so ids resolve the same way apply_ops targets
            // do.
            val doc = OpsDoc(DocKind.PROJECT, Json.toJson(p))
            val run = Run(doc, true)
            val out = JSONObject().put("id", id)
            // "project", "root" and the project id all resolve as the Root target.
            when (val t = run.resolve(if (isProject(p, id)) "project" else id)) {
                Run.Target.Root -> {
                    val f = JSONObject()
                    // Root shows only the project's own fields; the listed collections are left
                    // out because their items are reached by their own ids.
                    for (k in doc.json.keySet()) if (k !in setOf("layers", "frames", "groups", "clips", "paths", "fx",
                            "camFollow", "comments", "tracks", "scene3d")) f.put(k, doc.json.get(k))
                    out.put("kind", "project").put("fields", OpsSchema.readable("project", f))
                }
                is Run.Target.Item -> {
                    // Any other node takes its kind from its collection and its fields from its
                    // JSON item.
                    val kind = t.loc.coll.kind
                    out.put("kind", kind).put("fields", OpsSchema.readable(kind, t.loc.arr.getJSONObject(t.loc.idx)))
                }
                is Run.Target.Els -> {
                    // An element uses its first location for the layer and lists every frame it is
                    // on as ranges.
                    val loc = t.locs[0]
                    val kind = run.kindOf(t)
                    // For "frameId/elementId" only the part after the slash is kept; a bare id has
                    // no slash and passes whole.
                    val eid = id.substringAfter('/')
                    out.put("kind", kind).put("layer_id", p.layers[loc.li].id)
                        .put("frames", McpTools.ranges(t.locs.map { it.fi }))
                        .put("fields", OpsSchema.readable(kind, run.el(loc)))
                    // Bounds use the requested frame only when the element is on it, else the
                    // frame of its first location.
                    val fi = A.int(a, "frame")?.let { McpTools.frameIdx(p, it) }
                        ?.takeIf { f -> t.locs.any { it.fi == f } } ?: loc.fi
                    val e = p.frames[fi].layers[loc.li].firstOrNull { it.id == eid }
                    if (e != null) {
                        // A frozen editor over the snapshot seeks to that frame and measures the
                        // element there.
                        val st = EditorState(p, OpsHub.store).also { it.frozen = true }
                        st.seek(fi)
                        out.put("bounds", McpTools.rect(st.elementBounds(e))).put("bounds_frame", fi)
                    }
                }
            }
            McpResult.json(out)
        },

        McpTool("list_templates", "List templates",
            "Starting points: project_templates (create_from_template), bubble styles " +
                "(add_bubble style), scenes (create_project / set_background scene), puppet kinds.",
            S.obj(), readOnly = true) { _, _ ->
            McpResult.json(JSONObject()
                .put("project_templates", JSONArray().apply { TemplateCatalog.all.forEach {
                    // Each template reports its id, label, recipe and its aspect's machine name,
                    // as create_project takes it.
                    put(JSONObject().put("id", it.id).put("name", it.label).put("recipe", it.recipe)
                        .put("aspect", it.aspect.mcpName)) } })
                .put("bubble_styles", JSONArray(Bubbles.Preset.entries.map { it.name.lowercase(Locale.ROOT) }))
                .put("scenes", JSONArray().apply { Scene.entries.forEach {
                    // Scenes give the lowercase name create_project and set_background accept,
                    // with the label to show.
                    put(JSONObject().put("id", it.name.lowercase(Locale.ROOT)).put("label", it.label)) } })
                .put("puppets", JSONArray(PuppetKind.entries.map { it.name.lowercase(Locale.ROOT) })))
        },

        McpTool("describe_schema", "Describe schema",
            "The data schema: coordinates, time, ids, the ops format (apply_ops) and every " +
                "kind's fields with types (update_element / apply_ops names).",
            S.obj(), readOnly = true) { _, _ -> McpResult.json(McpResources.schema()) },

        McpTool("update_element", "Update element",
            "Set fields of one node (element, layer, frame, puppet, effect, light, clip…) or " +
                "\"project\" by readable name (describe_schema): props {field: value}; null " +
                "clears a field. On every frame the element is on, or only on frame.",
            S.obj("id" to S.str("node id, '<frameId>/<elementId>' or \"project\""),
                "props" to S.anyObj("{field: value}"),
                "frame" to S.int("only this frame's copy", 0),
                required = listOf("id", "props"))) { s, a ->
            val pid = McpTools.projectOf(s)
            val id0 = A.str(a, "id")!!
            val props = a.optJSONObject("props") ?: throw OpsError("'props' must be an object")
            if (props.length() == 0) throw OpsError("'props' is empty")
            // The project id or "root" becomes "project"; every other id, "project" included,
            // passes unchanged.
            val id = if (id0 == pid || id0 == "root") "project" else id0
            val ch = OpsHub.mutate(pid, tr("Öğeyi düzenle"), true) {
                // The ops are built inside mutate, so frame is checked against the document's
                // current frames: frame 2 with id "a1" targets "<id of frame 2>/a1". The index is
                // used as given, without frameIdx.
                val target = A.int(a, "frame")?.let { f ->
                    val frames = json.getJSONArray("frames")
                    if (f !in 0 until frames.length()) throw OpsError("frame $f is out of range")
                    frames.getJSONObject(f).getString("id") + "/" + id.substringAfter('/')
                } ?: id
                // One set op per key of props, all in a single mutate call and so one undo step.
                JSONArray().apply { props.keySet().forEach { k ->
                    put(JSONObject().put("op", "set").put("target", target).put("field", k).put("value", props.get(k)))
                } }
            }
            // The reply echoes the id as the client sent it and the field names that were set.
            edited(s, ch, JSONObject().put("id", id0).put("fields", JSONArray(props.keySet().toList())))
        },

        McpTool("delete_element", "Delete element",
            "Delete nodes by id: elements (every frame's copy, or '<frameId>/<elementId>'), " +
                "layers, effects, lights, audio clips, paths, follows. Puppets: delete_puppet. " +
                "The project itself cannot be deleted.",
            S.obj("id" to S.ids("id or ids"), required = listOf("id"))) { s, a ->
            val pid = McpTools.projectOf(s)
            val ids = A.ids(a, "id")
            if (ids.isEmpty()) throw OpsError("'id' is missing")
            // Any alias of the project rejects the whole call before a single op runs.
            if (ids.any { it == "project" || it == "root" || it == pid })
                throw OpsError("the project cannot be deleted here (delete_project in the projects profile)")
            val ch = OpsHub.mutate(pid, tr("Sil"), true) {
                // One delete op per id in one mutate call, so the deletions undo together.
                JSONArray().apply { ids.forEach { put(JSONObject().put("op", "delete").put("target", it)) } }
            }
            edited(s, ch, JSONObject().put("deleted", JSONArray(ids)))
        },

        McpTool("apply_ops", "Apply ops",
            "Low-level edits as one undo step: ops [{op:set|insert|delete|move|batch …}] with " +
                "readable field names (describe_schema). \"project\" or the project id is the " +
                "project itself. All or nothing.",
            S.obj("ops" to S.arr(S.anyObj("one op"), "the ops"),
                "label" to S.str("undo label"),
                required = listOf("ops"))) { s, a ->
            val pid = McpTools.projectOf(s)
            val ops = a.optJSONArray("ops") ?: throw OpsError("'ops' must be an array")
            if (ops.length() == 0) throw OpsError("'ops' is empty")
            // The undo label is cut to 60 characters, with a translated default.
            val label = A.str(a, "label")?.take(60) ?: tr("İşlemler")
            // The ops array is copied through its text form, so mutate works on its own array
            // rather than the arguments'.
            val ch = OpsHub.mutate(pid, label, true) { JSONArray(ops.toString()) }
            // The reply lists the ids the ops created.
            edited(s, ch, JSONObject().put("created", JSONArray(ch.result.created)))
        },

        McpTool("undo", "Undo",
            "Undo this session's last change (project or film), one step per call.",
            S.obj()) { s, _ ->
            val last = synchronized(s.history) { s.history.removeLastOrNull() }
                ?: throw OpsError("nothing to undo in this session")
            // Each history entry holds the document, its label and the inverse ops; taking it
            // under the history lock gives concurrent calls different entries.
            val (doc, label, inverse) = last
            // A document starting with "film:" is undone through filmOps with the prefix removed;
            // otherwise the inverse runs through mutate with a translated undo label in front.
            val ch = if (doc.startsWith("film:"))
                OpsHub.filmOps(doc.removePrefix("film:"), label, inverse, false)
            else OpsHub.mutate(doc, tr("Geri al") + ": " + label, false) { JSONArray(inverse.toString()) }
            // The count left is read again under the lock, after the undo ran.
            McpResult.json(JSONObject().put("ok", true).put("undone", label)
                .put("changes", ch.result.count).put("live", ch.live)
                .put("remaining", synchronized(s.history) { s.history.size }))
        },

        McpTool("enable_profile", "Enable tool profile",
            "Show more tools in this session: film, 3d, studio, documents, projects, collab, " +
                "music or all (core stays on). mode add (default) or set.",
            S.obj("profile" to S.str("profile name or a list (\"film,3d\")"),
                "mode" to S.str("add or set", listOf("add", "set")),
                required = listOf("profile"))) { s, a ->
            val v = A.str(a, "profile")!!
            // parse returns null for any name it does not know, and the error lists the valid
            // ones.
            val on = McpProfiles.parse(v)
                ?: throw OpsError("unknown profile '$v' (valid: ${McpProfiles.NAMES.joinToString()})")
            // Mode "set" replaces the session's profiles; "add", the default, joins the new ones
            // to those already on.
            val next = if ((A.str(a, "mode") ?: "add") == "set") on else s.profiles + on
            McpServer.setProfiles(s, next)
            // The reply counts the tools visible under the new profile set.
            val visible = McpServer.tools.count { McpProfiles.visible(it, next) }
            McpResult.json(JSONObject().put("ok", true).put("profiles", JSONArray(next.sorted()))
                .put("tools", visible))
        },
    )
}
