package com.dorviren.jointo

/**
 * App and project settings, cloud sync and notification tools of the projects profile.
 *
 * The tool bodies are not part of the tree yet; the name sets already decide the profile
 * (projects) and the annotations of these tools.
 */
object McpSettings {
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
}
