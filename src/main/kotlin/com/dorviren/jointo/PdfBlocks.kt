package com.dorviren.jointo

import java.io.File
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.apache.pdfbox.Loader
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColor
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColorN
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColorSpace
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceCMYKColor
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceGrayColor
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceRGBColor
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject
import org.apache.pdfbox.pdmodel.graphics.form.PDTransparencyGroup
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.pdfbox.text.TextPosition
import org.jetbrains.skia.Data
import org.jetbrains.skia.FontMgr

/**
 * PDF *content blocks*. Reads every text line of a page with its font, size, colour and
 * box, then *groups* lines into blocks the way a designer reads them (lines one leading
 * apart, same font/size/colour, a shared edge → one box), so a page comes back as a
 * handful of editable boxes instead of many single lines.
 */
object PdfBlocks {
    /** Role tag on text blocks that came out of a PDF. */
    const val PDF_TEXT = "pdf-text"

    /** Role tag on image blocks that came out of a PDF. */
    const val PDF_IMAGE = "pdf-image"

    /** Common PDF base-font names → the Google Font that metric-matches them. */
    private val METRIC =
        mapOf(
            "arial" to "Arimo", "arialmt" to "Arimo", "helvetica" to "Arimo", "helveticaneue" to "Arimo",
            "liberationsans" to "Arimo", "calibri" to "Carlito", "cambria" to "Caladea",
            "timesnewroman" to "Tinos", "times" to "Tinos", "timesnewromanps" to "Tinos",
            "couriernew" to "Cousine", "courier" to "Cousine", "segoeui" to "Noto Sans",
            "verdana" to "DejaVu Sans", "tahoma" to "DejaVu Sans", "georgia" to "Gelasio",
            "aptos" to "Inter", "garamond" to "EB Garamond",
        )

    /**
     * Embedded fonts already tried, by font name: the registered family key, or null when
     * the font could not be used.
     */
    private val embeddedCache = HashMap<String, String?>()

    /** Word-wrapped text → one flat string (breaks joined, a hyphen ended by a break dropped when the word continues). */
    fun join(ls: List<String>): String = buildString {
        ls.forEachIndexed { i, l0 ->
            val l = l0.trimEnd()
            // Skips the separator while only blank lines have been joined.
            if (i > 0 && isNotEmpty()) {
                // A break after "letter-" followed by a lowercase start drops the hyphen and joins
                // the word, so "inter-" + "national" gives "international". A digit or capital
                // after the hyphen keeps it and adds a space.
                if (endsWith("-") && length > 1 && get(length - 2).isLetter() && l.firstOrNull()?.isLowerCase() == true) deleteCharAt(length - 1) else append(' ')
            }
            append(l.trimStart())
        }
    }

    /**
     * A font without a name gives an empty string.
     */
    private fun baseName(f: PDFont?): String =
        f?.name?.substringAfter('+').orEmpty() // strip the "ABCDEF+" subset prefix

    /**
     * Every text line on one page, in PDF points from the top-left, in the order of
     * position-sorted stripping.
     */
    fun lines(
        pd: PDDocument,
        page: Int,
    ): List<PdfLine> {
        val out = ArrayList<PdfLine>()
        val colors = HashMap<String, Int>() // glyph key → fill colour, captured while painting
        val inForm = HashSet<String>() // glyph keys painted inside a form/transparency group
        var formDepth = 0
        val cur = ArrayList<Pair<TextPosition?, String>>() // current line: null = word gap
        val stripper =
            object : PDFTextStripper() {
                // PDFTextStripper registers only text operators, so without these the graphics
                // state never sees fill-colour changes and every glyph reads as the initial
                // colour.
                init {
                    addOperator(SetNonStrokingColor(this))
                    addOperator(SetNonStrokingColorN(this))
                    addOperator(SetNonStrokingColorSpace(this))
                    addOperator(SetNonStrokingDeviceCMYKColor(this))
                    addOperator(SetNonStrokingDeviceGrayColor(this))
                    addOperator(SetNonStrokingDeviceRGBColor(this))
                }

                override fun processTextPosition(text: TextPosition) {
                    // The fill colour in effect *while this glyph is painted* — the stripper
                    // hands over the positions, the graphics state still holds the paint state.
                    colors[lineKey(text)] =
                        runCatching { graphicsState.nonStrokingColor.toRGB() or 0xFF000000.toInt() }
                            .getOrDefault(0xFF000000.toInt())
                    // Painted inside a form XObject or transparency group.
                    if (formDepth > 0) inForm.add(lineKey(text))
                    super.processTextPosition(text)
                }

                override fun showForm(form: PDFormXObject) {
                    // Counts nesting depth; the finally keeps it balanced when a form throws.
                    formDepth++
                    try { super.showForm(form) } finally { formDepth-- }
                }

                override fun showTransparencyGroup(form: PDTransparencyGroup) {
                    formDepth++
                    try { super.showTransparencyGroup(form) } finally { formDepth-- }
                }

                override fun writeString(
                    text: String,
                    ps: MutableList<TextPosition>,
                ) {
                    ps.forEach { cur.add(it to it.unicode) }
                }

                override fun writeWordSeparator() {
                    // A gap is never recorded at the start of a line.
                    if (cur.isNotEmpty()) cur.add(null to " ")
                }

                // Both separators flush. Flushing clears cur, so the extra flush after getText
                // emits nothing twice.
                override fun writeLineSeparator() = closeSegments(cur, out, colors, inForm)

                override fun writePageEnd() = closeSegments(cur, out, colors, inForm)
            }
        // Lines follow their position on the page, not content-stream order.
        stripper.sortByPosition = true
        // page is 0-based; the stripper counts pages from 1.
        stripper.startPage = page + 1
        stripper.endPage = page + 1
        stripper.getText(pd)
        closeSegments(cur, out, colors, inForm)
        return out
    }

    /**
     * Group ordered lines into blocks a designer would draw as one box: consecutive lines
     * one leading apart, same font/size/colour/emphasis, sharing a left, centre or right
     * edge. Headings (a different size) fall out as their own blocks for free.
     */
    fun group(lines: List<PdfLine>): List<PdfBlock> {
        val blocks = ArrayList<MutableList<PdfLine>>()
        val aligns = ArrayList<HAlign>()
        for (l in lines) {
            val b = blocks.lastOrNull()
            val p = b?.lastOrNull()
            // Any change of font, colour, emphasis or form origin, or a size difference of 0.6pt
            // or more, starts a new block.
            val al =
                if (b == null || p == null ||
                    abs(p.size - l.size) >= 0.6f || p.font != l.font ||
                    p.color != l.color || p.bold != l.bold || p.inForm != l.inForm
                ) {
                    null
                } else {
                    // Baselines are measured from the top, so a following line gives a positive
                    // gap. At 12pt the gap must fall between 10.2 and 22.8, and later gaps must
                    // stay within 4.2 of the previous step.
                    val gap = l.base - p.base
                    // A block's own leading: one line gives nothing to compare, so accept
                    // any plausible step; after that every gap must match this block's.
                    val gapOk =
                        gap > p.size * 0.85f && gap < p.size * 1.9f &&
                            (b.size < 2 || abs(gap - (p.base - b[b.size - 2].base)) < p.size * 0.35f)
                    // This line aligns with the block if any edge or centre lines up. A block
                    // commits to an alignment at its second line; after that only a line
                    // matching that same alignment may join.
                    val tol = max(2f, p.size * 0.4f)
                    val cand =
                        if (!gapOk) {
                            emptyList()
                        } else {
                            buildList {
                                if (abs(p.x - l.x) < tol) add(HAlign.LEFT)
                                if (abs(p.x + p.w / 2 - (l.x + l.w / 2)) < tol) add(HAlign.CENTER)
                                if (abs(p.x + p.w - (l.x + l.w)) < tol) add(HAlign.RIGHT)
                            }
                        }
                    // On the second line the first candidate wins in the order LEFT, CENTER,
                    // RIGHT. From the third line on, the committed alignment must be among the
                    // candidates, or a new block starts.
                    if (b.size < 2) cand.firstOrNull() else aligns.last().takeIf { it in cand }
                }
            if (al != null) {
                b!!.add(l)
                aligns[aligns.lastIndex] = al
            } else {
                blocks.add(mutableListOf(l))
                // A block of one line is LEFT until a second line commits it.
                aligns.add(HAlign.LEFT)
            }
        }
        // Block ids are positions in this list.
        return blocks.mapIndexed { i, ls -> PdfBlock(i, ls, aligns[i]) }
    }

    /** Text blocks of one page. */
    fun blocks(
        pd: PDDocument,
        page: Int,
    ): List<PdfBlock> = group(lines(pd, page))

    /** Text blocks of one page, loading the file. */
    fun blocks(
        f: File,
        page: Int,
    ): List<PdfBlock> = Loader.loadPDF(f).use { blocks(it, page) }

    /**
     * The text blocks of a PDF-backed page, without those whose centre lies in one of the
     * page's erased regions. Empty when the page is not a PDF page or its source is missing.
     */
    fun blocks(
        doc: DocProject,
        pi: Int,
    ): List<PdfBlock> {
        val p = doc.pages.getOrNull(pi) ?: return emptyList()
        if (!p.isPdf) return emptyList()
        val src = doc.sources.getOrNull(p.pdfSrc) ?: return emptyList()
        val all =
            runCatching { blocks(File(src), p.pdfIndex) }
                .onFailure { System.err.println("Jointo: PDF metin blokları: $it") }
                .getOrDefault(emptyList())
        // Rectangles are [x, y, w, h] in mm, edges inclusive; a block is hidden when its centre
        // falls inside one.
        return all.filter { b -> p.erase.none { covers(it, b) } }
    }

    private fun covers(
        r: FloatArray,
        b: PdfBlock,
    ): Boolean {
        val m = b.getRectMm()
        val cx = m[0] + m[2] / 2
        val cy = m[1] + m[3] / 2
        return cx >= r[0] && cx <= r[0] + r[2] && cy >= r[1] && cy <= r[1] + r[3]
    }

    /**
     * The family a PDF block should render in. Prefers the document's *own embedded* font
     * (registered from its font program); then a bundled family whose name the PDF font
     * name contains; then a metric-compatible Google family from the PDF base name; finally
     * a generic mono, serif or sans family.
     */
    fun family(l: PdfLine): String {
        embedded(l.pdFont)?.let { return it }
        val n = l.font.lowercase().replace(Regex("[^a-z]"), "")
        // A bundled family whose label or key (at least four letters) appears in the PDF name.
        val own =
            DocFonts.families().firstOrNull { f ->
                !f.startsWith("gf_") && (
                    DocFonts.label(f).lowercase().replace(Regex("[^a-z]"), "").let { it.length >= 4 && n.contains(it) } ||
                        f.length >= 4 && n.contains(f)
                )
            }
        if (own != null) return own
        google(l.font)?.let { return it }
        val fam =
            when {
                n.contains(Regex("courier|mono|consol|menlo")) -> "courierprime"
                n.contains(Regex("times|serif|georgia|garamond|cambria|minion|book|palatino")) && !n.contains("sans") -> "lora"
                else -> "jakarta"
            }
        // Falls back to jakarta when the guessed family is not bundled.
        return fam.takeIf { it == "jakarta" || it in DocFonts.families() } ?: "jakarta"
    }

    /**
     * `gf_<Family>` for a PDF base name: one of the known metric substitutions ([METRIC]),
     * or a catalogue family whose name, letters only, equals the base name with its style
     * suffixes removed.
     */
    private fun google(pdfName: String): String? {
        val seq = pdfName.substringAfter('+').substringBefore(',')
        // Strips trailing style tokens, repeated, and anything after a '-'. For example,
        // "TimesNewRomanPSMT" becomes "TimesNewRoman" (key "timesnewroman", giving Tinos), and
        // "Arial-BoldMT" becomes "Arial".
        val base =
            seq
                .replace(
                    Regex(
                        "[-_ ]?(Bold|Italic|Oblique|Regular|Medium|SemiBold|Semibold|Light|Black|" +
                            "Heavy|Book|(?<!New)Roman|MT|PS|PSMT|Condensed|Narrow)+$",
                        RegexOption.IGNORE_CASE,
                    ),
                    "",
                ).substringBefore('-')
        val key = base.lowercase().replace(Regex("[^a-z]"), "")
        // Keys shorter than three letters are not matched.
        if (key.length < 3) return null
        val fam =
            METRIC[key]
                ?: FontCatalog.families.firstOrNull { it.name.lowercase().replace(Regex("[^a-z]"), "") == key }?.name
                ?: return null
        val f = FontCatalog.byName(fam) ?: return null
        return "gf_" + f.name.replace(' ', '_')
    }

    /**
     * The page's own font, registered under a doc-owned key so its real glyphs draw. Subset
     * fonts ("ABCDEF+Name") are not used. Only a complete Latin set is trusted — symbol and
     * display fonts commonly lack ç/ö/ı/ş, and a block drawn from one turns a letter into
     * a box. A font without a descriptor returns null.
     */
    private fun embedded(f: PDFont?): String? {
        if (f == null || f.fontDescriptor == null) return null
        val name = f.name ?: return null
        // A six-capital prefix plus '+' marks a subset.
        if ("""^[A-Z]{6}\+""".toRegex().containsMatchIn(name)) return null
        // containsKey tells a cached null (unusable font) apart from a name not yet tried. The
        // lock is not held while the font loads.
        synchronized(embeddedCache) { if (embeddedCache.containsKey(name)) return embeddedCache[name] }
        val fam =
            runCatching {
                val bytes =
                    (f.fontDescriptor.fontFile2 ?: f.fontDescriptor.fontFile3)?.toByteArray()
                        ?: return@runCatching null
                val key = "pdf_" + name.lowercase().replace(Regex("[^a-z0-9]"), "").take(40)
                val tf =
                    FontMgr.default
                        .makeFromData(Data.makeFromBytes(bytes))
                        ?: return@runCatching null
                // every glyph Turkish text needs must exist
                val t = "çÇğĞıİöÖşŞüÜAZaz09"
                // Glyph 0 is .notdef, meaning the character is missing.
                if (t.any { (tf.getUTF32Glyph(it.code)) == 0.toShort() }) return@runCatching null
                DocFonts.register(key, 400, name) { bytes }
                key
            }.getOrNull()
        // Failures are cached too, so an unusable font is never retried.
        synchronized(embeddedCache) { embeddedCache[name] = fam }
        return fam
    }

    /**
     * One Jointo text element for [b], placed in mm at the block's position, plus the
     * rectangles (mm) that hide the block's original lines.
     */
    fun toText(b: PdfBlock): Pair<DocText, List<FloatArray>> {
        val l = b.first
        val fam = family(l)
        val key = DocFonts.key(fam, l.bold)
        val lh = b.lineGap
        val text = b.lines.joinToString("\n") { it.text.trim() }
        // How wide the PDF drew each line against the same text in the chosen face; the
        // tightest line decides.
        val filtered = b.lines.filter { it.text.isNotBlank() && it.w > 1f }
        fun fitOf(ln: PdfLine): Float {
            val mw = DocFonts.width(key, b.size, DocFonts.sanitize(key, ln.text.trim()))
            // A face that measures zero width leaves the size unchanged.
            return if (mw > 0f) ln.w / mw else 1f
        }
        // The fit ratio is PDF width ÷ measured width. A 180pt line measuring 200pt gives 0.9, so
        // 12pt becomes 10.8pt; a ratio of 0.8 is clamped to 0.85, giving 10.2pt.
        val fit = if (filtered.isEmpty()) 1f else filtered.drop(1).fold(fitOf(filtered[0])) { acc, ln -> min(acc, fitOf(ln)) }
        // Only ever shrink, and never below 85%.
        val size = if (fit < 0.99f) b.size * fit.coerceAtLeast(0.85f) else b.size
        // Leading scaled so the line pitch stays the PDF's at the drawn size.
        val lhs = lh * b.size / size
        val t = DocText(RichText.plain(text, RunStyle(l.bold, l.italic), ParaStyle(b.align, lineHeight = lhs, spaceAfter = 0f)))
        t.font = fam
        t.size = size
        t.color = l.color
        t.grow = true
        t.pinned = true
        t.role = PDF_TEXT
        // Offset from the box top to the first baseline, so it lands on the PDF baseline.
        val asc = DocFonts.ascent(key) * size
        val desc = DocFonts.descent(key) * size
        // Centres the glyph extent (ascent + descent) in one line pitch, then adds the ascent. For
        // example, size 10, lhs 1.4, asc 8 and desc 2 give (14 - 10) / 2 + 8 = 10, so the box top
        // sits 10pt above the first baseline.
        val off = (size * lhs - (asc + desc)) / 2f + asc
        val longest = b.lines.maxOf { DocFonts.width(key, size, DocFonts.sanitize(key, it.text)) }
        // Wider than both the PDF extent and the longest line in the chosen face, with slack.
        val w = max(b.right - b.x, longest) * 1.15f + b.size * 0.6f
        val x =
            when (b.align) {
                HAlign.CENTER -> (b.x + b.right) / 2 - w / 2
                HAlign.RIGHT -> b.right - w
                else -> b.x
            }
        // points → mm
        t.at(x / 2.8346457f, (l.base - off) / 2.8346457f, w / 2.8346457f, b.lines.size * size * lhs / 2.8346457f)
        // Each line's glyph box, a little enlarged, in mm.
        val erase =
            b.lines.map { ln ->
                floatArrayOf(
                    (ln.x - 0.8f) / 2.8346457f,
                    (ln.base - ln.size * 0.92f) / 2.8346457f,
                    (ln.w + 1.6f) / 2.8346457f,
                    ln.size * 1.22f / 2.8346457f,
                )
            }
        return t to erase
    }

    /** Replace `b` on the page with its Jointo twin (one editor change; erase rectangles added too). */
    fun convert(
        st: DocEditorState,
        pi: Int,
        b: PdfBlock,
    ): DocText {
        val (t, er) = toText(b)
        // Erase rectangles and the new text go in as one change.
        st.change {
            val p = st.doc.pages[pi]
            p.erase.addAll(er)
            p.elements.add(t)
        }
        // The new element becomes the only selection.
        st.sel.clear()
        st.sel.add(t.id)
        return t
    }

    /**
     * Replace a PDF text block in place: a DocText carrying the block's measured placement
     * (position, font, size) and [text] as its body when given, plus the erase rectangles
     * that hide the original lines.
     */
    fun replace(
        doc: DocProject,
        pi: Int,
        b: PdfBlock,
        text: String?,
    ): DocText {
        // Text painted inside a form object: erasing it here would leave the original text
        // under the copy, so refuse.
        if (!b.editable) {
            throw OpsError(
                "block ${b.id} is inside a PDF form object and cannot be edited in place " +
                    "(the original text would stay under a copy); add a new text box instead",
            )
        }
        val (t, er) = toText(b)
        if (text != null) t.rich = t.rich.edit(text)
        doc.pages[pi].erase.addAll(er)
        doc.pages[pi].elements.add(t)
        return t
    }

    /**
     * The same TextPosition objects reach both processTextPosition and emitLine, so this key links
     * a glyph to its captured colour and form flag.
     */
    private fun lineKey(p: TextPosition): String = "${p.xDirAdj}|${p.yDirAdj}|${p.unicode}"

    /** One element's worth of same-line glyphs as a [PdfLine]. */
    private fun emitLine(
        out: ArrayList<PdfLine>,
        colors: HashMap<String, Int>,
        inForm: HashSet<String>,
        part: List<Pair<TextPosition?, String>>,
    ) {
        val ps = part.mapNotNull { it.first }
        if (ps.isEmpty()) return
        val text = part.joinToString("") { it.second }.trim()
        if (text.isBlank()) return
        val x0 = ps.minOf { it.xDirAdj }
        val x1 = ps.maxOf { it.xDirAdj + it.widthDirAdj }
        // A line may change size/colour mid-flow (a label + a value); the dominant style
        // labels the whole line.
        val main =
            ps.groupBy { Triple(baseName(it.font), Math.round(it.fontSizeInPt * 2), colors[lineKey(it)] ?: 0xFF000000.toInt()) }
                .maxByOrNull { it.value.size }!!
                .value
                .first()
        val name = baseName(main.font)
        val desc = main.font?.fontDescriptor
        val bold =
            name.lowercase().contains(Regex("bold|black|heavy|semibold|demi")) ||
                (desc?.fontWeight ?: 0f) >= 600f ||
                desc?.isForceBold == true
        val italic =
            name.lowercase().contains(Regex("italic|oblique")) ||
                desc?.isItalic == true ||
                abs(desc?.italicAngle ?: 0f) > 1f
        out.add(
            PdfLine(
                text.trimEnd(),
                x0,
                // baseline, not top
                ps.maxOf { it.yDirAdj },
                x1 - x0,
                main.fontSizeInPt,
                name,
                bold,
                italic,
                colors[lineKey(main)] ?: 0xFF000000.toInt(),
                main.font,
                inForm = ps.any { lineKey(it) in inForm },
            ),
        )
    }

    /**
     * Cut the current line into its real pieces and emit them: a horizontal jump wider than
     * the larger of 1.15× the font size and three spaces starts a new piece.
     */
    private fun closeSegments(
        cur: ArrayList<Pair<TextPosition?, String>>,
        out: ArrayList<PdfLine>,
        colors: HashMap<String, Int>,
        inForm: HashSet<String>,
    ) {
        val segs = ArrayList<List<Pair<TextPosition?, String>>>()
        var seg = ArrayList<Pair<TextPosition?, String>>()
        // NaN marks "no glyph yet", so the first glyph can never split.
        var lastEnd = Float.NaN
        for (c in cur) {
            val p = c.first
            if (p != null) {
                // For example, at 12pt with a 3pt space the limit is max(13.8, 9) = 13.8pt.
                val limit = max(p.fontSizeInPt * 1.15f, p.widthOfSpace * 3f)
                if (!lastEnd.isNaN() && p.xDirAdj - lastEnd > limit) {
                    // A jump never closes a piece that holds only word gaps, so no gap-only line
                    // is produced.
                    if (seg.any { it.first != null }) {
                        segs.add(seg)
                        seg = ArrayList()
                    }
                }
                lastEnd = p.xDirAdj + p.widthDirAdj
            }
            seg.add(c)
        }
        // The last piece is always added; emitLine drops it when it has no glyphs.
        segs.add(seg)
        segs.forEach { emitLine(out, colors, inForm, it) }
        cur.clear()
    }
}
