/*
 * Exposes five MCP tools that create, fill, adjust and export slide decks, keeping one "current"
 * deck per session in a shared map. Each handler finds its target deck with deckOf and changes it
 * through edit, which uses the open editor on the UI thread or else loads, changes and saves the
 * stored copy. Results are built from read snapshots or from summary. A caller must pass an
 * explicit "presentation" id, have run create_presentation in the session, or have a slides
 * document open in the editor. The current map is filled when a deck is created, is mirrored into
 * McpDoc.current, and is read back by selected.
 */
package com.dorviren.jointo

import java.awt.GraphicsEnvironment
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/** MCP tool surface for the slide editor: deck creation from templates, layout-aware slide
 *  authoring, speaker notes, transitions and export (PDF / MP4 / PPTX / PNG). */
object SlideMcp {
    /**
     * These names match the ids of the five McpTool entries that tools() builds, one per handler.
     */
    val TOOLS = setOf("create_presentation", "add_slide", "set_notes", "set_transition", "export_presentation")

    // Per-session "current presentation".
    internal val current = ConcurrentHashMap<String, String>()

    /**
     * The deck is chosen in this order: an explicit "presentation" argument, then the session's
     * pinned deck, then the editor's open document if its kind is "slides"; if none applies, the
     * call fails.
     */
    private fun deckOf(s: McpSession, a: JSONObject): String =
        A.str(a, "presentation") ?: current[s.id]
            ?: DocNav.editor?.doc?.takeIf { it.kind == "slides" }?.id
            ?: throw OpsError("no presentation selected: call create_presentation first")

    /** Mutates on the UI thread through the open editor, or load → mutate → save. */
    private fun <T> edit(id: String, block: (DocProject) -> T): T = OpsHub.onUi {
        // The open editor is used only when it shows this exact deck; if it shows another
        // document, ed is null and the stored copy is edited instead.
        val ed = DocNav.editor?.takeIf { it.doc.id == id }
        if (ed == null) {
            // A stored document whose kind is not "slides" gets the same "not found" error as a
            // missing one.
            val d = DocStore.load(id)?.takeIf { it.kind == "slides" }
                ?: throw OpsError("presentation '$id' not found")
            // The save runs only after block returns, so a block that throws leaves the stored
            // file unchanged.
            val r = block(d); DocStore.save(d); r
        } else {
            // The value is captured inside ed.change and read afterwards, so the cast relies on
            // change having run the block before it returns.
            var r: T? = null; ed.change { r = block(ed.doc) }; @Suppress("UNCHECKED_CAST") (r as T)
        }
    }

    /** Safe snapshot read: the open editor's document wins over disk. */
    private fun read(id: String): DocProject =
        (OpsHub.onUi { DocNav.editor?.takeIf { it.doc.id == id }?.doc?.copy() ?: DocStore.load(id) })
            ?: throw OpsError("presentation '$id' not found")

    /**
     * Slide numbers in slide_list are 1-based; a slide with no slide metadata reports layout
     * "blank" and hidden false, and its title is the plain text of its first "ph:title" element,
     * or empty when that element is missing or is not a DocText.
     */
    private fun summary(d: DocProject) = JSONObject()
        .put("id", d.id).put("name", d.name).put("lang", d.lang)
        .put("slides", d.pages.size)
        .put("aspect", SlideDoc.aspect(d).key)
        .put("theme", SlideTheme.of(d).key)
        .put("slide_list", JSONArray(d.pages.mapIndexed { i, p ->
            val title = (p.elements.firstOrNull { it.role == "ph:title" } as? DocText)?.rich?.plain ?: ""
            JSONObject().put("n", i + 1).put("layout", p.slide?.layout ?: "blank")
                .put("title", title).put("hidden", p.slide?.hidden ?: false)
        }))

    /** 1-based "slide" arg → 0-based page index clamp. */
    private fun slideIndex(d: DocProject, a: JSONObject): Int =
        ((A.int(a, "slide") ?: d.pages.size) - 1).coerceIn(0, d.pages.size - 1)

    /**
     * Each McpTool pairs a JSON schema with a handler that receives the session and the argument
     * object.
     */
    fun tools(): List<McpTool> = listOf(
        McpTool("create_presentation", "Create presentation",
            "New slide deck from a template (company, sales, status, quarterly, investor, launch, " +
                "agenda, onboarding, roadmap, marketing, lesson, exam, rules, portfolio, event) or a " +
                "blank deck with a first layout. Brand kit colours/fonts/logo applied.",
            S.obj(
                "template" to S.str("template id", SlideTemplates.ids()),
                "layout" to S.str("blank deck: first slide layout", SlideLayout.entries.map { it.key }),
                "name" to S.str("title"),
                "lang" to S.str("content language", Lang.entries.map { it.code }),
                "aspect" to S.str("", SlideAspect.entries.map { it.key }),
                "theme" to S.str("blank deck theme", SlideTheme.presets.map { it.key } + "brand"),
            )
        ) { s, a ->
            val lang = A.str(a, "lang") ?: I18n.lang.code
            val asp = SlideAspect.of(A.str(a, "aspect"))
            // An unknown template id is rejected with the list of valid ids; if no template is
            // given, a blank deck is built from theme, name and layout instead.
            val d = A.str(a, "template")?.let { t ->
                if (SlideTemplates.byId(t) == null)
                    throw OpsError("unknown template '$t' (valid: ${SlideTemplates.ids().joinToString()})")
                SlideTemplates.create(t, lang, asp)
            } ?: run {
                // "theme" preset key, or "brand" → the brand kit theme.
                val theme = A.str(a, "theme")
                    ?.let { k -> if (k == "brand") SlideTheme.brand() else SlideTheme.byKey(k)?.copy() }
                    ?: SlideTheme.default()
                // Without a "name", the blank deck gets a default title run through dl for the
                // chosen language.
                val name = A.str(a, "name") ?: dl(lang, "Yeni sunum")
                // A missing or unrecognised layout key falls back to TITLE instead of failing.
                val first = SlideLayout.of(A.str(a, "layout")) ?: SlideLayout.TITLE
                SlideDoc.create(name, asp, theme, lang, first)
            }
            // Renaming also applies to template decks, but only blank decks get their title
            // placeholder rewritten, as heading markup "# name".
            A.str(a, "name")?.let { n ->
                d.name = n
                (d.pages.firstOrNull()?.elements?.firstOrNull { it.role == "ph:title" } as? DocText)?.let {
                    // Blank decks also take "name" as the first slide's title.
                    if (A.str(a, "template") == null) it.rich = RichText.parse("# $n")
                }
            }
            // The deck is saved before the session is pinned to it, so the stored copy exists even
            // if opening the editor fails below.
            DocStore.save(d)
            // Pin this session to the new deck (in McpDoc.current too) and open it in the editor
            // when a window exists; headless runs skip the editor.
            current[s.id] = d.id; McpDoc.current[s.id] = d.id
            // Any failure while opening the editor becomes opened_in_editor false, and the tool
            // still succeeds because the deck is already saved.
            val shown = runCatching {
                OpsHub.onUi {
                    if (!GraphicsEnvironment.isHeadless() && AppWindow.window != null) {
                        DocNav.open(d); true
                    } else false
                }
            }.getOrDefault(false)
            McpResult.json(summary(d).put("opened_in_editor", shown))
        },

        McpTool("add_slide", "Add slide",
            "Append (or insert at 'at') a slide: layout + content. body/left/right markup: '- ' " +
                "bullets, '1. ' numbers, '## ' heading, **bold**. table: rows of cells (first = header).",
            S.obj(
                "layout" to S.str("", SlideLayout.entries.map { it.key }),
                "title" to S.str(""),
                "subtitle" to S.str(""),
                "body" to S.str(""),
                "left" to S.str("two-column left"),
                "right" to S.str("two-column right"),
                "quote" to S.str(""),
                "author" to S.str(""),
                "image" to S.str("absolute image path"),
                "table" to S.arr(JSONObject().put("type", "array"), "rows"),
                "notes" to S.str("speaker notes"),
                "at" to S.int("1-based position", 1),
                "presentation" to S.str("id"),
                required = listOf("layout"),
            )
        ) { s, a ->
            val id = deckOf(s, a)
            // Unlike create_presentation, an unknown or missing layout here is an error.
            val layout = SlideLayout.of(A.str(a, "layout"))
                ?: throw OpsError("unknown layout (valid: ${SlideLayout.entries.joinToString { it.key }})")
            // n receives the new slide's 1-based position returned from the edit block.
            val n = edit(id) { d ->
                // Import the image into the document and reference it from the slide.
                val img = A.str(a, "image")?.let { src ->
                    DocStore.importImage(d, McpPaths.check(src, false))
                        ?: throw OpsError("image could not be read")
                }
                // A row that is not an array becomes an empty row, and each cell is turned into a
                // string, so numbers arrive as text.
                val table = a.optJSONArray("table")?.let { rows ->
                    (0 until rows.length()).map { r ->
                        rows.optJSONArray(r)?.let { row ->
                            (0 until row.length()).map { c -> row.opt(c)?.toString() ?: "" }
                        } ?: emptyList()
                    }
                }
                // Text fields that are absent are passed as empty strings, while img and table
                // stay null when not given.
                val content = SlideContent(
                    A.str(a, "title") ?: "", A.str(a, "subtitle") ?: "",
                    A.str(a, "body") ?: "", A.str(a, "left") ?: "",
                    A.str(a, "right") ?: "", A.str(a, "quote") ?: "",
                    A.str(a, "author") ?: "", img,
                    A.str(a, "notes") ?: "", table,
                )
                // The 1-based "at" is clamped to a valid insert position: with 3 slides, at=10
                // gives 9, clamped to 3 (append), and at=0 gives -1, clamped to 0 (front); if "at"
                // is omitted, the slide is appended.
                val at = A.int(a, "at")?.let { (it - 1).coerceIn(0, d.pages.size) } ?: d.pages.size
                SlideDoc.addSlide(d, layout, content, at)
                // The edit block returns this value, the position converted back to 1-based.
                at + 1
            }
            // The slide count comes from a second, separate read after the edit has finished.
            McpResult.json(JSONObject().put("ok", true).put("slide", n).put("slides", read(id).pages.size))
        },

        McpTool("set_notes", "Set speaker notes",
            "Speaker notes of a slide (shown in presenter view, PDF notes layout, PPTX notes).",
            S.obj(
                "slide" to S.int("1-based", 1),
                "notes" to S.str("text"),
                "presentation" to S.str("id"),
                required = listOf("slide", "notes"),
            )
        ) { s, a ->
            val id = deckOf(s, a)
            // slideIndex clamps the slide number instead of rejecting it: with 4 slides, slide=99
            // gives index 3 and slide=0 gives index 0.
            edit(id) { d -> d.pages[slideIndex(d, a)].meta.notes = A.str(a, "notes") ?: "" }
            McpResult.json(JSONObject().put("ok", true))
        },

        McpTool("set_transition", "Set slide transition",
            "Transition into a slide (or all slides): none, fade, slide, push, zoom, page (felt page turn).",
            S.obj(
                "kind" to S.str("", SlideTransition.entries.map { it.key }),
                "duration" to S.num("seconds (0.1–5)"),
                "slide" to S.int("1-based; omit for all", 1),
                "presentation" to S.str("id"),
                required = listOf("kind"),
            )
        ) { s, a ->
            val id = deckOf(s, a)
            // The kind must match a transition key exactly; there is no default.
            val t = A.str(a, "kind")?.let { k -> SlideTransition.entries.firstOrNull { it.key == k } }
                ?: throw OpsError("unknown transition")
            val applied = edit(id) { d ->
                val targets = if (a.has("slide")) listOf(d.pages[slideIndex(d, a)]) else d.pages
                for (p in targets) {
                    p.meta.transition = t
                    // The duration is clamped to 0.1–5 seconds, so 10 becomes 5; if it is omitted,
                    // each slide keeps its existing tdur.
                    A.num(a, "duration")?.let { p.meta.tdur = it.coerceIn(0.1f, 5f) }
                }
                // The number of slides changed is reported back as "slides".
                targets.size
            }
            McpResult.json(JSONObject().put("ok", true).put("slides", applied))
        },

        McpTool("export_presentation", "Export presentation",
            "pdf (vector slides; notes=true adds speaker notes pages), mp4 (transitions + element " +
                "entrances, seconds_per_slide), pptx (editable text/shapes/images/tables; limited: " +
                "no animations), png (one image per slide).",
            S.obj(
                "path" to S.str("absolute output path"),
                "format" to S.str("", listOf("pdf", "mp4", "pptx", "png")),
                "notes" to S.bool("pdf: notes layout"),
                "seconds_per_slide" to S.num("mp4"),
                "width" to S.int("mp4/png pixels", 320),
                "include_hidden" to S.bool(""),
                "presentation" to S.str("id"),
                required = listOf("path"),
            )
        ) { s, a ->
            val d = read(deckOf(s, a))
            // The required path is checked through McpPaths.check; the !! fails the call if the
            // path is absent.
            val f = McpPaths.check(A.str(a, "path")!!, true)
            val hidden = A.bool(a, "include_hidden") == true
            // An explicit format wins; otherwise a known file extension is used,
            // case-insensitively ("deck.PPTX" gives pptx), and anything else gives pdf. An
            // unrecognised explicit format also reaches the pdf branch.
            val fmt = A.str(a, "format")
                ?: f.extension.lowercase().takeIf { it in setOf("pdf", "mp4", "pptx", "png") } ?: "pdf"
            val o = JSONObject().put("format", fmt)
            when (fmt) {
                "mp4" -> {
                    // mp4 defaults to 1280 pixels wide and 5 seconds per slide, and it does not
                    // take include_hidden.
                    val r = SlideExport.mp4(d, f, (A.int(a, "width") ?: 1280), 30,
                        A.num(a, "seconds_per_slide") ?: 5f)
                    o.put("path", f.absolutePath).put("frames", r.frames).put("seconds", r.seconds)
                }
                "png" -> {
                    // Honours the caller's path: its parent dir, its name as stem.
                    val r = SlideExport.pngs(d, f.parentFile ?: AppDirs.output, f.nameWithoutExtension,
                        A.int(a, "width") ?: 1920, hidden)
                    // Only the list of written files is reported, as absolute paths, with no page
                    // or frame count.
                    o.put("files", JSONArray(r.files.map { it.absolutePath }))
                }
                "pptx" -> {
                    // pptx takes include_hidden but ignores width, notes and seconds_per_slide.
                    val r = PptxWriter.write(d, f, hidden)
                    o.put("path", r.file.absolutePath).put("slides", r.slides).put("bytes", r.bytes)
                        .put("note", "limited compatibility: animations and transitions are not exported")
                }
                else -> {
                    // The notes layout is used only when "notes" is exactly true; the result
                    // reports the first written file as the path.
                    val r = SlideExport.pdf(d, f, A.bool(a, "notes") == true, hidden)
                    o.put("path", r.files.first().absolutePath).put("pages", r.pages)
                }
            }
            McpResult.json(o)
        },
    )

    /**
     * Only the session's pinned deck is returned here, without deckOf's fallback to the open
     * editor.
     */
    internal fun selected(s: McpSession): String? = current[s.id]
}
