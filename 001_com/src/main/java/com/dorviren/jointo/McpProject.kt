package com.dorviren.jointo

/**
 * Project management tools of the projects profile: rename, duplicate, trash and restore,
 * search and recents, favourites, .jointo packages and backups; plus the project lookup other
 * tools use for a "project" argument.
 *
 * The tool bodies are not part of the tree yet; the name sets already decide the profile
 * (projects) and the annotations of these tools.
 */
object McpProject {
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
        if (ref == null) return OpsHub.snapshot(McpTools.projectOf(s))
        val r = ref.trim()
        OpsHub.onUi { OpsHub.store.load(r) }?.let { return OpsHub.snapshot(it.id) }
        val named = OpsHub.onUi { OpsHub.store.list() }.filter { it.name.equals(r, true) }
            .maxByOrNull { it.updatedAt }
            ?: throw OpsError("project '$ref' not found (list_projects shows ids and names)")
        return OpsHub.snapshot(named.id)
    }
}
