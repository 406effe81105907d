/*
 * Manages saved projects for the projects profile: renaming, copying, trashing, restoring and
 * purging, search, the recent and favourite lists, importing and exporting packages, and whole
 * backups. Each tool handler in tools() reads its arguments through A, runs work against
 * OpsHub.store and OpsHub.films inside OpsHub.onUi, and answers with JSON. project() resolves any
 * "project" argument into a detached snapshot, so handlers that change stored data go back to the
 * store by id. The delete and purge tools also clear Recents, Favorites or the session's project
 * id so those lists do not point at removed items.
 */
package com.dorviren.jointo

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Project management tools of the projects profile: rename, duplicate, trash and restore,
 * search and recents, favourites, .jointo packages and backups; plus the project lookup other
 * tools use for a "project" argument.
 *
 * The name sets decide the profile (projects) and the annotations of these tools.
 */
object McpProject {
    /**
     * DESTRUCTIVE and IDEMPOTENT below list only names from this set, and remove_recent appears in
     * both.
     */
    val NAMES: Set<String> = setOf(
        "rename_project", "duplicate_project", "delete_project", "restore_project",
        "list_trash", "purge_trash", "search", "list_recent", "remove_recent", "set_favorite",
        "import_project", "export_project_package", "backup_all",
    )

    /** Deleting, purging and a backup that replaces the previous one. */
    val DESTRUCTIVE: Set<String> = setOf("delete_project", "purge_trash", "remove_recent", "backup_all")

    /** Repeating these leaves the same state. */
    val IDEMPOTENT: Set<String> = setOf("rename_project", "restore_project", "set_favorite", "remove_recent")

    /**
     * A project by id or by name (any case; the newest wins when names repeat), as a detached
     * copy. Without [ref] it is the session's project.
     */
    fun project(s: McpSession, ref: String?): Project {
        // With no ref, the session's own project is used, as McpTools.projectOf resolves it.
        if (ref == null) return OpsHub.snapshot(McpTools.projectOf(s))
        val r = ref.trim()
        // An id lookup comes first, so a ref that is both an id and another project's name
        // resolves to the id.
        OpsHub.onUi { OpsHub.store.load(r) }?.let { return OpsHub.snapshot(it.id) }
        // Names match ignoring case after trimming. If "Film" and "film" both exist, updated at
        // 100 and 200, the one updated at 200 wins.
        val named = OpsHub.onUi { OpsHub.store.list() }.filter { it.name.equals(r, true) }
            .maxByOrNull { it.updatedAt }
            ?: throw OpsError("project '$ref' not found (list_projects shows ids and names)")
        return OpsHub.snapshot(named.id)
    }

    /** Moves [out] to [dest] (a folder keeps the file name; an existing file is replaced). */
    private fun moveTo(out: File, dest: File?): File {
        // With no destination, the file stays where it was written.
        if (dest == null) return out
        // An existing folder keeps the source file name; any other path is used as the exact
        // target file name.
        val target = if (dest.isDirectory) File(dest, out.name) else dest
        target.absoluteFile.parentFile?.mkdirs()
        // The move is skipped when the target already is the file itself.
        if (target.absolutePath != out.absolutePath)
            Files.move(out.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        return target
    }

    /** A project or film that exists now, by id; its name and kind, else null. */
    private fun itemOf(id: String): Pair<String, String>? = OpsHub.onUi {
        // The project store is checked before the films, so an id found in both reports as a
        // project.
        OpsHub.store.load(id)?.let { it.name to "project" }
            ?: OpsHub.films.load(id)?.let { it.name to "film" }
    }

    /** Days left before a trashed item is purged for good. */
    private fun daysLeft(deletedAt: Long): Int =
        (ProjectStore.TRASH_DAYS - (System.currentTimeMillis() - deletedAt) / 86_400_000L).toInt().coerceAtLeast(0)

    /**
     * Each McpTool takes a name, a title, a description, an input schema and a handler that
     * receives the session s and the arguments a.
     */
    fun tools(): List<McpTool> = listOf(
        McpTool("rename_project", "Rename project",
            "Rename a project (default the session's), 1..80 characters.",
            S.obj("project" to S.str("project id or name (default the session's)"),
                "name" to S.str("new name"), required = listOf("name"))) { s, a ->
            val name = A.str(a, "name")?.trim()?.takeIf { it.isNotEmpty() } ?: throw OpsError("'name' is empty")
            // The 80-character limit applies to the trimmed name, so padding spaces do not count.
            if (name.length > 80) throw OpsError("name is longer than 80 characters")
            val p = project(s, A.str(a, "project"))
            // The rename runs through OpsHub.macro on the project id. The lambda's JSON becomes
            // out, and ch and out both go to McpTools.done.
            val (ch, out) = OpsHub.macro(p.id, tr("Yeniden adlandır")) { st ->
                st.project.name = name
                JSONObject().put("project_id", st.project.id).put("name", name)
            }
            McpTools.done(s, ch, out)
        },

        McpTool("duplicate_project", "Duplicate project",
            "A full copy of a project (its pictures and sounds copied too), saved under name " +
                "(default \"<name> kopya\"). The session stays on its project.",
            S.obj("project" to S.str("project id or name (default the session's)"),
                "name" to S.str("name of the copy"))) { s, a ->
            val p = project(s, A.str(a, "project"))
            // An explicit name or the default "<name> kopya" is cut to 80 characters, where
            // rename_project rejects longer names instead.
            val name = (A.str(a, "name")?.trim()?.takeIf { it.isNotEmpty() } ?: "${p.name} ${tr("kopya")}").take(80)
            // A null result from Backup.duplicate becomes an error.
            val copy = OpsHub.onUi { Backup.duplicate(OpsHub.store, p, name) }
                ?: throw OpsError("the project could not be copied")
            McpResult.json(JSONObject().put("ok", true).put("project_id", copy.id).put("name", copy.name)
                .put("source", p.id))
        },

        McpTool("delete_project", "Delete project",
            "Move a project to the trash (restorable with restore_project for " +
                "${ProjectStore.TRASH_DAYS} days). The project open in the Jointo editor cannot be deleted.",
            S.obj("project" to S.str("project id or name"), required = listOf("project"))) { s, a ->
            val p = project(s, A.str(a, "project"))
            // The check compares ids, so it holds whichever ref form was given.
            if (OpsHub.openProjectId() == p.id)
                throw OpsError("project '${p.name}' is open in the Jointo editor; close it there first")
            // p is a detached snapshot, so the stored project is loaded again before trashing. A
            // missing project and a failed trash give the same error.
            val ok = OpsHub.onUi { OpsHub.store.load(p.id)?.let { OpsHub.store.trash(it) } ?: false }
            if (!ok) throw OpsError("the project could not be moved to the trash")
            // The trashed project leaves the recent list, and a session working on it loses its
            // project id.
            Recents.remove(p.id)
            if (s.projectId == p.id) s.projectId = null
            McpResult.json(JSONObject().put("ok", true).put("trashed", p.id).put("name", p.name)
                .put("days", ProjectStore.TRASH_DAYS))
        },

        McpTool("restore_project", "Restore from trash",
            "Bring a project or film back from the trash (list_trash shows ids).",
            S.obj("id" to S.str("project or film id"), required = listOf("id"))) { _, a ->
            val id = A.str(a, "id")!!.trim()
            // Restore is tried on projects first and then on films; if neither is in the trash,
            // the error below is thrown.
            val o = OpsHub.onUi {
                OpsHub.store.restore(id)?.let { JSONObject().put("kind", "project").put("name", it.name) }
                    ?: OpsHub.films.restore(id)?.let { JSONObject().put("kind", "film").put("name", it.name) }
            } ?: throw OpsError("'$id' is not in the trash (list_trash)")
            // The kind and name set inside the block are kept, and ok and id are added to them.
            McpResult.json(o.put("ok", true).put("id", id))
        },

        McpTool("list_trash", "List trash",
            "Deleted projects and films, newest first: id, kind, name, deleted_at and days_left " +
                "before they are removed for good.",
            S.obj(), readOnly = true) { _, _ ->
            val items = OpsHub.onUi {
                // Both trash lists are merged as ((id, name), kind, deletedAt) and sorted by
                // deletedAt, newest first.
                OpsHub.store.trashed().map { Triple(it.project.id to it.project.name, "project", it.deletedAt) } +
                    OpsHub.films.trashed().map { Triple(it.film.id to it.film.name, "film", it.deletedAt) }
            }.sortedByDescending { it.third }
            McpResult.json(JSONObject().put("items", JSONArray().apply {
                // daysLeft counts whole elapsed days only and never goes below 0. An item deleted
                // 3.5 days ago gives TRASH_DAYS minus 3.
                items.forEach { (idName, kind, at) ->
                    put(JSONObject().put("id", idName.first).put("name", idName.second).put("kind", kind)
                        .put("deleted_at", at).put("days_left", daysLeft(at)))
                }
            }))
        },

        McpTool("purge_trash", "Delete from trash for good",
            "Remove one trashed project or film for good (id), or every trashed item (all " +
                "true). Cannot be undone.",
            S.obj("id" to S.str("trashed project or film id"), "all" to S.bool("empty the whole trash"))) { _, a ->
            val id = A.str(a, "id")?.trim()
            // all counts only when it is explicitly true. A missing or false value means a single
            // id.
            val all = A.bool(a, "all") == true
            // This throws when both are missing (true == true) or both are given (false == false).
            if ((id == null) == !all) throw OpsError("pass exactly one of 'id' or 'all'")
            // The trash lists are read and the id is checked in the same UI call that purges, so
            // the check and the purge see the same lists.
            val ids = OpsHub.onUi {
                val ps = OpsHub.store.trashed().map { it.project.id }
                val fs = OpsHub.films.trashed().map { it.film.id }
                if (id != null && id !in ps && id !in fs) throw OpsError("'$id' is not in the trash (list_trash)")
                // When all is set, every listed item passes the filter; otherwise only the
                // matching id does.
                ps.filter { all || it == id }.forEach { OpsHub.store.purge(it) }
                fs.filter { all || it == id }.forEach { OpsHub.films.purge(it) }
                (ps + fs).filter { all || it == id }
            }
            // Purged ids are cleared from favourites and recents so those lists drop them.
            ids.forEach { Favorites.set(it, false); Recents.remove(it) }
            McpResult.json(JSONObject().put("ok", true).put("purged", JSONArray(ids)))
        },

        McpTool("search", "Search",
            "Search like the home screen: projects, films, templates, lessons and documents " +
                "whose name (or text) matches query (any case, accents ignored). kind narrows it.",
            S.obj("query" to S.str("words to find"),
                "kind" to S.str("", HomeSearch.Kind.entries.map { it.name.lowercase(Locale.ROOT) }),
                "limit" to S.int("most hits (default 20)", 1),
                required = listOf("query")), readOnly = true) { _, a ->
            val kind = A.enumOf(HomeSearch.Kind.entries.toTypedArray(), A.str(a, "kind"), "kind") {
                listOf(it.name.lowercase(Locale.ROOT)) }
            // A missing limit means 20; the schema gives 1 as its minimum.
            val limit = A.int(a, "limit") ?: 20
            // With a kind, the search runs unlimited and the filter comes before take. For
            // example, limit 5 with kind films returns up to 5 film hits, even when many other
            // hits rank above them.
            val hits = OpsHub.onUi {
                // Only projects whose company passes Companies.visible are searched; films are
                // passed in without that filter.
                HomeSearch.search(A.str(a, "query")!!, OpsHub.store.list().filter { Companies.visible(it.company) },
                    OpsHub.films.list(), limit = if (kind == null) limit else Int.MAX_VALUE)
            }.filter { kind == null || it.kind == kind }.take(limit)
            McpResult.json(JSONObject().put("hits", JSONArray().apply {
                hits.forEach { h ->
                    put(JSONObject().put("id", h.id).put("kind", h.kind.name.lowercase(Locale.ROOT))
                        .put("title", h.title).put("sub", h.sub))
                }
            }))
        },

        McpTool("list_recent", "List recent and favourites",
            "Recently opened projects and films (newest first) and the favourites, as on the " +
                "home screen: id, kind, name (and opened_at).",
            S.obj(), readOnly = true) { _, _ ->
            val recent = JSONArray()
            // Recent entries whose item no longer loads are skipped rather than reported.
            for (r in Recents.items) {
                val (name, kind) = itemOf(r.id) ?: continue
                recent.put(JSONObject().put("id", r.id).put("kind", kind).put("name", name).put("opened_at", r.at))
            }
            val favs = JSONArray()
            // Favourites are listed in id order, not by name or by time.
            for (id in Favorites.ids.sorted()) {
                val (name, kind) = itemOf(id) ?: continue
                favs.put(JSONObject().put("id", id).put("kind", kind).put("name", name))
            }
            McpResult.json(JSONObject().put("recent", recent).put("favorites", favs))
        },

        McpTool("remove_recent", "Remove from recent",
            "Take a project or film off the recent list (the item itself stays).",
            S.obj("id" to S.str("project or film id"), required = listOf("id"))) { _, a ->
            val id = A.str(a, "id")!!.trim()
            // had is read before the removal, so removed reports whether the id was on the list at
            // all. The call succeeds either way.
            val had = Recents.items.any { it.id == id }
            Recents.remove(id)
            McpResult.json(JSONObject().put("ok", true).put("id", id).put("removed", had))
        },

        McpTool("set_favorite", "Set favourite",
            "Mark (on true) or unmark (on false) a project or film as a favourite.",
            S.obj("id" to S.str("project or film id"), "on" to S.bool("favourite or not (default true)"),
                required = listOf("id"))) { _, a ->
            val id = A.str(a, "id")!!.trim()
            // Only an item that exists can be marked, unlike remove_recent, which accepts any id.
            val (name, kind) = itemOf(id) ?: throw OpsError("project or film '$id' not found (list_projects, list_films)")
            // A missing "on" counts as true; only an explicit false unmarks.
            val on = A.bool(a, "on") != false
            Favorites.set(id, on)
            McpResult.json(JSONObject().put("ok", true).put("id", id).put("kind", kind).put("name", name)
                .put("favorite", on))
        },

        McpTool("import_project", "Import project",
            "Import a .jointo package or a backup ZIP (absolute path in the user's folders or " +
                "asset:<id>): new projects are added, newer copies update, projects already there " +
                "are skipped; films in a backup come too.",
            S.obj("path" to S.str(".jointo or .zip file"), required = listOf("path"))) { _, a ->
            val file = McpPaths.check(A.str(a, "path")!!, false)
            // The ids known before the import let new_projects be found by difference afterwards.
            val before = OpsHub.onUi { OpsHub.store.list().map { it.id }.toSet() }
            // The import report and the list of new projects come from one UI call, so the list
            // reflects the import.
            val (r, added) = OpsHub.onUi {
                val r = Backup.importReport(OpsHub.store, file, OpsHub.films)
                r to OpsHub.store.list().filter { it.id !in before }
            }
            // failed is not in this sum, so an import where every item failed is reported as an
            // error built from the report's message and the file name.
            if (r.added + r.updated + r.skipped + r.films == 0) throw OpsError(r.message() + ": ${file.name}")
            McpResult.json(JSONObject().put("ok", true).put("added", r.added).put("updated", r.updated)
                .put("skipped", r.skipped).put("failed", r.failed).put("films", r.films)
                .put("new_projects", JSONArray().apply {
                    added.forEach { put(JSONObject().put("id", it.id).put("name", it.name)) }
                })
                .put("message", r.message()))
        },

        McpTool("export_project_package", "Export project package",
            "Write a project (default the session's) as one .jointo package with its pictures " +
                "and sounds. path = .jointo file or folder in the user's folders (default the " +
                "exports folder).",
            S.obj("project" to S.str("project id or name (default the session's)"),
                "path" to S.str(".jointo file or folder"))) { s, a ->
            val dest = A.str(a, "path")?.let { McpPaths.check(it, true) }
            // A destination must be an existing folder or have a .jointo extension in any case;
            // other names are rejected before any work is done.
            if (dest != null && !dest.isDirectory && !dest.name.lowercase(Locale.ROOT).endsWith(".jointo"))
                throw OpsError("path must be a folder or a .jointo file: ${dest.name}")
            val p = project(s, A.str(a, "project"))
            // Backup.packageFile writes the package, and moveTo then places it at dest if one was
            // given.
            val file = moveTo(OpsHub.onUi { Backup.packageFile(p) }, dest)
            McpResult.json(JSONObject().put("ok", true).put("file", file.absolutePath)
                .put("bytes", file.length()).put("project_id", p.id))
        },

        McpTool("backup_all", "Back up everything",
            "Every project (each as a .jointo package) and every film in one ZIP, like Back up " +
                "all on the home screen. path = .zip file or folder (default the exports folder); " +
                "an existing file is replaced. import_project restores it.",
            S.obj("path" to S.str(".zip file or folder"))) { _, a ->
            val dest = A.str(a, "path")?.let { McpPaths.check(it, true) }
            // Same rule as the package export, with .zip as the required extension.
            if (dest != null && !dest.isDirectory && !dest.name.lowercase(Locale.ROOT).endsWith(".zip"))
                throw OpsError("path must be a folder or a .zip file: ${dest.name}")
            val (file, n, nf) = OpsHub.onUi {
                val ps = OpsHub.store.list()
                // No path or a folder gets the name from Backup.backupName(). A file path is used
                // as given, and its parent folders are created.
                val target = when {
                    dest == null -> File(Exporter.exportsDir(), Backup.backupName())
                    dest.isDirectory -> File(dest, Backup.backupName())
                    else -> dest.also { it.absoluteFile.parentFile?.mkdirs() }
                }
                // The project count comes from the same list ps that is backed up, and the film
                // count from OpsHub.films.list().
                Triple(Backup.backupFile(OpsHub.store, target, OpsHub.films, ps), ps.size, OpsHub.films.list().size)
            }
            // The backup time is recorded only after backupFile has returned; an exception above
            // skips it.
            Notices.lastBackup = System.currentTimeMillis()
            McpResult.json(JSONObject().put("ok", true).put("file", file.absolutePath)
                .put("bytes", file.length()).put("projects", n).put("films", nf))
        },
    )
}
