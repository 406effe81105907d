package com.dorviren.jointo

/**
 * MCP tool profiles: the list of profile names, which profile each tool belongs to, and the
 * agent-safety annotation sets. The chosen profiles are persisted in Prefs under `mcp.profile`;
 * a command-line list takes precedence over the saved setting.
 */
object McpProfiles {
    const val CORE = "core"
    const val FILM = "film"
    const val D3 = "3d"
    const val STUDIO = "studio"
    /**
     * When present in the enabled set, this exposes every tool regardless of its profile.
     */
    const val ALL = "all"

    /** Documents profile. */
    const val DOCS = "documents"

    /** Project, settings, export/share and company tools. */
    const val PROJECTS = "projects"

    /** Collaboration tools. */
    const val COLLAB = "collab"
    const val MUSIC = "music"

    val NAMES: List<String> = listOf(CORE, FILM, D3, STUDIO, DOCS, PROJECTS, COLLAB, MUSIC, ALL)

    /**
     * A name listed here but starting with "film_", "scene3d_" or "music_" is still classed by its
     * prefix.
     */
    private val STUDIO_TOOLS = setOf(
        "group", "ungroup", "align", "distribute", "set_text_effects",
        "list_library_elements", "add_library_element", "add_qr",
        "beat_sync", "list_comments", "add_comment", "resolve_comment", "skin_puppet",
        "add_chart", "check_accessibility", "speak_text") +
        CanvaBMcp.NAMES +
        McpBrand.NAMES + McpHistoryMore.NAMES +
        McpDraw.NAMES + McpTimeline.NAMES + McpRig.NAMES + McpScene.NAMES + McpKeyframes.NAMES

    /** Profile list given on the command line; takes precedence over the saved setting. */
    @Volatile var cli: String? = null

    /**
     * Any failure reading Prefs, or a stored value not in NAMES, falls back to core.
     */
    fun setting(): String = runCatching { Prefs.of("jointo").getString("mcp.profile", CORE) }.getOrNull().let {
        if (it != null && it in NAMES) it else CORE }

    /**
     * Only a single name from NAMES is stored; a combined list such as "film,3d" is not in NAMES
     * and is saved as core.
     */
    fun setSetting(p: String) { Prefs.of("jointo").put("mcp.profile", if (p in NAMES) p else CORE) }

    /** Parses a profile list separated by commas, spaces or '+'; returns null if it is empty or
     *  names an unknown profile. `core` is always included. */
    fun parse(v: String?): Set<String>? {
        if (v == null) return null
        // Repeated separators leave empty items, which are dropped. For example, "Film+3d, music"
        // gives film, 3d and music, and core is then added.
        val items = v.split(',', ' ', '+').map { it.trim().lowercase() }.filter { it.isNotEmpty() }
        // One unknown item rejects the whole list, so defaults falls back from the command line to
        // the saved setting.
        if (items.isEmpty() || items.any { it !in NAMES }) return null
        return (items + CORE).toSet()
    }

    /** The default set of enabled profiles (command-line list first, then the saved setting,
     *  else core). */
    fun defaults(): Set<String> = parse(cli) ?: parse(setting()) ?: setOf(CORE)

    /** Which profile a tool belongs to (anything not matched is `core`). */
    fun profileOf(name: String): String = when {
        // Order matters: the first matching branch wins, so the name prefixes and the film list
        // outrank every set below, and STUDIO_TOOLS outranks the document and project sets.
        name.startsWith("film_") || name == "list_films" || name in McpExportShare.FILM || name == "transcribe_media" -> FILM
        name.startsWith("scene3d_") || name == "list_3d_assets" -> D3
        name.startsWith("music_") -> MUSIC
        name in STUDIO_TOOLS -> STUDIO
        name in McpDoc.TOOLS -> DOCS
        name in McpPdf.TOOLS -> DOCS
        name in SlideMcp.TOOLS -> DOCS
        name in McpProject.NAMES || name in McpSettings.NAMES || name in McpExportShare.NAMES || name in McpCompany.TOOLS -> PROJECTS
        name in McpCollab.NAMES -> COLLAB
        name in McpDocEdit.TOOLS -> DOCS
        name in FontsIconsMcp.TOOLS -> DOCS
        name in McpDocMore.TOOLS || name in McpBusiness.TOOLS || name in McpSlidesMore.TOOLS -> DOCS
        else -> CORE
    }

    /** Should this tool be exposed for the enabled `on` set? Everything is on under `all`;
     *  `core` tools are always on; others need their profile enabled. */
    fun visible(t: McpTool, on: Set<String>): Boolean =
        ALL in on || t.profile == CORE || t.profile in on

    // ---- agent-safety annotations, keyed by tool name (MCP ToolAnnotations hints) ----
    val DESTRUCTIVE = setOf(
        "delete_element", "delete_frames", "delete_puppet", "delete_camera_key",
        "apply_ops", "update_element", "resize_project", "undo",
        "export", "export_pdf", "export_presentation", "merge_pdfs",
        "music_delete_track", "music_delete_clip", "music_export", "music_add_to", "music_import_session", "music_undo",
        "doc_set_cells", "fill_template", "apply_motion", "auto_animate",
        "set_lighting", "set_camera", "storyboard", "restore_version",
    ) + McpFilmMore.DESTRUCTIVE + McpScene3DMore.DESTRUCTIVE + McpDocEdit.DESTRUCTIVE + McpDraw.DESTRUCTIVE + McpTimeline.DESTRUCTIVE + McpRig.DESTRUCTIVE + McpScene.DESTRUCTIVE + McpKeyframes.DESTRUCTIVE + McpProject.DESTRUCTIVE + McpSettings.DESTRUCTIVE + McpBrand.DESTRUCTIVE + McpExportShare.DESTRUCTIVE + McpCollab.DESTRUCTIVE + McpPdf.DESTRUCTIVE +
        McpDocMore.DESTRUCTIVE + McpSlidesMore.DESTRUCTIVE + McpCompany.DESTRUCTIVE + MusicMcpPro.DESTRUCTIVE + MusicMcpModes.DESTRUCTIVE
    /**
     * A tool may appear in both DESTRUCTIVE and IDEMPOTENT, for example update_element and
     * delete_element, because the two hints are independent.
     */
    val IDEMPOTENT = setOf(
        "open_project", "save_project", "update_element", "delete_element", "delete_puppet",
        "delete_camera_key", "set_pose", "set_background", "set_music", "set_camera", "set_frame_hold",
        "set_animation", "set_text_effects", "align", "resolve_comment",
        "film_open", "ensure_font", "set_font_favorite", "set_doc_font", "recolor_icon",
        "film_set_transition", "enable_profile", "scene3d_set_camera", "set_notes", "set_transition",
        "music_open", "music_set_tempo", "music_set_track", "music_set_fx",
        "music_set_pad", "music_bridge",
    ) + McpProject.IDEMPOTENT + McpSettings.IDEMPOTENT + McpHistoryMore.IDEMPOTENT +
        McpDocMore.IDEMPOTENT + McpBusiness.IDEMPOTENT + McpSlidesMore.IDEMPOTENT + McpCompany.IDEMPOTENT
    /** Tools that reach beyond the local device. */
    val OPEN_WORLD = setOf(
        "import_asset", "search_fonts", "ensure_font", "search_icons", "insert_icon", "set_doc_font",
    ) + McpSettings.OPEN_WORLD + McpExportShare.OPEN_WORLD + McpCollab.OPEN_WORLD
}
