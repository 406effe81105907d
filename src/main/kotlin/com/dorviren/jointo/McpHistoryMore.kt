/*
 * Provides four MCP tools that work on saved versions of a project or film: naming or renaming a
 * version, opening one as a separate project, rendering one of its frames as a PNG image, and
 * turning on or off cloud copies of named versions. Each handler gets the session s and the JSON
 * arguments a. It reads a version timestamp through ts and resolves it through entry. Errors reach
 * the caller as OpsError messages, most of which point back to list_versions.
 */
package com.dorviren.jointo

import org.json.JSONObject
import kotlin.math.max
import kotlin.math.roundToInt

// Named-version workflow: name_version (name current state, or rename), open_version_copy (open a version as a NEW project -
// originals untouched), render_version (preview as PNG), sync_versions (the MCP face of the "Sync named versions" cloud toggle)
object McpHistoryMore {
    /**
     * A JSON number is truncated by toLong, so 1.5 becomes 1. A string that is not a whole number
     * throws OpsError.
     */
    private fun ts(a: JSONObject): Long? {
        val o = a.opt("ts")
        return if (o is Number) o.toLong() else A.str(a, "ts")?.let { it.toLongOrNull() ?: throw OpsError("'ts' must be a version ts from list_versions") }
    }

    /**
     * Flushes History before the lookup, then throws OpsError when no version matches this kind,
     * id and ts.
     */
    private fun entry(kind: String, id: String, ts: Long): History.Entry {
        History.flush()
        return History.find(kind, id, ts) ?: throw OpsError("version $ts not found (list_versions)")
    }

    val NAMES = setOf("name_version", "open_version_copy", "render_version", "sync_versions")
    val IDEMPOTENT = setOf("name_version", "sync_versions")

    fun tools(): List<McpTool> = listOf(
        // no ts -> save the current state under the name, ts -> rename that version
        McpTool("name_version", "Name version", "Name a version so it is never pruned: without ts saves the current state of the selected project (or film_id) as a named version; with ts renames that version (empty name clears it).",
            S.obj(arrayOf("name" to S.str(""), "ts" to S.int("version ts from list_versions"), "film_id" to S.str("a film instead of the project")), listOf("name"))) { s, a ->
            val name = a.optString("name", "").trim().take(80)
            val film = A.str(a, "film_id")
            val kind = if (film != null) "f" else "p"
            // With film_id the version belongs to that film (kind "f"); otherwise it belongs to
            // the session's project (kind "p").
            val id = film ?: McpTools.projectOf(s)
            val e = ts(a)?.let { at ->
                entry(kind, id, at); History.rename(kind, id, at, name); val e2 = History.find(kind, id, at)!!
                // Only named project versions are copied to the cloud. runCatching keeps a failed
                // copy from failing the rename.
                if (kind == "p" && History.cloudNamed && e2.name != null) runCatching { History.cloudCopy(OpsHub.store, id, e2) }
                e2
            } ?: run { if (name.isEmpty()) throw OpsError("'name' is empty")
                (if (film != null) {
                    val fd = OpsHub.filmSnapshot(film); History.flush(); History.note("f", film, OpsHub.films.toJson(fd).toString(), name = name)
                } else OpsHub.onUi {
                    // the open project has a LIVE current state - snapshot IT; else only a SAVED state exists to name
                    val ed = OpsHub.editor?.takeIf { it.project.id == id && !it.frozen }
                    // An open, unfrozen editor for this project names its own live state.
                    // Otherwise the saved project is loaded and noted.
                    if (ed != null) ed.nameVersion(name) else {
                        val p0 = OpsHub.store.load(id) ?: throw OpsError("project '$id' not found")
                        History.flush(); History.note("p", id, Json.toJson(p0).toString(), name = name)
                            ?.also { if (History.cloudNamed) runCatching { History.cloudCopy(OpsHub.store, id, it) } }
                    }
                }) ?: throw OpsError("the version could not be saved")
            }
            // A version whose name was cleared reports name as JSON null.
            McpResult.json(JSONObject().put("ok", true).put("ts", e.ts).put("name", e.name ?: JSONObject.NULL).put("id", id).put("kind", if (film != null) "film" else "project"))
        },
        McpTool("open_version_copy", "Open version as copy", "Open a version of the selected project as a new project (own files); selects it. The original is unchanged.",
            S.obj(arrayOf("ts" to S.int("version ts from list_versions")), listOf("ts"))) { s, a ->
            val id = McpTools.projectOf(s)
            val p = History.openAsCopy(OpsHub.store, id, entry("p", id, ts(a)!!)) ?: throw OpsError("the version could not be opened")
            // Later tools in this session act on the new copy.
            s.projectId = p.id
            McpResult.json(JSONObject().put("ok", true).put("project_id", p.id).put("name", p.name).put("source", id))
        },
        McpTool("render_version", "Render version", "Preview a version of the selected project (ts from list_versions) as a PNG frame without restoring it.",
            S.obj(arrayOf("ts" to S.int("version ts"), "frame" to S.int("default 0", 0), "width" to S.int("default 640 (max 1920)", 64)), listOf("ts")), true) { s, a ->
            val id = McpTools.projectOf(s)
            val e = entry("p", id, ts(a)!!)
            // Any failure while rebuilding the version becomes one OpsError.
            val p = runCatching { History.projectAt(id, e) }.getOrElse { throw OpsError("the version could not be read") }
            val fi = McpTools.frameIdx(p, A.int(a, "frame"))
            // Width defaults to 640 and is clamped to 64..1920.
            val w = (A.int(a, "width") ?: 640).coerceIn(64, 1920)
            // Height keeps the project's aspect ratio and is at least 2. For a 1920x1080 project
            // at width 640: 640*1080/1920 = 360.
            val frame = Renderer.bitmap(p, fi, w, max(2, ((w * p.height).toFloat() / p.width).roundToInt()))
            val bytes = McpTools.png(frame)
            // The bitmap is recycled once png has produced the bytes.
            frame.recycle()
            McpResult.image(bytes, JSONObject().put("ts", e.ts).put("name", e.name ?: JSONObject.NULL).put("frame", fi).put("of", p.frames.size))
        },
        McpTool("sync_versions", "Sync named versions", "On: named project versions are also saved to the Jointo cloud as project copies (when signed in). Off: they stay on this computer.",
            S.obj(arrayOf("on" to S.bool("")), listOf("on"))) { _, a ->
            History.cloudNamed = A.bool(a, "on")!!
            // signed_in is reported because cloud copies happen only when signed in.
            McpResult.json(JSONObject().put("ok", true).put("sync_named_versions", History.cloudNamed).put("signed_in", Cloud.signedIn))
        },
    )
}
