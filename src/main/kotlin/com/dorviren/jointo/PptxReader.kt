/*
 * Converts a PPTX zip package into a slide DocProject. It reads presentation.xml for the page size
 * and slide order, then follows each slide's relationship chain (slide to layout to master to
 * theme) to build a color map, a placeholder list and default text sizes. Each slide's shape tree
 * is walked recursively, and shapes, pictures, connectors, groups and tables become page elements.
 * Group coordinates are composed through a four-number array (x scale, x offset, y scale, y
 * offset) in EMU. Counters gathered during one read are published to lastStats only when the read
 * ends with at least one page.
 */
package com.dorviren.jointo

import java.io.File
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import org.jetbrains.skia.Image
import org.w3c.dom.Element

/**
 * PPTX (OOXML) dosyalarını Jointo belgesine çevirir.
 * Her slayt doğrudan sayfanın metin/şekil/resim/tablo öğelerine yazılır.
 */
object PptxReader {

    /**
     * Wraps the ZipFile opened in read, so it is usable only inside that use block.
     */
    private class Pkg(val zip: ZipFile) {
        /**
         * The leading slash is stripped so absolute part names match zip entry names. A missing
         * entry gives null, and a present one is read whole into memory.
         */
        fun bytes(name: String): ByteArray? =
            zip.getEntry(name.removePrefix("/"))?.let { e ->
                zip.getInputStream(e).use { it.readBytes() }
            }

        /**
         * Parses anew on every call, with no caching, so a master or layout shared by several
         * slides is re-read per slide. Parsing is not namespace-aware, so qualified names such as
         * "r:id" are matched literally.
         */
        fun xml(name: String): Element? {
            val b = bytes(name) ?: return null
            val f = DocumentBuilderFactory.newInstance()
            f.isNamespaceAware = false
            // If the parser rejects this feature, runCatching lets parsing go on without it.
            runCatching { f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
            return f.newDocumentBuilder().parse(b.inputStream()).documentElement
        }

        /** part yolundan adına.rels oku: Id -> (tür, hedef mutlak yol). */
        fun rels(part: String): Map<String, Pair<String, String>> {
            // Example: "ppt/slides/slide3.xml" gives dir "ppt/slides" and rels path
            // "ppt/slides/_rels/slide3.xml.rels". A missing rels part yields an empty map.
            val dir = part.substringBeforeLast('/', "")
            val rp = "$dir/_rels/${part.substringAfterLast('/')}.rels"
            val x = xml(rp) ?: return emptyMap()
            // The Type URI is cut to its last segment (e.g. "slideLayout"). Each target is
            // resolved against the part's own directory. If an Id repeats, the later entry wins.
            return x.kids().associate { r ->
                r.getAttribute("Id") to
                    (r.getAttribute("Type").substringAfterLast('/') to resolve(dir, r.getAttribute("Target")))
            }
        }

        /**
         * Example: dir "ppt/slides" with target "../media/image1.png" pops "slides" and gives
         * "ppt/media/image1.png". A ".." at the root is ignored rather than failing.
         */
        fun resolve(dir: String, target: String): String {
            if (target.startsWith("/")) return target.removePrefix("/")
            val base = if (dir.isEmpty()) mutableListOf<String>()
                       else mutableListOf<String>().apply { addAll(dir.split('/')) }
            for (s in target.split('/')) {
                when (s) { "", "." -> {}
                    ".." -> { if (base.isNotEmpty()) base.removeAt(base.size - 1) }
                    else -> base.add(s) }
            }
            return base.joinToString("/")
        }
    }

    /**
     * Keeps only element children and drops text and comment nodes.
     */
    private fun Element.kids(): List<Element> =
        (0 until childNodes.length).mapNotNull { childNodes.item(it) as? Element }
    /**
     * Drops the prefix so that "p:sp" and "a:t" match the plain names "sp" and "t".
     */
    private fun Element.local(): String = tagName.substringAfter(':')
    private fun Element.child(n: String): Element? = this.kids().firstOrNull { it.local() == n }
    /**
     * At each step it takes the first matching child and yields null as soon as any step is
     * missing.
     */
    private fun Element?.path(vararg ns: String): Element? =
        ns.fold(this) { x, n -> x?.child(n) }
    /**
     * Collects all matching descendants (not the receiver itself) in depth-first pre-order,
     * including matches nested inside other matches.
     */
    private fun Element.all(n: String): List<Element> {
        val out = mutableListOf<Element>()
        fun w(x: Element) { for (k in x.kids()) { if (k.local() == n) out += k; w(k) } }
        w(this)
        return out
    }
    /**
     * An absent attribute reads as "", so both absent and non-numeric values give null.
     */
    private fun Element.attrL(n: String): Long? = getAttribute(n).takeIf { it.isNotEmpty() }?.toLongOrNull()

    /**
     * Holds scheme color names mapped to ARGB ints.
     */
    private class Colors(val map: Map<String, Int>) {
        // Uses only the first child of the fill element as the color spec. sysClr without a
        // parsable lastClr falls back to opaque black. prstClr recognizes only "white", and every
        // other preset becomes black. An unknown scheme name gives null.
        fun of(fill: Element?): Int? {
            val c = fill?.kids()?.firstOrNull() ?: return null
            var v = when (c.local()) {
                "srgbClr" -> parseColor(c.getAttribute("val")) ?: return null
                "sysClr" -> parseColor(c.getAttribute("lastClr")) ?: 0xFF000000.toInt()
                "prstClr" -> if (c.getAttribute("val") == "white") 0xFFFFFFFF.toInt() else 0xFF000000.toInt()
                "schemeClr" -> map[c.getAttribute("val")] ?: return null
                else -> return null
            }
            // Modifiers are applied in document order to the running value, with 100000 meaning
            // 1.0. Example: lumMod 75000 turns a channel of 200 into 150, and alpha 50000 sets the
            // top byte to 127. Modifiers not listed here leave the value unchanged.
            for (m in c.kids()) when (m.local()) {
                "lumMod" -> v = scale(v, (m.getAttribute("val").toIntOrNull() ?: 100000) / 100000f)
                "tint" -> v = tint(v, (m.getAttribute("val").toIntOrNull() ?: 100000) / 100000f)
                "alpha" -> v = (v and 0x00FFFFFF) or
                    ((((m.getAttribute("val").toIntOrNull() ?: 100000) / 100000f) * 255).toInt().coerceIn(0, 255) shl 24)
                "shade" -> v = scale(v, (m.getAttribute("val").toIntOrNull() ?: 100000) / 100000f)
            }
            // The result can carry any alpha. Callers such as the page background force it opaque
            // themselves.
            return v
        }
        // Multiplies each RGB channel by k and clamps it to 0..255, keeping the alpha byte
        // unchanged.
        private fun scale(c: Int, k: Float): Int {
            fun m(x: Int) = (x * k).toInt().coerceIn(0, 255)
            return (c and 0xFF000000.toInt()) or (m((c shr 16) and 255) shl 16) or (m((c shr 8) and 255) shl 8) or m(c and 255)
        }
        // Moves channels toward white. k = 1 keeps the color, and k = 0.4 turns a channel of 100
        // into 255 - 155*0.4 = 193.
        private fun tint(c: Int, k: Float): Int {
            fun t(x: Int) = (255 - (255 - x) * k).toInt().coerceIn(0, 255)
            return (c and 0xFF000000.toInt()) or (t((c shr 16) and 255) shl 16) or (t((c shr 8) and 255) shl 8) or t(c and 255)
        }
    }

    /** İçe aktarma sayaçları. */
    class Stats(var texts: Int = 0, var shapes: Int = 0, var images: Int = 0,
                var tables: Int = 0, var notes: Int = 0, var skipped: Int = 0)

    /** Son içe aktarmanın sayaçları. */
    @Volatile
    var lastStats: Stats = Stats()

    /**
     * Fails through error() when presentation.xml is missing or no slide yields a page. The zip is
     * closed in either case by use.
     */
    fun read(f: File, name: String = f.nameWithoutExtension): DocProject {
        val st = Stats()
        ZipFile(f).use { z ->
            val pkg = Pkg(z)
            val pres = pkg.xml("ppt/presentation.xml") ?: error("presentation.xml yok")
            val presRels = pkg.rels("ppt/presentation.xml")

            // Sayfa boyutu (EMU → mm)
            val sz = pres.child("sldSz")
            // 36000 EMU equal one millimetre. The defaults 12192000 and 6858000 give 338.67 by
            // 190.5 mm.
            val wMm = (sz?.attrL("cx") ?: 12192000L) / 36000f
            val hMm = (sz?.attrL("cy") ?: 6858000L) / 36000f
            val aspect = SlideAspect.match(wMm, hMm)

            val doc = SlideDoc.create(name, aspect, SlideTheme.presets.first { it.key == "minimal" }.copy(), firstLayout = null)

            // Page order follows sldIdLst. Each r:id is resolved through the presentation rels,
            // and ids with no relation are dropped.
            val order = (pres.child("sldIdLst")?.kids() ?: emptyList()).mapNotNull { it ->
                presRels[it.getAttribute("r:id")]?.second
            }

            for (slidePart in order) {
                // An unreadable slide part is skipped without counting it.
                val sx = pkg.xml(slidePart) ?: continue
                val sRels = pkg.rels(slidePart)
                // Only the first relation of each type is followed. A broken link leaves the later
                // parts null.
                val layoutPart = sRels.values.firstOrNull { it.first == "slideLayout" }?.second
                val masterPart = layoutPart?.let { lp ->
                    pkg.rels(lp).values.firstOrNull { it.first == "slideMaster" }?.second
                }
                val themePart = masterPart?.let { mp ->
                    pkg.rels(mp).values.firstOrNull { it.first == "theme" }?.second
                }
                // Rebuilt per slide because slides may use different masters and themes.
                val colors = colors(pkg, themePart, masterPart)
                val layout = layoutPart?.let { pkg.xml(it) }
                val master = masterPart?.let { pkg.xml(it) }

                // Yer tutucu kutuları: düzen önce, ana öğede yedek
                val phs = placeholders(layout) + placeholders(master)

                // Varsayılan yazı boyları (ana öğenin txStyles'ı)
                val titleSz = master.path("txStyles", "titleStyle", "lvl1pPr", "defRPr")
                    ?.attrL("sz")?.let { it / 100f } ?: 44f
                // Sizes are in hundredths of a point, so 2400 gives 24. The fallbacks are 44 for
                // titles and 24 for body text.
                val bodySz = master.path("txStyles", "bodyStyle", "lvl1pPr", "defRPr")
                    ?.attrL("sz")?.let { it / 100f } ?: 24f
                // When the master's level-1 body style has a bullet character, body and obj
                // paragraphs without their own bullet settings get bullets.
                val bodyBullets = master.path("txStyles", "bodyStyle", "lvl1pPr")
                    ?.child("buChar") != null

                val pg = DocPage(wMm, hMm)
                pg.meta.layout = SlideLayout.BLANK.key

                // Arka plan: slayt → düzen → ana
                fun bgOf(x: Element?): Int? {
                    // Tries a solid fill under bgPr first, then bgRef, whose own first child is
                    // read as the color. Other fill kinds give null, so the next source in the
                    // chain is tried.
                    val el = x.path("cSld", "bg", "bgPr")?.let { bgPr ->
                        bgPr.child("solidFill")?.let { colors.of(it) }
                    }
                    // bgRef: tema arka plan dolgusuna başvuru
                    ?: x.path("cSld", "bg", "bgRef")?.let { colors.of(it) }
                    return el
                }
                // The first of slide, layout and master that yields a color wins.
                val bg = listOf(sx, layout, master).filterNotNull()
                    .firstNotNullOfOrNull { bgOf(it) }
                if (bg != null) {
                    // Forces full opacity, dropping any alpha modifier on the background.
                    pg.bg = 0xFF000000.toInt() or bg
                    pg.meta.bgCustom = true
                }
                // Slides marked show="0" are imported as hidden pages.
                if (sx.getAttribute("show") == "0") pg.meta.hidden = true

                // A slide without spTree is not added at all, and its notes are not read.
                val tree = sx.path("cSld", "spTree") ?: continue
                // Starts with the identity transform: x scale 1, x offset 0, y scale 1, y offset
                // 0.
                shapes(tree, doc, pg, pkg, sRels, colors, phs, titleSz, bodySz, bodyBullets,
                    floatArrayOf(1f, 0f, 1f, 0f), st)

                // Konuşmacı notları (gövde yer tutucusunun düz metni)
                sRels.values.firstOrNull { it.first == "notesSlide" }?.let { (_, np) ->
                    pkg.xml(np)?.let { nx ->
                        val body = nx.all("sp").firstOrNull {
                            // Uses the first shape in the notes slide whose placeholder type is
                            // body.
                            it.path("nvSpPr", "nvPr", "ph")?.getAttribute("type") == "body"
                        }
                        // Paragraphs are joined with newlines and their text pieces are
                        // concatenated. Blank results leave the notes unset and uncounted.
                        val rt = body?.child("txBody")?.let { tb ->
                            tb.kids().filter { it.local() == "p" }
                                .joinToString("\n") { p -> p.all("t").joinToString("") { it.textContent } }
                        }?.trim().orEmpty()
                        if (rt.isNotEmpty()) { pg.meta.notes = rt; st.notes++ }
                    }
                }

                // The page is added only after all its content has been read.
                doc.pages.add(pg)
            }
            if (doc.pages.isEmpty()) error("slayt yok")
            // Skipped when error() above throws, so a failed read keeps the previous stats.
            lastStats = st
            return doc
        }
    }

    /** Şema adı → RGB. Önce tema, sonra ana öğesinin clrMap'i (tx/bg göstergeleri). */
    private fun colors(pkg: Pkg, themePart: String?, masterPart: String?): Colors {
        val m = HashMap<String, Int>()
        // Falls back to theme1.xml when the slide's relationship chain gives no theme.
        val th = pkg.xml(themePart ?: "ppt/theme/theme1.xml")
        // Only the first clrScheme is read. Entries are parsed with an empty map, so a schemeClr
        // inside the scheme resolves to null and is left out.
        th?.all("clrScheme")?.firstOrNull()?.let { scheme ->
            for (c in scheme.kids()) Colors(emptyMap()).of(c)?.let { m[c.local()] = it }
        }
        // Reads the master's clrMap, which maps role names to scheme names.
        val cmap = masterPart?.let { pkg.xml(it)?.child("clrMap") }
        // clrMap: anlam adı → şema adı (bg1→lt1 gibi). Göstergeleri kendi adlarıyla da sakla.
        for ((k, d) in linkedMapOf("bg1" to "lt1", "tx1" to "dk1", "bg2" to "lt2", "tx2" to "dk2")) {
            // Example: clrMap bg1="lt1" copies m["lt1"] into m["bg1"]. A missing attribute reads
            // as blank and uses the default pairing. If the target is absent from the map, no
            // alias is stored.
            val target = cmap?.getAttribute(k)?.ifBlank { d } ?: d
            m[target]?.let { m[k] = it }
        }
        // phClr resolves to accent1, with a fixed blue when the theme has no accent1.
        m["phClr"] = m["accent1"] ?: 0xFF4472C4.toInt()
        return Colors(m)
    }

    /** Bir düzen/ana öğesindeki yer tutucular: (tür, dizin, konum, yazı boyu). */
    private class Ph(val type: String, val idx: String, val xfrm: Element?, val size: Float?)

    /**
     * Lists every shape in the part that carries a placeholder, in document order. A missing type
     * is treated as "body".
     */
    private fun placeholders(x: Element?): List<Ph> {
        if (x == null) return emptyList()
        return x.all("sp").mapNotNull { sp ->
            val ph = sp.path("nvSpPr", "nvPr", "ph") ?: return@mapNotNull null
            Ph(
                type = ph.getAttribute("type").ifBlank { "body" },
                idx = ph.getAttribute("idx"),
                xfrm = sp.path("spPr", "xfrm"),
                size = sp.path("txBody", "lstStyle", "lvl1pPr", "defRPr")
                    ?.attrL("sz")?.let { it / 100f })
        }
    }

    /**
     * Applies the transform array as x*k[0]+k[1] and y*k[2]+k[3] in EMU, then converts to mm.
     * Missing off or ext gives null, and missing attributes count as 0. Example: x 914400 under
     * the identity gives 25.4 mm.
     */
    private fun box(xf: Element?, k: FloatArray): FloatArray? {
        if (xf == null) return null
        val off = xf.child("off") ?: return null
        val ext = xf.child("ext") ?: return null
        val x = (off.attrL("x") ?: 0L) * k[0] + k[1]
        val y = (off.attrL("y") ?: 0L) * k[2] + k[3]
        val w = (ext.attrL("cx") ?: 0L) * k[0]
        val h = (ext.attrL("cy") ?: 0L) * k[2]
        return floatArrayOf(x / 36000f, y / 36000f, w / 36000f, h / 36000f)
    }

    /**
     * Each child is handled inside try, so one failure is counted as skipped and logged without
     * stopping the rest. Tags not listed below are ignored and not counted.
     */
    private fun shapes(
        tree: Element, doc: DocProject, pg: DocPage, pkg: Pkg, rels: Map<String, Pair<String, String>>,
        colors: Colors, phs: List<Ph>, titleSz: Float, bodySz: Float, bodyBullets: Boolean,
        k: FloatArray, st: Stats,
    ) {
        for (e in tree.kids()) {
            try {
                when (e.local()) {
                    "sp" -> sp(e, pg, colors, phs, titleSz, bodySz, bodyBullets, k, st)
                    "pic" -> {
                        // Pictures without position, blip, relation or bytes are skipped silently
                        // and not counted.
                        val b = box(e.path("spPr", "xfrm"), k) ?: continue
                        val blip = e.path("blipFill", "blip") ?: continue
                        val tp = rels[blip.getAttribute("r:embed")]?.second ?: continue
                        val img = pkg.bytes(tp) ?: continue
                        // The format is taken from the target's extension, lowercased, with jpg
                        // mapped to jpeg and "png" used when there is no extension.
                        val ext = tp.substringAfterLast('.', "png").lowercase().let { if (it == "jpg") "jpeg" else it }
                        // Decodes once with Skia purely as a check and closes the image at once.
                        // Bytes that cannot be decoded are counted as skipped.
                        val ok = runCatching { Image.makeFromEncoded(img).close() }.isSuccess
                        if (!ok) { st.skipped++; continue }
                        DocImage().apply {
                            src = DocStore.importImageBytes(doc, img, ext)
                            fit = "stretch"
                            at(b[0], b[1], b[2], b[3])
                        }.also { im ->
                            e.path("blipFill", "srcRect")?.let { r ->
                                fun v(n: String) = (r.getAttribute(n).toIntOrNull() ?: 0) / 100000f
                                // srcRect values are in 100000ths. Right and bottom are turned
                                // into edge positions: l=10000 gives 0.1 and r=20000 gives 0.8.
                                im.crop = floatArrayOf(v("l"), v("t"), 1f - v("r"), 1f - v("b"))
                            }
                            // Rotation is stored in 60000ths of a degree, so 5400000 gives 90.
                            im.rot = (e.path("spPr", "xfrm")?.attrL("rot") ?: 0L) / 60000f
                            pg.elements.add(im)
                            st.images++
                        }
                    }
                    "cxnSp" -> {
                        val b = box(e.path("spPr", "xfrm"), k) ?: continue
                        val sp = e.path("spPr", "ln")
                        // The connector becomes an arrow when either end has a type other than
                        // "none".
                        val arrow = sp?.child("tailEnd")?.getAttribute("type").orEmpty()
                            .let { it.isNotEmpty() && it != "none" } ||
                            sp?.child("headEnd")?.getAttribute("type").orEmpty()
                            .let { it.isNotEmpty() && it != "none" }
                        DocShape(if (arrow) DocShapeKind.ARROW else DocShapeKind.LINE).apply {
                            val sxf = e.path("spPr", "xfrm")
                            val fh = sxf?.getAttribute("flipH") == "1"
                            val fv = sxf?.getAttribute("flipV") == "1"
                            // Flips are expressed by starting at the opposite corner with a
                            // negative extent. Example: flipH with x 10 and width 30 gives at(40,
                            // y, -30, h).
                            at(if (fh) b[0] + b[2] else b[0], if (fv) b[1] + b[3] else b[1],
                               if (fh) -b[2] else b[2], if (fv) -b[3] else b[3])
                            fill = null
                            stroke = colors.of(sp?.child("solidFill")) ?: 0xFF1F1B2E.toInt()
                            // Line width converts EMU to points at 12700 per point, so the default
                            // is 1.
                            strokeW = (sp?.attrL("w") ?: 12700L) / 12700f
                            // Dashed whenever prstDash is present and not "solid".
                            dash = sp?.child("prstDash")?.getAttribute("val").let { it != null && it != "solid" }
                        }.also { pg.elements.add(it); st.shapes++ }
                    }
                    "grpSp" -> {
                        // Grup üyeleri çocuk→üst koordinat dönüşümüyle yinelemeli açılır.
                        val gf = e.path("grpSpPr", "xfrm")
                        val off = gf?.child("off"); val ext = gf?.child("ext")
                        val chOff = gf?.child("chOff"); val chExt = gf?.child("chExt")
                        // A child coordinate c maps to off + (c - chOff)*s = c*s + (off -
                        // chOff*s), and the outer transform is then applied on top. Example: ext
                        // 200, chExt 100, off 1000, chOff 0 and child x 50 give 1100. If any of
                        // the four is missing, the parent transform is reused unchanged.
                        val kk = if (off != null && ext != null && chOff != null && chExt != null) {
                            // maxOf(1L, ...) keeps a zero chExt from dividing by zero.
                            val sx = (ext.attrL("cx") ?: 1L) / maxOf(1L, chExt.attrL("cx") ?: 1L).toFloat()
                            val sy = (ext.attrL("cy") ?: 1L) / maxOf(1L, chExt.attrL("cy") ?: 1L).toFloat()
                            val ox = (off.attrL("x") ?: 0L) - (chOff.attrL("x") ?: 0L) * sx
                            val oy = (off.attrL("y") ?: 0L) - (chOff.attrL("y") ?: 0L) * sy
                            floatArrayOf(k[0] * sx, k[0] * ox + k[1], k[2] * sy, k[2] * oy + k[3])
                        } else k
                        // Recursion reuses the slide's rels, so pictures inside groups resolve
                        // exactly like top-level ones.
                        shapes(e, doc, pg, pkg, rels, colors, phs, titleSz, bodySz, bodyBullets, kk, st)
                    }
                    "graphicFrame" -> {
                        val tbl = e.all("tbl").firstOrNull()
                        // Frames holding something other than a table are counted as skipped.
                        if (tbl == null) { st.skipped++; continue }   // tablo olmayan çerçeve
                        // A graphicFrame keeps its xfrm directly under the frame, not under spPr.
                        val b = box(e.child("xfrm"), k) ?: continue
                        pg.elements.add(table(tbl, colors, b))
                        st.tables++
                    }
                }
            } catch (ex: Throwable) {
                st.skipped++
                System.err.println("Jointo: PPTX şekli okunamadı (${e.local()}): $ex")
            }
        }
    }

    /**
     * Turns one sp element into a shape, a text box, both, or nothing.
     */
    private fun sp(
        e: Element, pg: DocPage, colors: Colors, phs: List<Ph>,
        titleSz: Float, bodySz: Float, bodyBullets: Boolean, k: FloatArray, st: Stats,
    ) {
        val ph = e.path("nvSpPr", "nvPr", "ph")
        val phType = ph?.let { it.getAttribute("type").ifBlank { "body" } }
        val phIdx = ph?.getAttribute("idx").orEmpty()
        // Matches by idx first, then by type, with ctrTitle accepting title and subTitle accepting
        // body. Layout entries precede master entries in phs, so the layout wins.
        val inherited = ph?.let { p ->
            phs.firstOrNull { it.idx.isNotEmpty() && it.idx == phIdx }
                ?: phs.firstOrNull { it.type == phType
                    || (phType == "ctrTitle" && it.type == "title")
                    || (phType == "subTitle" && it.type == "body") }
        }
        // The shape's own xfrm goes through the group transform, while an inherited one uses the
        // identity. With neither, the shape is dropped uncounted.
        val b = box(e.path("spPr", "xfrm"), k) ?: box(inherited?.xfrm, floatArrayOf(1f, 0f, 1f, 0f)) ?: return

        val spPr = e.child("spPr")
        val prst = spPr?.child("prstGeom")?.getAttribute("prst")
        // noFill wins. Otherwise only solidFill counts, so other fill kinds give no fill.
        val fill = if (spPr?.child("noFill") != null) null else colors.of(spPr?.child("solidFill"))
        val ln = spPr?.child("ln")
        val stroke = if (ln?.child("noFill") == null) colors.of(ln?.child("solidFill")) else null
        val rot = (e.path("spPr", "xfrm")?.attrL("rot") ?: 0L) / 60000f

        val tb = e.child("txBody")
        // Counts as text only if some text piece is non-blank.
        val hasText = tb?.all("t")?.any { it.textContent.isNotBlank() } == true
        val isTitle = phType == "title" || phType == "ctrTitle"

        // Dolgulu/konturlu özel şekil şekil katmanına; metin kendi metin kutusuna
        // (dikdörtgende şeklin dolgusu metin kutusunun arka planı olur).
        val kind = when (prst) {
            "ellipse" -> DocShapeKind.ELLIPSE
            "roundRect" -> DocShapeKind.ROUND
            "line" -> DocShapeKind.LINE
            "triangle" -> DocShapeKind.TRIANGLE
            "star5" -> DocShapeKind.STAR
            null, "rect" -> DocShapeKind.RECT
            else -> DocShapeKind.RECT
        }
        // A separate shape is emitted when there is no text, or for a non-rectangle with fill or
        // stroke. A rectangle with text instead passes its fill and stroke to the text box. A
        // text-free shape with neither fill nor stroke emits nothing.
        if (!hasText || (kind != DocShapeKind.RECT && (fill != null || stroke != null))) {
            if (fill != null || stroke != null) {
                pg.elements.add(DocShape(kind).apply {
                    this.fill = fill; this.stroke = stroke
                    strokeW = (ln?.attrL("w") ?: 12700L) / 12700f
                    this.rot = rot
                    at(b[0], b[1], b[2], b[3])
                }); st.shapes++
            }
            if (!hasText) return
        }
        if (tb == null) return

        // Priority order: placeholder size from layout or master, then master title or body size,
        // then 90% of body for subtitles, then 18.
        val defSize = when {
            inherited?.size != null -> inherited.size
            isTitle -> titleSz
            phType == "body" || phType == "obj" -> bodySz
            phType == "subTitle" -> bodySz * 0.9f
            else -> 18f
        }
        var firstStyle: RunStyle? = null
        val paras = tb.kids().filter { it.local() == "p" }.map { p ->
            val pPr = p.child("pPr")
            val align = when (pPr?.getAttribute("algn")) {
                "ctr" -> HAlign.CENTER; "r" -> HAlign.RIGHT; "just" -> HAlign.JUSTIFY; else -> HAlign.LEFT
            }
            // Explicit buNone, buAutoNum or buChar override the master's body bullet default.
            val listStyle = when {
                pPr?.child("buNone") != null -> ParaList.NONE
                pPr?.child("buAutoNum") != null -> ParaList.NUMBER
                pPr?.child("buChar") != null -> ParaList.BULLET
                (phType == "body" || phType == "obj") && bodyBullets -> ParaList.BULLET
                else -> ParaList.NONE
            }
            val level = pPr?.getAttribute("lvl")?.toIntOrNull() ?: 0
            val runs = p.kids()
                .filter { it.local() == "r" || it.local() == "fld" || it.local() == "br" }
                .map { r ->
                    if (r.local() == "br") return@map DocRun(" ")
                    val rp = r.child("rPr")
                    val face = rp?.child("latin")?.getAttribute("typeface")
                        ?.takeIf { it.isNotBlank() && !it.startsWith("+") }  // +mn-lt: tema gövde yazı tipi
                    // Matched case-insensitively against the available family labels. An unmatched
                    // face gives null.
                    val fam = face?.let { f ->
                        DocFonts.families().firstOrNull { DocFonts.label(it).equals(f, true) }
                    }
                    val rs = RunStyle(
                        bold = rp?.getAttribute("b") == "1",
                        italic = rp?.getAttribute("i") == "1",
                        underline = rp?.getAttribute("u")?.let { it.isNotEmpty() && it != "none" } == true,
                        strike = rp?.getAttribute("strike")?.let { it.isNotEmpty() && it != "noStrike" } == true,
                        size = rp?.attrL("sz")?.let { it / 100f },
                        color = colors.of(rp?.child("solidFill")),
                        font = fam,
                    ).also { if (firstStyle == null) firstStyle = it }
                    // Field runs take their stored text, so a slide-number field keeps the value
                    // it had when saved.
                    DocRun(r.all("t").joinToString("") { it.textContent }, rs)
                }.ifEmpty { listOf(DocRun("")) }
            DocPara(runs, ParaStyle(align, listStyle, ParaHeading.BODY, 1.2f, 4f, level))
        }
        DocText(RichText(paras)).apply {
            size = defSize
            grow = false
            this.rot = rot
            this.fill = if (kind == DocShapeKind.RECT) fill else null
            border = if (kind == DocShapeKind.RECT) stroke else null
            val anchor = tb.child("bodyPr")?.getAttribute("anchor")
            valign = when (anchor) { "ctr" -> VAlign.MIDDLE; "b" -> VAlign.BOTTOM; else -> if (isTitle) VAlign.MIDDLE else VAlign.TOP }
            // Only the left inset is used. The default 91440 EMU gives 2.54 mm, and the value is
            // clamped to 0..10 mm.
            pad = ((tb.child("bodyPr")?.attrL("lIns") ?: 91440L) / 36000f).coerceIn(0f, 10f)
            // Varsayılan metin rengi: tx1
            this.color = colors.map["tx1"] ?: 0xFF1F1B2E.toInt()
            // Yer tutucu rolü
            if (isTitle) role = "ph:title"
            else if (phType == "body" || phType == "subTitle") role = if (phType == "subTitle") "ph:sub" else "ph:body"
            // Placed last, after style and role are set.
            at(b[0], b[1], b[2], b[3])
        }.also { pg.elements.add(it) }
        st.texts++
    }

    private fun table(tbl: Element, colors: Colors, b: FloatArray): DocTable {
        val t = DocTable()
        // Column widths come from gridCol, with a missing width counting as 1.
        val grid = tbl.child("tblGrid")?.kids()
            ?.map { (it.attrL("w") ?: 1L).toFloat() } ?: emptyList()
        val total = grid.sum()
        // Widths are scaled to average 1. Example: 2, 1, 1 (total 4, three columns) become 1.5,
        // 0.75, 0.75.
        t.cols = grid.mapIndexed { i, w -> DocColumn("c${i + 1}", w / maxOf(1f, total) * grid.size) }.toMutableList()
        val firstRow = tbl.child("tblPr")?.getAttribute("firstRow") == "1"
        var fontSize: Float? = null
        for ((ri, tr) in tbl.kids().filter { it.local() == "tr" }.withIndex()) {
            val cells = tr.kids().filter { it.local() == "tc" }.map { tc ->
                val txt = tc.child("txBody")?.kids()?.filter { it.local() == "p" }
                    ?.joinToString("\n") { p -> p.all("t").joinToString("") { it.textContent } }.orEmpty()
                // Takes the first rPr size found while scanning cells in order, and later cells
                // are not consulted.
                if (fontSize == null) fontSize = tc.all("rPr").firstOrNull()?.attrL("sz")?.let { it / 100f }
                // gridSpan and rowSpan default to 1 and are never below 1.
                DocCell(text = txt,
                    colSpan = tc.getAttribute("gridSpan").toIntOrNull()?.coerceAtLeast(1) ?: 1,
                    rowSpan = tc.getAttribute("rowSpan").toIntOrNull()?.coerceAtLeast(1) ?: 1,
                    fill = colors.of(tc.child("tcPr")?.child("solidFill")))
            }
            // Only the first row is marked as a header, and only when firstRow="1".
            t.rows.add(DocRow(cells.toMutableList(), header = ri == 0 && firstRow))
        }
        t.fontSize = fontSize ?: 14f
        // The header fill is taken from the first cell of the first row, with a fixed blue when
        // that cell has none.
        t.headerFill = if (firstRow) t.rows.firstOrNull()?.cells?.firstOrNull()?.fill ?: 0xFF4472C4.toInt() else null
        t.zebra = null
        t.normalize()
        // Placed at the frame's box in mm, already transformed by any enclosing groups.
        t.at(b[0], b[1], b[2], b[3])
        return t
    }
}
