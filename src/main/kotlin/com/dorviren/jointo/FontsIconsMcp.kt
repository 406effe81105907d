/*
 * Exposes eight MCP tools over the Google Fonts catalogue and the icon libraries: font search,
 * font download, font favourites, applying a font to document elements, icon search, icon
 * insertion and icon recolouring. tools() builds each McpTool from a schema and a handler lambda.
 * Each handler reads its arguments through A and resolves fonts through FontCatalog, or icons
 * through IconLib. Handlers that change a document do so inside McpDoc.edit, and every handler
 * returns McpResult.json. Favourites and recent-use records live in FontCatalog, and downloaded
 * weights live in the FontCatalogNet cache, so later calls see changes made by earlier ones.
 */
package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

/**
 * MCP tools over the FULL Google Fonts catalogue and the multi-set open icon
 * libraries ([FontCatalog]/[IconLib]) — search, download+download status,
 * favourites and document/slide usage.
 */
object FontsIconsMcp {

    /**
     * Holds the same eight names as the McpTool entries built in tools(), so the two lists must
     * change together.
     */
    val TOOLS: Set<String> = setOf(
        "search_fonts", "ensure_font", "list_font_favorites", "set_font_favorite",
        "set_doc_font", "search_icons", "insert_icon", "recolor_icon",
    )

    /**
     * Shared by ensure_font and set_font_favorite. A null reference and an unresolvable one fail
     * with different messages, and the second points the caller to search_fonts.
     */
    private fun fam(ref: String?): GFamily {
        if (ref == null) throw OpsError("'family' is missing")
        return FontCatalog.resolve(ref)
            ?: throw OpsError("unknown Google Fonts family '$ref' " +
                "(search_fonts)")
    }

    /**
     * Mixes static catalogue data with two live values, the locally cached weights and the
     * favourite flag, so the same family can serialise differently between calls.
     */
    private fun famJson(f: GFamily): JSONObject = JSONObject()
        .put("family", f.name).put("id", f.textId).put("doc_family", f.docFamily)
        .put("category", f.cat.key).put("weights", JSONArray(f.weights))
        .put("italic", f.italic).put("turkish", f.turkish).put("variable", f.variable)
        .put("downloaded_weights", JSONArray(FontCatalogNet.localWeights(f)))
        .put("favourite", FontCatalog.isFavourite(f.name))

    /** Document font family for a bundled family, a catalogue entry or a bundled label (downloads catalogue fonts). */
    internal fun docFamily(ref: String): String {
        // An exact bundled family name is checked before the catalogue, so such a name is returned
        // without touching the network even if the catalogue has a family of the same name.
        DocFonts.families().firstOrNull { it == ref }?.let { return it }
        val f = FontCatalog.resolve(ref)
        // When the catalogue does not resolve the reference, it falls back to a case-insensitive
        // match on a bundled family's label.
        val family = f?.docFamily
            // a bundled family's label
            ?: DocFonts.families().firstOrNull { DocFonts.label(it).equals(ref, true) }
            ?: throw OpsError("unknown font '$ref' (search_fonts)")
        // Only catalogue families are recorded as used and downloaded at weights 400 and 700. The
        // download result is not inspected here.
        if (f != null) {
            FontCatalog.noteUsed(f.name)
            FontCatalogNet.download(f, listOf(400, 700))
        }
        return family
    }

    fun tools(): List<McpTool> {
        // The sort and style enums are offered to clients in lower case. The handlers match them
        // case-insensitively, so "Popular" also works.
        val sortNames = GSort.entries.map { it.name.lowercase() }
        val catKeys = GCat.entries.map { it.key }
        val setPrefixes = IconLib.SETS.map { it.prefix }
        val styles = IconStyle.entries.map { it.name.lowercase() }
        return listOf(
            McpTool("search_fonts",
                "Search Google Fonts",
                "Search the full Google Fonts catalogue (~1,900 families; offline snapshot, " +
                    "refreshed weekly). Filters: category, turkish (latin-ext glyphs, default " +
                    "true), all_scripts (default only Latin), sort popular|trending|newest|name, " +
                    "favourites_only. Use 'id' (gf:Family) for animation set_font, 'doc_family' " +
                    "for set_doc_font.",
                S.obj(
                    "query" to S.str("name words (Turkish-insensitive)"),
                    "category" to S.str("", catKeys),
                    "turkish" to S.bool("only families with Turkish glyphs (default true)"),
                    "all_scripts" to S.bool("include non-Latin families"),
                    "sort" to S.str("", sortNames),
                    "favourites_only" to S.bool(""),
                    "limit" to S.int("max results (default 30)", 1),
                ), readOnly = true) { _, args ->
                val sort = GSort.entries.firstOrNull {
                    // A missing or unrecognised sort silently becomes POPULAR, whereas an unknown
                    // category below is an error.
                    it.name.equals(A.str(args, "sort"), true) } ?: GSort.POPULAR
                // A null category means no category filter. An unknown key throws and lists the
                // valid keys.
                val cat = A.str(args, "category")?.let { k ->
                    GCat.byKey(k) ?: throw OpsError(
                        "unknown category (valid: ${GCat.entries.joinToString { it.key }})") }
                // turkish is on unless explicitly false, and all_scripts is off unless explicitly
                // true. This gives Latin families with Turkish glyphs by default.
                var results = FontCatalog.search(
                    A.str(args, "query") ?: "", cat,
                    A.bool(args, "turkish") != false,
                    A.bool(args, "all_scripts") == true,
                    sort)
                // The favourites filter runs after the search, so the chosen sort order is kept.
                if (A.bool(args, "favourites_only") == true)
                    results = results.filter { FontCatalog.isFavourite(it.name) }
                // total counts every match before the limit is applied. The limit defaults to 30
                // and is clamped to 1..200, so 500 returns at most 200 and 0 returns 1.
                McpResult.json(JSONObject()
                    .put("total", results.size).put("catalogue", FontCatalog.families.size)
                    .put("source", FontCatalog.source)
                    .put("families", JSONArray(results.take(
                        (A.int(args, "limit") ?: 30).coerceIn(1, 200)).map { famJson(it) })))
            },
            McpTool("ensure_font",
                "Download font",
                "Download a Google Fonts family's static TTF weights into the local cache " +
                    "(needed before PDF/PPTX/MP4 export uses it; the editor also downloads on " +
                    "demand). weights default [400, 700] (nearest available).",
                S.obj(
                    "family" to S.str("family name or gf: id"),
                    "weights" to S.arr(
                        JSONObject().put("type", "integer"),
                        "e.g. [400, 700]"),
                    required = listOf("family"),
                )) { _, args ->
                val f = fam(A.str(args, "family"))
                // A missing or empty weights array both fall back to [400, 700].
                val weights = args.optJSONArray("weights")?.let { a ->
                    (0 until a.length()).map { a.getInt(it) }.takeIf { it.isNotEmpty() }
                } ?: listOf(400, 700)
                // got records what this call fetched. Success is judged by the local cache
                // instead, so a family cached earlier still succeeds even if nothing new was
                // fetched.
                val got = FontCatalogNet.download(f, weights)
                val local = FontCatalogNet.localWeights(f)
                if (local.isEmpty()) throw OpsError(
                    "download failed (offline?) for '${f.name}'")
                // The family is marked as used only after at least one weight is confirmed on
                // disk.
                FontCatalog.noteUsed(f.name)
                // Only the first element of the licence result is reported.
                McpResult.json(famJson(f).put("fetched", JSONArray(got))
                    .put("licence", FontCatalogNet.licence(f).first))
            },
            McpTool("list_font_favorites",
                "List favourite fonts",
                "Favourite and recently used Google Fonts families and families already " +
                    "downloaded on this machine (with licence).",
                S.obj(), readOnly = true) { _, _ ->
                McpResult.json(JSONObject()
                    .put("favourites", JSONArray(FontCatalog.favourites()))
                    .put("recent", JSONArray(FontCatalog.recent()))
                    .put("downloaded", JSONArray(FontCatalogNet.downloaded().map { f ->
                        JSONObject().put("family", f.name)
                            .put("weights", JSONArray(FontCatalogNet.localWeights(f)))
                            .put("licence", FontCatalogNet.licence(f).first)
                    })))
            },
            McpTool("set_font_favorite",
                "Set favourite font",
                "Mark or unmark a Google Fonts family as favourite (shown first in the font " +
                    "picker).",
                S.obj(
                    "family" to S.str(""),
                    "favourite" to S.bool("default true"),
                    required = listOf("family"),
                )) { _, args ->
                val f = fam(A.str(args, "family"))
                // favourite defaults to true, so only an explicit false unmarks the family. The
                // response reads the flag back rather than echoing the input.
                FontCatalog.setFavourite(f.name, A.bool(args, "favourite") != false)
                McpResult.json(JSONObject().put("family", f.name)
                    .put("favourite", FontCatalog.isFavourite(f.name)))
            },
            McpTool("set_doc_font",
                "Set document font",
                "Font of document/slide text boxes or tables: family = Google Fonts name / " +
                    "doc_family (downloaded automatically) or a bundled family (jakarta, " +
                    "montserrat, playfair…). Omit elements to apply to every text box of the page/document.",
                S.obj(
                    "family" to S.str(""),
                    "elements" to S.ids("text/table element id(s)"),
                    "page" to S.int("1-based; with no elements", 1),
                    "document" to S.str("id (default selected)"),
                    required = listOf("family"),
                )) { st, args ->
                val id = McpDoc.docOf(st, args)
                val ref = A.str(args, "family")!!
                // Resolved separately so the response can report downloaded weights. For a bundled
                // family this is null and the list is empty.
                val cat = FontCatalog.resolve(ref)
                // Runs before the edit, so an unknown font throws before the document is touched
                // and any download happens outside the edit block.
                val fam = docFamily(ref)
                val ids = A.ids(args, "elements")
                val n = McpDoc.edit(id) { d ->
                    val pages = A.int(args, "page")?.let {
                        // The page is clamped, so 0 selects the first page and a number past the
                        // end selects the last.
                        listOf(d.pages[(it - 1).coerceIn(0, d.pages.size - 1)])
                    } ?: d.pages
                    // The page argument matters only when no element ids are given. In that case
                    // the page's elements, or every page's, are scanned.
                    val targets = if (ids.isEmpty()) pages.flatMap { pg -> pg.elements }
                    else ids.map { eid ->
                        d.element(eid)?.second ?: throw OpsError("element '$eid' not found") }
                    // Counts the text boxes and tables actually changed. This count is returned as
                    // n and reported as "elements".
                    var hit = 0
                    targets.forEach { el ->
                        when (el) {
                            is DocText -> { DocOps.textFont(el, fam); hit++ }
                            is DocTable -> { el.font = fam; hit++ }
                            else -> if (ids.isNotEmpty())
                                // Non-text elements are skipped silently during a page-wide scan,
                                // but naming one explicitly is an error.
                                throw OpsError("element '${el.id}' is not text or a table")
                        }
                    }
                    hit
                }
                McpResult.json(JSONObject().put("ok", true).put("family", fam)
                    .put("elements", n)
                    .put("downloaded_weights",
                        JSONArray(cat?.let { FontCatalogNet.localWeights(it) } ?: emptyList<Int>())))
            },
            McpTool("search_icons",
                "Search icons",
                "Search permissive icon sets (material-symbols, lucide, tabler, ph, bi, ri, " +
                    "heroicons, fa7-solid/regular/brands) via Iconify; Turkish words are " +
                    "translated. offline=true searches only the bundled ~350 icons. " +
                    "style outline|filled.",
                S.obj(
                    "query" to S.str(""),
                    "sets" to S.arr(
                        S.str("", setPrefixes), "icon set prefixes"),
                    "style" to S.str("", styles),
                    "limit" to S.int("default 30", 1),
                    "offline" to S.bool("bundled pack only"),
                    required = listOf("query"),
                ), readOnly = true) { _, args ->
                val sets = args.optJSONArray("sets")?.let { a ->
                    (0 until a.length()).map { a.getString(it) }.toSet()
                        .takeIf { it.isNotEmpty() } }
                // Every requested prefix is checked before searching, and the first unknown one is
                // reported.
                sets?.firstOrNull { it !in IconLib.PREFIXES }?.let {
                    throw OpsError("unknown icon set '$it' (valid: " +
                        "${IconLib.PREFIXES.joinToString()})") }
                // A missing or unknown style falls back to ANY.
                val style = IconStyle.entries.firstOrNull {
                    it.name.equals(A.str(args, "style"), true) } ?: IconStyle.ANY
                // Searches online unless offline is explicitly true. The limit uses the same
                // default of 30 and clamp of 1..200 as search_fonts.
                val hits = IconLib.search(A.str(args, "query") ?: "", sets, style,
                    (A.int(args, "limit") ?: 30).coerceIn(1, 200),
                    A.bool(args, "offline") != true)
                McpResult.json(JSONObject().put("icons", JSONArray(hits.map { d ->
                    val s = IconLib.set(d.prefix)
                    // When the prefix has no known set, the set name falls back to the prefix and
                    // the licence to an empty string.
                    JSONObject().put("icon", d.id).put("set", s?.name ?: d.prefix)
                        .put("licence", s?.spdx ?: "").put("filled", IconLib.isFilled(d.id))
                })))
            },
            McpTool("insert_icon",
                "Insert icon",
                "Insert an icon (id from search_icons, e.g. lucide:house) into the document/slide " +
                    "as a recolourable vector element (vector in PDF). x/y/size in mm; default " +
                    "centred on the page.",
                S.obj(
                    "icon" to S.str("set:name"),
                    "page" to S.int("1-based (default last)", 1),
                    "x" to S.num("mm"), "y" to S.num("mm"),
                    "size" to S.num("mm (default 16% of page)"),
                    "color" to S.color("#RRGGBB"),
                    "document" to S.str("id"),
                    required = listOf("icon"),
                )) { st, args ->
                val ref = A.str(args, "icon")!!
                // The local library is tried first. Only on a miss is this single id fetched, and
                // the first fetched definition is used.
                val def = IconLib.get(ref) ?: IconLib.fetch(listOf(ref)).firstOrNull()
                    ?: throw OpsError("icon '$ref' not found (search_icons)")
                // The document is resolved after the icon lookup, so an unknown icon fails before
                // any document is opened for editing.
                val id = McpDoc.docOf(st, args)
                val el = McpDoc.edit(id) { d ->
                    val pg = d.pages[((A.int(args, "page") ?: d.pages.size) - 1)
                        .coerceIn(0, d.pages.size - 1)]
                    // Only the default size is clamped to 10..60 mm; an explicit size is used as
                    // given. For a 210 × 297 mm page the default is 210 × 0.16 = 33.6 mm.
                    val size = A.num(args, "size") ?: (minOf(pg.wMm, pg.hMm) * 0.16f)
                        .coerceIn(10f, 60f)
                    // Created at the origin first, because centring needs the element's own w and
                    // h. The default colour is used when none is given.
                    val e = IconLib.element(def, 0f, 0f, size,
                        A.color(args, "color") ?: 0xFF1F1B2E.toInt())
                    // Centred on the page by default. For example, a 210 mm wide page and a 33.6
                    // mm icon give x = (210 − 33.6) / 2 = 88.2.
                    e.x = A.num(args, "x") ?: (pg.wMm - e.w) / 2
                    e.y = A.num(args, "y") ?: (pg.hMm - e.h) / 2
                    pg.elements.add(e); e
                }
                // Box values are rounded to one decimal, so 88.2000001 is reported as 88.2.
                McpResult.json(JSONObject().put("ok", true).put("element", el.id)
                    .put("box_mm", JSONArray(listOf(el.x, el.y, el.w, el.h)
                        .map { Math.round(it * 10) / 10.0 })))
            },
            McpTool("recolor_icon",
                "Recolour icon",
                "Change an icon element's colour (#RRGGBB) or pass original=true for the " +
                    "icon's own colours.",
                S.obj(
                    "element" to S.str("icon element id"),
                    "color" to S.color("#RRGGBB"),
                    "original" to S.bool(""),
                    "document" to S.str("id"),
                    required = listOf("element"),
                )) { st, args ->
                val id = McpDoc.docOf(st, args)
                val eid = A.str(args, "element")!!
                // original=true takes precedence over any colour. Otherwise a colour is mandatory.
                val color = if (A.bool(args, "original") == true) null
                    else A.color(args, "color") ?: throw OpsError("pass 'color' or original=true")
                McpDoc.edit(id) { d ->
                    val el = d.element(eid)?.second as? DocIcon
                        ?: throw OpsError("icon element '$eid' not found")
                    // A null colour resets the icon to its own colours.
                    el.color = color
                }
                // A null colour is written as JSON null rather than an empty string.
                McpResult.json(JSONObject().put("ok", true)
                    .put("color", color?.let { hexColor(it) } ?: JSONObject.NULL))
            },
        )
    }
}
