/*
 * Exposes presentation features as named MCP tools, each of which resolves a target deck,
 * validates its JSON arguments and returns a JSON result. Deck tools change a DocProject through
 * edit(), which rejects non-slide documents, and then report the deck's state through deckJson.
 * Import tools build a deck, then save it, select it for the session and open it in the editor.
 * Playback tools run inside OpsHub.onUi and act on the single PresentUi.session, and presentJson
 * reports that session's navigation state.
 */
package com.dorviren.jointo

import java.awt.GraphicsEnvironment
import org.json.JSONArray
import org.json.JSONObject

/**
 * MCP tools for presentations: decks listed next to documents, PowerPoint
 * and PDF import, slide strip operations, per-slide settings (layout /
 * background / hidden / section / advance), element entrance animations,
 * theme controls, template append — and presentation playback control:
 * starting the full-screen presentation in the app window, click-step
 * navigation, black / white screen, end and status.
 */
object McpSlidesMore {

    /**
     * The same eleven tool names that tools() builds; a name added to one list needs adding to the
     * other.
     */
    val TOOLS = setOf(
        "list_presentations", "import_pptx", "presentation_from_pdf",
        "slide_op", "set_slide", "set_slide_animation", "set_slide_theme",
        "apply_slide_template", "present_start", "present_control", "present_status",
    )

    /**
     * Subset of TOOLS: slide_op is listed here, and its delete and move ops change the slide
     * strip.
     */
    val DESTRUCTIVE = setOf("slide_op")
    /**
     * Subset of TOOLS: these three tools write the requested values onto slides or the theme.
     */
    val IDEMPOTENT = setOf("set_slide", "set_slide_theme", "set_slide_animation")

    /**
     * Deck resolution: explicit `presentation` id → the session's current
     * deck → the session's current document if it is a deck → the deck
     * open in the editor.
     */
    private fun deckOf(s: McpSession, a: JSONObject): String {
        // An explicit id is returned without checking its kind; edit() rejects a non-deck later.
        A.str(a, "presentation")?.let { return it }
        SlideMcp.current[s.id]?.let { return it }
        // The session's current document counts only if it is a slides deck, which needs a read to
        // find out.
        McpDoc.current[s.id]?.let { d -> if (McpDoc.read(d).kind == "slides") return d }
        // The editor's document is read inside OpsHub.onUi; when every source is empty, the caller
        // is told how to get a deck.
        return OpsHub.onUi { DocNav.editor?.doc?.takeIf { it.kind == "slides" }?.id }
            ?: throw OpsError("no presentation selected: create_presentation, import_pptx or open_document first")
    }

    /**
     * The kind check runs inside McpDoc.edit before the block, so a non-deck id fails before any
     * change is made.
     */
    private fun <T> edit(id: String, block: (DocProject) -> T): T =
        McpDoc.edit(id) { d -> if (d.kind != "slides") throw OpsError("'$id' is not a presentation"); block(d) }

    /** 1-based slide argument → 0-based page index with a helpful error. */
    private fun slideIdx(d: DocProject, a: JSONObject, k: String = "slide"): Int {
        // Example: slide 3 in a 5-slide deck gives index 2; 0 or 6 raises the range error.
        val i = A.int(a, k) ?: throw OpsError("'$k' (1-based) is required")
        if (i !in 1..d.pages.size) throw OpsError("$k $i out of range 1..${d.pages.size}")
        return i - 1
    }

    /**
     * Summary returned by most deck tools, with one entry per page whose n is the 1-based
     * position.
     */
    private fun deckJson(d: DocProject) = JSONObject()
        .put("id", d.id).put("name", d.name).put("slides", d.pages.size)
        .put("aspect", SlideDoc.aspect(d).key).put("theme", SlideTheme.of(d).key)
        .put("slide_list", JSONArray(d.pages.mapIndexed { i, p ->
            val sm = p.slide
            // The title is the plain text of the first DocText with role ph:title, or "" when
            // there is none; notes is true only when notes exist and are non-empty.
            JSONObject()
                .put("n", i + 1)
                .put("layout", sm?.layout ?: "blank")
                .put("title", (p.elements.firstOrNull { it.role == "ph:title" } as? DocText)
                    ?.rich?.plain ?: "")
                .put("hidden", sm?.hidden ?: false).put("section", sm?.section ?: JSONObject.NULL)
                .put("transition", sm?.transition?.key ?: "none")
                .put("entrances", sm?.anims?.size ?: 0)
                .put("notes", sm?.notes?.isNotEmpty() == true)
        }))

    /** Common ending for the two importers: save, select, open. */
    private fun imported(s: McpSession, d: DocProject): McpResult {
        // Saves on the UI thread first, then makes the deck the session's selection, then tries to
        // open it; the result reports whether opening worked.
        OpsHub.onUi { DocStore.save(d) }
        McpDocMore.select(s, d)
        return McpResult.json(deckJson(d).put("opened_in_editor", McpDocMore.openInEditor(d)))
    }

    /**
     * The blank field is "black" only for the exact opaque black value, any other blank colour
     * reports "white", and null means no blank screen.
     */
    private fun presentJson(ps: PresentSession): JSONObject {
        val n = ps.nav
        return JSONObject()
            .put("presenting", true).put("presentation", ps.doc.id)
            .put("slide", n.page + 1).put("position", n.position)
            .put("shown_slides", n.order.size)
            .put("step", n.step).put("clicks", n.clicks).put("ended", n.ended)
            .put("blank", n.blank?.let { if (it == 0xFF000000.toInt()) "black" else "white" } ?: JSONObject.NULL)
            .put("notes", n.notes())
            .put("elapsed_s", ps.elapsed())
            .put("phone_remote", if (ps.remoteOn) JSONObject()
                .put("qr_shown", ps.remoteQr).put("connected", PresentRemote.connected) else JSONObject.NULL)
    }

    /**
     * Every handler gets the session and the argument object, and errors are raised as OpsError;
     * list_presentations keeps at most 40 matches in DocStore.list order.
     */
    fun tools(): List<McpTool> = listOf(

        McpTool("list_presentations", "List presentations",
            "Slide decks (newest first): id, name, slides, aspect, theme.",
            S.obj("query" to S.str("name filter")),
            readOnly = true, handler = { s, a ->
            val q = A.str(a, "query")
            val decks = OpsHub.onUi { DocStore.list() }
                .filter { it.kind == "slides" && (q == null || it.name.contains(q, ignoreCase = true)) }
                .take(40)
            McpResult.json(JSONObject()
                .put("selected", SlideMcp.current[s.id] ?: JSONObject.NULL)
                .put("presentations", JSONArray(decks.map { d ->
                    JSONObject().put("id", d.id).put("name", d.name).put("slides", d.pages.size)
                        .put("aspect", SlideDoc.aspect(d).key).put("theme", SlideTheme.of(d).key)
                })))
        }),

        McpTool("import_pptx", "Import PowerPoint",
            "Import a .pptx as an editable Jointo presentation (text, shapes, images, tables, notes); selected and opened.",
            S.obj("path" to S.str("absolute .pptx path"), required = listOf("path")),
            handler = { s, a ->
            val f = McpPaths.check(A.str(a, "path")!!, false)
            if (!f.extension.equals("pptx", true)) throw OpsError("not a .pptx file")
            val doc = runCatching { PptxReader.read(f) }
                .getOrElse { throw OpsError("PPTX could not be read: ${it.message}") }
            imported(s, doc)
        }),

        McpTool("presentation_from_pdf", "Presentation from PDF",
            "New presentation whose slides are the pages of a PDF (original content kept as background; elements can be added on top).",
            S.obj("path" to S.str("absolute PDF path"), required = listOf("path")),
            handler = { s, a ->
            val f = McpPaths.check(A.str(a, "path")!!, false)
            val doc = runCatching { SlidePdfImport.open(f) }
                .getOrElse { throw OpsError("PDF could not be opened: ${it.message}") }
            imported(s, doc)
        }),

        McpTool("slide_op", "Slide operation",
            "Slide strip actions: duplicate (copy after it, entrances kept), delete (one slide stays), move (to = new 1-based position), hide / show (hidden slides are skipped when presenting and exporting by default).",
            S.obj(
                "op" to S.str("", listOf("duplicate", "delete", "move", "hide", "show")),
                "slide" to S.int("1-based", 1),
                "to" to S.int("move: 1-based position", 1),
                "presentation" to S.str("id"),
                required = listOf("op", "slide")),
            handler = { s, a ->
            val id = deckOf(s, a)
            val op = A.str(a, "op")!!
            val after = edit(id) { d ->
                val i = slideIdx(d, a)
                // Each branch yields the 1-based slide to report; for duplicate, that is the index
                // SlideModelOps.duplicate returns, plus one.
                when (op) {
                    "duplicate" -> SlideModelOps.duplicate(d, i) + 1
                    "delete" -> {
                        // SlideModelOps.delete returns false instead of removing the last
                        // remaining slide.
                        if (!SlideModelOps.delete(d, i))
                            throw OpsError("a presentation keeps at least one slide")
                        // Reports the slide now at the deleted position, or the new last slide;
                        // deleting 5 of 5 leaves 4 pages, so 4 becomes 3, reported as 4.
                        i.coerceAtMost(d.pages.size - 1) + 1
                    }
                    "move" -> {
                        // to is checked against the current page count before the move, so it must
                        // already be a valid 1-based slide number.
                        val to = slideIdx(d, a, "to")
                        SlideModelOps.move(d, i, to); to + 1
                    }
                    "hide", "show" -> {
                        // hide writes true, show writes false; either way the reported slide is
                        // unchanged.
                        d.pages[i].meta.hidden = op == "hide"
                        i + 1
                    }
                    else -> throw OpsError("unknown op '$op'")
                }
            }
            McpResult.json(deckJson(McpDoc.read(id)).put("ok", true).put("op", op).put("slide", after))
        }),

        McpTool("set_slide", "Slide settings",
            "Slide panel: layout (re-lays out placeholders, keeps your own elements and text), background #RRGGBB or \"theme\" (back to theme background), hidden, section (name starting at this slide, \"\" removes), advance (auto-advance / video seconds, 0 default). all=true applies background/advance to every slide.",
            S.obj(
                "slide" to S.int("1-based", 1),
                "all" to S.bool(""),
                "layout" to S.str("", SlideLayout.entries.map { it.key }),
                "background" to S.str("#RRGGBB or theme"),
                "hidden" to S.bool(""),
                "section" to S.str(""),
                "advance" to S.num("seconds 0–600"),
                "presentation" to S.str("id")),
            handler = { s, a ->
            val id = deckOf(s, a)
            val res = edit(id) { d ->
                val targets: List<DocPage> =
                    if (A.bool(a, "all") == true) d.pages.toList() else listOf(d.pages[slideIdx(d, a)])
                // Each key is optional and applied to every target; an unknown layout fails before
                // any target is relaid out.
                A.str(a, "layout")?.let { lk ->
                    val l = SlideLayout.of(lk) ?: throw OpsError("unknown layout '$lk'")
                    targets.forEach { SlideOps.relayout(d, it, l) }
                }
                // "theme" passes null to SlideModelOps.background, and any other value must parse
                // as a colour or the call fails.
                A.str(a, "background")?.let { bv ->
                    val bg: Int? = if (bv == "theme") null
                        else parseColor(bv) ?: throw OpsError("background: #RRGGBB or theme")
                    targets.forEach { SlideModelOps.background(d, it, bg) }
                }
                // Applies only when hidden is present; hide and show in slide_op write the same
                // field.
                A.bool(a, "hidden")?.let { h -> targets.forEach { it.meta.hidden = h } }
                // Uses has() so that an empty string can clear the section: "" or whitespace
                // becomes null.
                if (a.has("section")) targets.forEach {
                    it.meta.section = a.optString("section").ifBlank { null }
                }
                // Clamped to 0–600 seconds, so 900 is stored as 600 and -3 as 0.
                A.num(a, "advance")?.let { v -> targets.forEach { it.meta.advance = v.coerceIn(0f, 600f) } }
                // The reply lists only the targets, each with its 1-based position and its values
                // after the edits above.
                JSONArray(targets.map { p ->
                    val sm = p.slide
                    // Position comes from indexOf, because targets may be every page or a single
                    // one.
                    JSONObject().put("n", d.pages.indexOf(p) + 1)
                        .put("layout", sm?.layout ?: "blank")
                        .put("background", hexColor(p.bg))
                        .put("hidden", sm?.hidden ?: false)
                        .put("section", sm?.section ?: JSONObject.NULL)
                        .put("advance", sm?.advance ?: 0f)
                })
            }
            McpResult.json(JSONObject().put("ok", true).put("slides", res))
        }),

        McpTool("set_slide_animation", "Element entrance",
            "Entrance animation of a slide element (Animation panel): effect none|fade|slide|bounce|grow|spin|unfold|stitch (charts: grows)|type|words|letters|lines (last four: text only), trigger click|with|after, duration s, delay s, direction left|right|up|down (slide), order (1-based position in the slide's sequence). Played when presenting and in MP4 export.",
            S.obj(
                "element" to S.str("element id"),
                "effect" to S.str("", listOf("none") + AnimPreset.forSlot(AnimSlot.IN, true).map { it.key }),
                "trigger" to S.str("", AnimTrigger.entries.map { it.key }),
                "duration" to S.num("seconds"),
                "delay" to S.num("seconds"),
                "direction" to S.str("", listOf("left", "right", "up", "down")),
                "order" to S.int("1-based", 1),
                "presentation" to S.str("id"),
                required = listOf("element")),
            handler = { s, a ->
            val id = deckOf(s, a)
            val res = edit(id) { d ->
                val (p, e) = McpDocMore.elem(d, A.str(a, "element")!!)
                // effect none removes the entrance and skips the other fields; a later order then
                // finds no entry and does nothing.
                val eff = A.str(a, "effect")
                if (eff == "none") SlideAnims.remove(p, e.id) else {
                    // The element's existing entrance, if any, is the base that the given fields
                    // change.
                    val cur = p.slide?.anims?.firstOrNull { it.id == e.id }
                    // Only presets for the IN slot that suit this element are valid, and the
                    // text-only effects are offered only for DocText.
                    val pr = eff?.let { k ->
                        AnimPreset.forSlot(AnimSlot.IN, e is DocText).firstOrNull { it.key == k }
                            ?: throw OpsError("effect '$k' is not available for a ${e.type} element" +
                                " (valid: ${AnimPreset.forSlot(AnimSlot.IN, e is DocText).joinToString { it.key }})")
                    }
                    // Without an existing entrance there is nothing to change, so an effect must
                    // be named.
                    if (cur == null && pr == null) throw OpsError("'effect' is required for an element without an entrance")
                    // Edits a copy of the existing entry and stores it with SlideAnims.set, or
                    // starts a fresh entry for the element.
                    val n = cur?.copy() ?: SlideEntry(e.id)
                    // Changing the preset resets the duration to that preset's default; an
                    // explicit duration below still overrides it, because it is set afterwards.
                    if (pr != null && pr != cur?.preset) { n.preset = pr; n.dur = pr.defDur }
                    A.str(a, "trigger")?.let { tv ->
                        n.trigger = AnimTrigger.entries.firstOrNull { it.key == tv }
                            ?: throw OpsError("trigger: click|with|after")
                    }
                    // Duration is clamped to 0.05–30 s and delay to 0–60 s, so a delay of 90 is
                    // stored as 60.
                    A.num(a, "duration")?.let { n.dur = it.coerceIn(0.05f, 30f) }
                    A.num(a, "delay")?.let { n.delay = it.coerceIn(0f, 60f) }
                    // direction accepts only the four names and maps them to AnimDir.
                    A.str(a, "direction")?.let { dv ->
                        n.dir = mapOf("left" to AnimDir.LEFT, "right" to AnimDir.RIGHT,
                            "up" to AnimDir.UP, "down" to AnimDir.DOWN)[dv]
                            ?: throw OpsError("direction: left|right|up|down")
                    }
                    SlideAnims.set(p, n)
                }
                // Reordering runs after any effect change, so a newly added entrance can be placed
                // in the same call.
                A.int(a, "order")?.let { pos ->
                    val list = p.meta.anims
                    val i = list.indexOfFirst { it.id == e.id }
                    // Removes and then reinserts at pos-1, clamped to the shortened list; with 3
                    // entries, order 10 goes to index 2 (last) and order 0 goes to index 0.
                    if (i >= 0) { val en = list.removeAt(i); list.add((pos - 1).coerceIn(0, list.size), en) }
                }
                // The click count is worked out again from the slide after these edits.
                val tl = SlideTimeline.steps(p)
                JSONObject().put("slide", d.pages.indexOf(p) + 1).put("clicks", tl.clicks)
                    .put("entrances", JSONArray((p.slide?.anims ?: emptyList()).map { it.toJson() }))
            }
            McpResult.json(res.put("ok", true))
        }),

        McpTool("set_slide_theme", "Presentation theme",
            "Theme for every slide (Theme panel): theme preset or \"brand\", accent, cover_background (cover / section / closing), content_background (text colours follow contrast), heading_font / body_font (Google Fonts name or bundled family), ornament bar|felt|line|none, logo (brand logo on slides), aspect 16:9|4:3|9:16 (elements rescaled).",
            S.obj(
                "theme" to S.str("", SlideTheme.presets.map { it.key } + "brand"),
                "accent" to S.color(""),
                "cover_background" to S.color(""),
                "content_background" to S.color(""),
                "heading_font" to S.str(""),
                "body_font" to S.str(""),
                "ornament" to S.str("", listOf("bar", "felt", "line", "none")),
                "logo" to S.bool(""),
                "aspect" to S.str("", SlideAspect.entries.map { it.key }),
                "presentation" to S.str("id")),
            handler = { s, a ->
            val id = deckOf(s, a)
            val head = A.str(a, "heading_font")?.let { FontsIconsMcp.docFamily(it) }
            val body = A.str(a, "body_font")?.let { FontsIconsMcp.docFamily(it) }
            val res = edit(id) { d ->
                A.str(a, "theme")?.let { tv ->
                    val t = if (tv == "brand") SlideTheme.brand()
                        ?: throw OpsError("brand kit has no colours or fonts")
                    else SlideTheme.byKey(tv)?.copy() ?: throw OpsError("unknown theme '$tv'")
                    // The preset or brand theme is applied before the single-field edits, so
                    // accent, fonts and the others override it; presets are applied from a copy.
                    t.apply(d)
                }
                // The fonts were resolved by FontsIconsMcp.docFamily before editing; editTheme
                // runs only when some field key or font was given.
                val edits = listOf("accent", "cover_background", "content_background",
                    "ornament", "logo").any { a.has(it) } || head != null || body != null
                if (edits) SlideModelOps.editTheme(d) { t ->
                    A.color(a, "accent")?.let { t.accent = it }
                    // Background colours go through SlideModelOps helpers and are not assigned
                    // directly.
                    A.color(a, "cover_background")?.let { SlideModelOps.coverBg(t, it) }
                    A.color(a, "content_background")?.let { SlideModelOps.contentBg(t, it) }
                    head?.let { t.head = it }
                    body?.let { t.body = it }
                    A.str(a, "ornament")?.let { dv ->
                        if (dv !in setOf("bar", "felt", "line", "none"))
                            throw OpsError("ornament: bar|felt|line|none")
                        t.deco = dv
                    }
                    A.bool(a, "logo")?.let { t.logo = it }
                }
                A.str(a, "aspect")?.let { ak ->
                    val asp = SlideAspect.entries.firstOrNull { it.key == ak }
                        ?: throw OpsError("aspect: 16:9|4:3|9:16")
                    // setAspect is called only when the aspect actually changes.
                    if (SlideDoc.aspect(d) != asp) SlideDoc.setAspect(d, asp)
                }
                // Reports the theme after all changes, with the aspect added.
                SlideTheme.of(d).toJson().put("aspect", SlideDoc.aspect(d).key)
            }
            McpResult.json(JSONObject().put("ok", true).put("theme", res))
        }),

        McpTool("apply_slide_template", "Add template slides",
            "Append the slides of a template (create_presentation templates) to the presentation in its aspect and theme.",
            S.obj(
                "template" to S.str("", SlideTemplates.ids()),
                "lang" to S.str("", Lang.entries.map { it.code }),
                "presentation" to S.str("id"),
                required = listOf("template")),
            handler = { s, a ->
            val id = deckOf(s, a)
            val tpl = A.str(a, "template")!!
            if (SlideTemplates.byId(tpl) == null)
                throw OpsError("unknown template '$tpl' (valid: ${SlideTemplates.ids().joinToString()})")
            val n = edit(id) { d ->
                SlideModelOps.appendTemplate(d, tpl, A.str(a, "lang") ?: d.lang)
            }
            McpResult.json(JSONObject().put("ok", true)
                .put("added", n).put("slides", McpDoc.read(id).pages.size))
        }),

        // ---- presentation playback ----

        McpTool("present_start", "Start presenting",
            "Start the full-screen presentation in the Jointo window (like Present ▸ From beginning / This slide): from_slide 1-based (default first shown slide). phone_remote: show a QR the user scans to drive it from their phone on the same Wi-Fi. Presenter view, laser and pen stay with the user; drive it with present_control.",
            S.obj(
                "from_slide" to S.int("1-based", 1),
                "phone_remote" to S.bool(""),
                "presentation" to S.str("id")),
            handler = { s, a ->
            val id = deckOf(s, a)
            val d = McpDoc.read(id)
            val from = A.int(a, "from_slide")?.let {
                // Converts from_slide to 0-based; when it is absent, -1 is passed to
                // PresentUi.start.
                if (it !in 1..d.pages.size) throw OpsError("from_slide out of range 1..${d.pages.size}")
                it - 1
            } ?: -1
            val r = OpsHub.onUi {
                // presentHeadless skips the app-window requirement.
                if (!presentHeadless && (GraphicsEnvironment.isHeadless() || AppWindow.window == null))
                    // Without the presentHeadless override, presenting needs a non-headless
                    // environment and an open AppWindow.
                    throw OpsError("the Jointo window is not open (presenting needs the app window)")
                // Only one presentation runs at a time; it must be ended before another can start.
                if (PresentUi.session != null) throw OpsError("a presentation is already running (present_control end)")
                // Start is followed by reading the session again; a missing session means start
                // failed.
                PresentUi.start(d, from, remote = A.bool(a, "phone_remote") == true)
                (PresentUi.session ?: throw OpsError("presentation could not start")).let(::presentJson)
            }
            McpResult.json(r)
        }),

        McpTool("present_control", "Control presentation",
            "Drive the running presentation: next (next click step or slide, with transition), prev, goto (slide 1-based, also hidden ones), first, last, black / white (toggle blank screen), end.",
            S.obj(
                "action" to S.str("", listOf("next", "prev", "goto", "first", "last", "black", "white", "end")),
                "slide" to S.int("goto: 1-based", 1),
                required = listOf("action")),
            handler = { _, a ->
            val act = A.str(a, "action")!!
            val r = OpsHub.onUi {
                // Every action needs the running session; there is no session between
                // present_start and end.
                val ps = PresentUi.session ?: throw OpsError("no presentation is running (present_start)")
                // next and prev go through the session, while the other navigation actions change
                // nav directly and then call ps.after().
                when (act) {
                    "next" -> ps.next()
                    "prev" -> ps.prev()
                    "first" -> { ps.nav.first(); ps.after() }
                    "last" -> { ps.nav.last(); ps.after() }
                    "black" -> { ps.nav.toggleBlank(0xFF000000.toInt()); ps.after() }
                    "white" -> { ps.nav.toggleBlank(0xFFFFFFFF.toInt()); ps.after() }
                    "goto" -> {
                        val n = A.int(a, "slide") ?: throw OpsError("'slide' is required")
                        // goto takes the 1-based number as given; nav.goto returns false when it
                        // is out of range.
                        if (!ps.nav.goto(n)) throw OpsError("slide $n out of range 1..${ps.doc.pages.size}")
                        ps.after()
                    }
                    "end" -> PresentUi.end()
                    else -> throw OpsError("unknown action '$act'")
                }
                // After end the session is gone, so the reply reports presenting false.
                PresentUi.session?.let(::presentJson) ?: JSONObject().put("presenting", false)
            }
            McpResult.json(r.put("ok", true).put("action", act))
        }),

        McpTool("present_status", "Presentation status",
            "Running presentation: slide, click step / clicks, ended, blank screen, speaker notes, elapsed seconds.",
            S.obj(), readOnly = true, handler = { _, _ ->
            val o = OpsHub.onUi { PresentUi.session?.let(::presentJson) ?: JSONObject().put("presenting", false) }
            McpResult.json(o)
        }),

        )
    /** When set, present_start skips the app-window check. */
    @Volatile internal var presentHeadless = false
}
