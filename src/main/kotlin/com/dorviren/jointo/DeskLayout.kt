package com.dorviren.jointo

import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * The desk layout as a pure value: docking columns (ordered, weighted
 * stacks), collapsed panels, column widths, timeline and workspace.
 *
 * Collapsed panels keep their column slot and are only listed in [hidden], so
 * reopening returns a panel to the exact column slot and weight it was
 * collapsed from.
 */
data class DeskLayout(
    val left: List<DockSlot>,
    val right: List<DockSlot>,
    val leftW: Float = 280f,
    val rightW: Float = 340f,
    val hidden: Set<DeskPanel> = emptySet(),
    val timeline: Boolean = true,
    val timelineH: Float = 250f,
    val libTab: Int = 0,
    val workspace: Workspace = Workspace.ANIMATE,
) {
    fun column(s: DockSide) = if (s == DockSide.LEFT) left else right

    /** Which column [p] lives in, or null when it is not docked in either. */
    fun sideOf(p: DeskPanel): DockSide? = when {
        left.any { it.panel == p } -> DockSide.LEFT
        right.any { it.panel == p } -> DockSide.RIGHT
        else -> null
    }

    /** The visible (non-collapsed) slots of one column, in order. */
    fun visible(s: DockSide): List<DockSlot> = column(s).filter { it.panel !in hidden }
    fun isShown(p: DeskPanel) = p !in hidden && sideOf(p) != null
    fun width(s: DockSide) = if (s == DockSide.LEFT) leftW else rightW

    fun withWidth(s: DockSide, w: Float): DeskLayout {
        // Same 260..420 range as fit() and loading use.
        val c = w.coerceIn(260f, 420f)
        return if (s == DockSide.LEFT) copy(leftW = c) else copy(rightW = c)
    }

    private fun withColumn(s: DockSide, c: List<DockSlot>) =
        if (s == DockSide.LEFT) copy(left = c) else copy(right = c)

    private fun without(p: DeskPanel) =
        copy(left = left.filter { it.panel != p }, right = right.filter { it.panel != p })

    // --- docking -------------------------------------------------------------

    /** Park [p] as a whole slot at the bottom of [s], clearing any collapse. */
    fun moveTo(p: DeskPanel, s: DockSide): DeskLayout {
        // Staying in place keeps the slot's position and weight; only the collapse is cleared.
        if (sideOf(p) == s) return copy(hidden = hidden - p) // already docked here
        val rest = without(p)
        val vis = rest.visible(s)
        // The new slot takes the mean visible weight (0.62 and 0.38 give 0.5), so it opens at an
        // average share.
        val w = if (vis.isEmpty()) 1f else vis.map { it.weight }.average().toFloat()
        return rest.withColumn(s, rest.column(s) + DockSlot(p, w)).copy(hidden = hidden - p)
    }

    /** Dock [p] in [target]'s column, inserted just after it, the two sharing
     *  target's weight half and half. */
    fun stackUnder(p: DeskPanel, target: DeskPanel): DeskLayout {
        if (p == target) return this
        val rest = without(p)
        // An undocked target leaves the whole layout untouched, including p.
        val s = rest.sideOf(target) ?: return this
        val col = rest.column(s)
        val i = col.indexOfFirst { it.panel == target }
        // Weight 0.62 becomes 0.31 twice, so the column's total weight is unchanged.
        val half = col[i].weight / 2f
        val out = col.toMutableList()
        out[i] = col[i].copy(weight = half)
        out.add(i + 1, DockSlot(p, half))
        return rest.withColumn(s, out).copy(hidden = hidden - p - target)
    }

    fun hide(p: DeskPanel) = copy(hidden = hidden + p)

    fun show(p: DeskPanel): DeskLayout =
        // Not docked anywhere: place it at its natural side first — never drop it.
        if (sideOf(p) == null) moveTo(p, defaultSide(p)) else copy(hidden = hidden - p)

    fun setShown(p: DeskPanel, on: Boolean) = if (on) show(p) else hide(p)

    // --- sizing --------------------------------------------------------------

    /** Move boundary [i] by [delta] of the column's visible total. Both neighbors
     *  keep a floor of 15% of the total (at most half the pair) so splits can
     *  never be dragged to nothing; an out-of-range boundary makes this a no-op. */
    fun resizeSplit(s: DockSide, i: Int, delta: Float): DeskLayout {
        val vis = visible(s)
        // With fewer than two visible slots this range is empty, so nothing changes.
        if (i !in 0 until vis.size - 1) return this
        val total = vis.sumOf { it.weight.toDouble() }.toFloat()
        val a = vis[i]
        val b = vis[i + 1]
        val pair = a.weight + b.weight
        // The min() keeps floor <= pair - floor so coerceIn never gets an inverted range. Weights
        // 1,1,1 give total 3, floor 0.45 and na within [0.45, 1.55]; with delta 0.1, na = 1.3 and
        // nb = 0.7.
        val floor = (0.15f * total).coerceAtMost(pair / 2f)
        val na = (a.weight + delta * total).coerceIn(floor, pair - floor)
        val nb = pair - na
        // Match by panel, not index, because visible indices skip collapsed slots; each panel
        // appears at most once across the columns.
        return withColumn(s, column(s).map {
            when (it.panel) {
                a.panel -> it.copy(weight = na)
                b.panel -> it.copy(weight = nb)
                else -> it
            }
        })
    }

    /** Even stacks: every slot back to weight 1. */
    fun resetSplit(s: DockSide) = withColumn(s, column(s).map { it.copy(weight = 1f) })

    /** Row height fraction of [p] among its column's visible slots (0 when absent). */
    fun fraction(s: DockSide, p: DeskPanel): Float {
        val vis = visible(s)
        val total = vis.sumOf { it.weight.toDouble() }.toFloat()
        val w = vis.firstOrNull { it.panel == p }?.weight ?: return 0f
        return if (total <= 0f) 0f else w / total
    }

    /** Fits the layout into the available area: columns first shrink toward
     *  their minimum width, then the left and then the right column are dropped
     *  if still too wide; the timeline is shrunk or dropped when too tall. */
    fun fit(availW: Float, availH: Float): DeskFit {
        var showL = visible(DockSide.LEFT).isNotEmpty()
        var showR = visible(DockSide.RIGHT).isNotEmpty()
        var lw = leftW.coerceIn(260f, 420f)
        var rw = rightW.coerceIn(260f, 420f)
        // Total width needed by the center area plus the shown columns.
        fun need() = 453f + (if (showL) lw + 7f else 0f) + (if (showR) rw + 7f else 0f)
        val over = need() - availW
        if (over > 0f) {
            val sl = if (showL) lw - 260f else 0f
            val sr = if (showR) rw - 260f else 0f
            val slack = sl + sr
            if (slack > 0f) {
                // Shrink both columns in proportion to their spare width.
                val take = minOf(over, slack)
                lw -= take * sl / slack
                rw -= take * sr / slack
            }
            // The left column is dropped first; the right goes only if dropping the left still
            // isn't enough.
            if (need() > availW && showL) showL = false
            if (need() > availW && showR) showR = false
        }
        var tl = timeline
        var th = 0f
        if (tl) {
            // availH 400: room 171, height clamped to 155..171. availH 300: room 71, height fixed
            // at 155. availH 250: 86 left, under 120, so the timeline is dropped.
            val room = availH - 9f - 220f
            if (room < 155f) {
                if (availH - 9f - 155f < 120f) tl = false else th = 155f
            } else {
                // The floor of 155 keeps the coerceIn range valid when room or 70% of availH falls
                // below it.
                val maxH = minOf(availH * 0.7f, room).coerceAtLeast(155f)
                th = timelineH.coerceIn(155f, maxH)
            }
        }
        return DeskFit(showL, showR, lw, rw, tl, th)
    }

    // --- persistence ---------------------------------------------------------

    fun toJson(): JSONObject = JSONObject()
        .put("v", VERSION)
        .put("columns", JSONObject()
            .put("left", left.toJsonCol())
            .put("right", right.toJsonCol()))
        .put("widths", JSONObject().put("left", leftW.toDouble()).put("right", rightW.toDouble()))
        .put("hidden", JSONArray(hidden.map { it.key }.sorted()))
        .put("timeline", JSONObject().put("visible", timeline).put("h", timelineH.toDouble()))
        .put("libTab", libTab)
        .put("workspace", workspace.name)

    private fun List<DockSlot>.toJsonCol(): JSONArray = JSONArray().also { a ->
        forEach { a.put(JSONObject().put("id", it.panel.key).put("frac", it.weight.toDouble())) }
    }

    companion object {
        const val VERSION = 1
        val default = DeskLayout(
            left = listOf(DockSlot(DeskPanel.LIBRARY)),
            right = listOf(DockSlot(DeskPanel.INSPECTOR, 0.62f), DockSlot(DeskPanel.LAYERS, 0.38f)),
        )

        /** The side a panel lives on in a fresh desk. */
        fun defaultSide(p: DeskPanel): DockSide = when (p) {
            DeskPanel.LIBRARY -> DockSide.LEFT
            else -> DockSide.RIGHT
        }

        fun defaultTimelineHeight(w: Workspace) = when (w) {
            Workspace.DRAW -> 170f
            Workspace.ANIMATE -> 320f
            Workspace.EFFECTS -> 250f
        }

        /**
         * Preset for a workspace: the [default] arrangement with [base]'s
         * column widths, the timeline shown at the workspace's own height and
         * a workspace-specific library tab. Draw collapses the Library and
         * keeps [base]'s tab.
         */
        fun preset(w: Workspace, base: DeskLayout = default): DeskLayout {
            val d = default.copy(leftW = base.leftW, rightW = base.rightW,
                timeline = true, timelineH = defaultTimelineHeight(w), workspace = w)
            return when (w) {
                // Draw keeps base's tab rather than picking one.
                Workspace.DRAW -> d.copy(hidden = setOf(DeskPanel.LIBRARY), libTab = base.libTab)
                Workspace.ANIMATE -> d.copy(libTab = LibTab.MOTIONS.ordinal)
                Workspace.EFFECTS -> d.copy(libTab = LibTab.EFFECTS.ordinal)
            }
        }

        /** Null when [o] is missing, has an unknown version, lacks columns or is
         *  structurally unreadable. Panels the saved columns leave out are
         *  re-homed to their natural side. */
        fun fromJson(o: JSONObject?): DeskLayout? = runCatching {
            // This return leaves fromJson directly. A missing "v" reads as 0.
            if (o == null || o.optInt("v", 0) < 1) return null
            val cols = o.optJSONObject("columns") ?: return null
            // One set covers both columns, so a panel lives in at most one slot overall.
            val seen = hashSetOf<DeskPanel>()
            var l = DeskLayout(cols.optJSONArray("left").fromJsonCol(seen), cols.optJSONArray("right").fromJsonCol(seen))
            // Re-home panels missing from the saved columns: Layers is stacked
            // under a docked Inspector, every other panel goes to the bottom of
            // its natural side.
            for (p in DeskPanel.entries) {
                // Stacking only happens if Inspector is already docked at this point in the loop.
                if (p !in seen) l = if (p == DeskPanel.LAYERS && l.sideOf(DeskPanel.INSPECTOR) != null)
                    l.stackUnder(p, DeskPanel.INSPECTOR)
                else l.moveTo(p, defaultSide(p))
            }
            val w = o.optJSONObject("widths")
            val hid = o.optJSONArray("hidden")
            val tl = o.optJSONObject("timeline")
            fun num(x: Double, def: Float): Float {
                val f = x.toFloat()    // finiteness MUST be checked BEFORE any coerce
                return if (f.isFinite()) f else def
            }
            // optDouble without a fallback yields NaN for a missing key, so an absent "widths"
            // object or key ends at the 280 default.
            val leftWidth = num(w?.optDouble("left") ?: Double.NaN, 280f)
                .coerceIn(260f, 420f)
            val rightWidth = num(w?.optDouble("right") ?: Double.NaN, 340f)
                .coerceIn(260f, 420f)
            // Unknown keys are dropped; hid!! only runs when the range is non-empty.
            val hiddenSet = (0 until (hid?.length() ?: 0)).mapNotNull { DeskPanel.of(hid!!.optString(it)) }.toSet()
            val timelineVisible = tl?.optBoolean("visible", true) ?: true
            val timelineHeight = num(tl?.optDouble("h") ?: Double.NaN, 250f)
                .coerceIn(155f, 2000f)
            // Out-of-range tabs are clamped, not rejected.
            val tab = o.optInt("libTab", 0).coerceIn(0, LibTab.entries.size - 1)
            val ws = Workspace.entries.find { it.name == o.optString("workspace") } ?: Workspace.ANIMATE
            // The loaded hidden set replaces whatever the re-homing unhid.
            l.copy(leftW = leftWidth, rightW = rightWidth, hidden = hiddenSet,
                timeline = timelineVisible, timelineH = timelineHeight, libTab = tab, workspace = ws)
        }.getOrNull()

        private fun JSONArray?.fromJsonCol(seen: HashSet<DeskPanel>): List<DockSlot> {
            if (this == null) return emptyList()
            val out = ArrayList<DockSlot>()
            for (i in 0 until length()) {
                val e = optJSONObject(i) ?: continue
                val p = DeskPanel.of(e.optString("id")) ?: continue
                if (!seen.add(p)) continue // duplicate across/within columns: keep the first
                // Non-finite sizes are corrupt data → default weight; finite
                // ones are clamped to a sane range.
                val frac = e.optDouble("frac", 1.0).toFloat()
                // abs() is false for NaN and both infinities, and a double beyond Float range
                // turns infinite in toFloat(), so all of these fall back to weight 1 (1e40 gives
                // 1). coerceIn would pass NaN through unchanged.
                out.add(DockSlot(p, if (abs(frac) <= Float.MAX_VALUE) frac.coerceIn(0.05f, 20f) else 1f))
            }
            return out
        }

        /**
         * Malformed JSON text also ends as null rather than throwing.
         */
        fun parse(s: String?): DeskLayout? =
            if (s.isNullOrBlank()) null else runCatching { fromJson(JSONObject(s)) }.getOrNull()

        /**
         * Best-effort conversion of the OLD per-key layout prefs (pre desk
         * layout). Returns null when no key exists; otherwise maps visibility +
         * sizes + workspace and defaults the docking geometry ([default]).
         */
        fun fromLegacy(get: (String) -> Any?): DeskLayout? {
            val keys = listOf("studio.lib", "studio.insp", "studio.tl", "studio.tlH",
                "studio.libW", "studio.inspW", "studio.tab", "studio.ws")
            // Any single legacy key present is enough to build a layout.
            if (keys.all { get(it) == null }) return null
            // A value of the wrong type falls back to the default rather than failing.
            fun bool(k: String, d: Boolean) = (get(k) as? Boolean) ?: d
            fun flt(k: String, d: Float) = (get(k) as? Number)?.toFloat() ?: d
            val hidden = buildSet {
                if (!bool("studio.lib", true)) add(DeskPanel.LIBRARY)
                if (!bool("studio.insp", true)) add(DeskPanel.INSPECTOR)
            }
            val d = default
            return d.copy(
                leftW = flt("studio.libW", 280f).coerceIn(260f, 420f),
                rightW = flt("studio.inspW", 340f).coerceIn(260f, 420f),
                hidden = hidden, timeline = bool("studio.tl", true),
                timelineH = flt("studio.tlH", 250f).coerceIn(155f, 2000f),
                libTab = ((get("studio.tab") as? Number)?.toInt() ?: 0).coerceIn(0, LibTab.entries.size - 1),
                workspace = Workspace.entries.find { it.name == get("studio.ws") } ?: Workspace.ANIMATE,
            )
        }
    }
}
