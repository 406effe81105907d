package com.dorviren.jointo

/**
 * UI-only layout state — a façade over [DeskLayouts] (the persisted [DeskLayout]).
 * Visibility, docking and widths all live in the layout model; reads and writes
 * go to [DeskLayouts.active], and `save()` persists it through [DeskLayouts].
 */
class StudioLayout(prefs: Prefs) {

    init {
        // Load the saved layouts.
        DeskLayouts.load()
    }

    /**
     * Every setter below builds a new DeskLayout and assigns it here, so each change replaces
     * DeskLayouts.active as a whole.
     */
    private var l: DeskLayout
        get() = DeskLayouts.active
        set(v) { DeskLayouts.active = v }

    // ── Panel visibility ───────────────────────────────────────────────────────
    var library: Boolean
        get() = l.isShown(DeskPanel.LIBRARY)
        set(v) { l = l.setShown(DeskPanel.LIBRARY, v) }
    var inspector: Boolean
        get() = l.isShown(DeskPanel.INSPECTOR)
        set(v) { l = l.setShown(DeskPanel.INSPECTOR, v) }
    var layers: Boolean
        get() = l.isShown(DeskPanel.LAYERS)
        set(v) { l = l.setShown(DeskPanel.LAYERS, v) }
    var timeline: Boolean
        get() = l.timeline
        set(v) { l = l.copy(timeline = v) }

    // ── Sizes / state ──────────────────────────────────────────────────────────
    var timelineHeight: Float
        get() = l.timelineH
        set(v) { l = l.copy(timelineH = v) }
    // Width of the side column the LIBRARY panel sits in (defaults LEFT).
    var libraryWidth: Float
        get() = l.width(l.sideOf(DeskPanel.LIBRARY) ?: DockSide.LEFT)
        set(v) { l = l.withWidth(l.sideOf(DeskPanel.LIBRARY) ?: DockSide.LEFT, v) }
    /**
     * If both panels dock on the same side, this and libraryWidth read and write the same width.
     */
    var inspectorWidth: Float
        get() = l.width(l.sideOf(DeskPanel.INSPECTOR) ?: DockSide.RIGHT)
        set(v) { l = l.withWidth(l.sideOf(DeskPanel.INSPECTOR) ?: DockSide.RIGHT, v) }
    var tab: Int
        get() = l.libTab
        set(v) { l = l.copy(libTab = v.coerceIn(0, LibTab.entries.size - 1)) }
    var workspace: Workspace
        get() = l.workspace
        set(v) { l = l.copy(workspace = v) }

    /**
     * Clamped again on read because the stored libTab comes from loaded layouts, not only from the
     * clamped setter.
     */
    val libTab: LibTab get() = LibTab.entries[tab.coerceIn(0, LibTab.entries.size - 1)]

    /** Persist the saved layouts. */
    fun save() = DeskLayouts.persist()

    /**
     * Persists at once, unlike the plain setters, which only change the active layout until save()
     * is called.
     */
    fun show(t: LibTab) { library = true; tab = t.ordinal; save() }

    /** Default timeline height for the current workspace. */
    val defaultTimelineHeight: Float get() = DeskLayout.defaultTimelineHeight(workspace)

    /** Switch to a workspace preset. */
    fun apply(w: Workspace) = DeskLayouts.applyPreset(w)

    companion object {
        const val PanelMinW = 260f
        const val PanelMaxW = 420f
        const val DefaultLibraryWidth = 280f
        const val DefaultInspectorWidth = 340f
    }
}
