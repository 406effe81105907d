/*
 * Lays out document pages by turning each page element into a block, letting blocks that grow push
 * unpinned blocks below them downward, and moving flowing blocks that pass the bottom limit onto
 * continuation pages; text boxes split by line and tables by row. layout runs the whole pass twice
 * so that {{pages}} resolves with the real page count; each pass builds pages with layoutPage and
 * then adds watermark, header/footer bands, page numbers and the notice with decorate.
 * Placeholders are resolved by value, resolve and resolveRich against a DocCtx whose page and
 * pages fields are changed as the passes go. Every page records its drawing ops in an LPage,
 * together with op spans, hit areas and, for text boxes, the line layout used by the editor.
 * layoutText is the shared line breaker for text boxes and table cells and keeps each piece's
 * source character range.
 */
package com.dorviren.jointo

import com.google.zxing.common.BitMatrix
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/** Belge yerleşimi.

    Öğeler bloklara çevrilir; büyüyen bloklar altlarındaki akışlı blokları aşağı iter.
    Sayfaya sığmayan metin/tablo blokları satır satır sonraki sayfalara bölünür, diğerleri
    bütün olarak sonraki sayfaya geçer. Her sayfa için çizim komutları, aralıklar (span),
    tıklama alanları (hit) ve metin yerleşimleri üretilir. */
object DocLayout {

    // ── Yerleşik alanlar ─────────────────────────────────────────────────────

    private val PH = Regex("""\{\{([a-zA-Z0-9_.]+)\}\}""")

    /** Alan → metin. Para ve tarih belgenin diliyle biçimlenir; bilinmeyen anahtar belge verisinde
        noktalı yol olarak aranır. */
    fun value(ctx: DocCtx, k: String): String? {
        val d = ctx.doc
        val lang = d.lang
        val t = ctx.totals
        return when (k) {
            "page" -> ctx.page.toString();  "pages" -> ctx.pages.toString()
            "today" -> DocDates.display(DocDates.today(), lang)
            "title" -> d.name
            "totals.grand" -> DocNum.money(t.grand, t.currency, lang)
            "totals.net" -> DocNum.money(t.net, t.currency, lang)
            "totals.vat" -> DocNum.money(t.vatTotal, t.currency, lang)
            "totals.discount" -> DocNum.money(t.discount, t.currency, lang)
            "totals.subtotal" -> DocNum.money(t.subtotal, t.currency, lang)
            "totals.words" -> AmountWords.say(t.grand, t.currency, lang)
            "currency" -> t.currency.code
            else -> {
                // A key with no built-in meaning is walked as a dotted path through the document
                // data: "a.b" reads data.opt("a") and then .opt("b"), and any step that is not a
                // JSONObject gives null.
                var o: Any? = d.data
                for (part in k.split('.')) o = if (o is JSONObject) o.opt(part) else null
                val s = when (o) {
                    // JSON null, objects and arrays all become null, so resolve leaves the
                    // placeholder empty.
                    null, JSONObject.NULL -> null
                    is JSONObject, is JSONArray -> null   // nesne veya dizi düz değer değildir
                    else -> o.toString() }
                // Only a value whose whole string is four digits, dash, two digits, dash, two
                // digits is passed to DocDates.display; any other string is returned as it is.
                if (s != null && Regex("""^\d{4}-\d{2}-\d{2}$""").matches(s)) DocDates.display(s, lang) else s   // tarih biçimli
            }
        }
    }

    /** Metindeki {{alanı}} ifadelerini yerleşik değerlere çevirir. Çözülemeyen alan boş kalır. */
    fun resolve(s: String, ctx: DocCtx): String =
        if (!s.contains("{{")) s else PH.replace(s) { value(ctx, it.groupValues[1]) ?: "" }

    /** Zengin metindeki alanları, bulunduğu çalıştırmanın biçimini koruyarak çözer. */
    fun resolveRich(r: RichText, ctx: DocCtx): RichText {
        // Returns the same instance when no run contains "{{", so text without placeholders skips
        // all per-paragraph work.
        if (r.paras.none { p -> p.runs.any { "{{" in it.text } }) return r
        val out = r.paras.mapNotNull { p ->
            val keys = p.runs.flatMap { PH.findAll(it.text).map { m -> m.groupValues[1] } }
            // Keys are found per run, so only placeholders lying wholly inside one run are
            // matched; a paragraph with no keys is always kept.
            if (keys.isNotEmpty()) {
                // paragraftaki tüm alanlar boşsa paragraf atlanır
                if (keys.all { value(ctx, it).isNullOrBlank() }) return@mapNotNull null
            }
            // Each run is resolved on its own and keeps its RunStyle; the paragraph keeps its
            // ParaStyle.
            DocPara(p.runs.map { DocRun(resolve(it.text, ctx), it.style) }, p.style)
        }
        // If every paragraph was dropped, one empty paragraph is returned so layoutText still
        // yields one line of height.
        return RichText(out.ifEmpty { listOf(DocPara(listOf(DocRun("")))) })
    }

    /** Zengin metni verilen genişliğe göre satırlara böler; biçim sınırlarını korur.
        Satırları ve toplam yüksekliği döner. */
    fun layoutText(rich: RichText, width: Float, font: String, size: Float, color: Int,
                   accent: Int? = null): TBlock {
        // Metin düzeni: parçalar (boşluk dâhil) → kelime kelime sar → aynı biçimdeki parçaları birleştir.
        // Her parçanın özgün karakter aralığı izlenir.
        val lines = ArrayList<TLine>()
        // Top of the next line within the block; it ends as the block's total height.
        var y = 0f
        // Running ordinal for numbered lists; any paragraph that is not NUMBER resets it to 0, so
        // two numbered lists separated by body text both start at 1.
        var number = 0
        var pStart = 0                                // paragrafın metindeki başlangıç konumu
        for ((pi, p) in rich.paras.withIndex()) {
            val ps = p.style
            number = if (ps.list == ParaList.NUMBER) number + 1 else 0
            // Indent is 6 units per level plus 6 more for any list, scaled by MM_PT; level 2 with
            // a bullet gives (2*6+6)=18 units.
            val indent = (ps.indent * 6f + (if (ps.list != ParaList.NONE) 6f else 0f)) * MM_PT
            // Width left after the indent, never below 8 so very narrow boxes still place a few
            // characters per line.
            val avail = max(8f, width - indent)
            // parçalar + özgün aralıkları
            val toks = ArrayList<Tok>()
            // Source offset of the current run; each token's start is this plus its match offset
            // within the run.
            var tc = pStart
            for (r in p.runs) {
                val st = r.style
                // A run without its own size uses the base size times the heading scale, so
                // headings grow even in unstyled runs.
                val sz = st.size ?: (size * ps.heading.scale)
                val fnt = st.font ?: font
                val fk = DocFonts.key(fnt, st.bold || ps.heading.bold)
                // Heading paragraphs other than BODY and SMALL take the accent colour when one is
                // given, unless the run sets its own colour.
                val col = st.color ?: (if (ps.heading != ParaHeading.BODY && ps.heading != ParaHeading.SMALL && accent != null) accent else color)
                // Splits a run into alternating whitespace and non-whitespace tokens: "a  b" gives
                // "a", "  ", "b".
                val mm = Regex("""\s+|\S+""").findAll(r.text)
                for (m in mm) {
                    // Newlines become spaces before sanitizing; the sanitized text may differ in
                    // length from the source, which is why the token keeps the source length
                    // m.value.length separately.
                    val txt = DocFonts.sanitize(fk, m.value.replace('\n', ' '))
                    // Italic runs get a skew of 0.2; start is the token's absolute offset in the
                    // paragraph-joined source text.
                    val tk = Tok(txt, txt.isBlank(), fk, sz, col, if (st.italic) 0.2f else 0f, st, 0f, tc + m.range.first, m.value.length)
                    // genişlik + harf aralığı
                    tk.w = (DocFonts.width(fk, sz, txt) + txt.length * tk.track)
                    toks.add(tk)
                }
                // Advances by the raw run length, so offsets stay in source coordinates whatever
                // sanitizing did.
                tc += r.text.length
            }
            // End offset of this paragraph; the last row's range closes here.
            val pEnd = pStart + p.text.length      // paragraf sonu
            // Size and font key of the first run serve as the metrics for empty rows and for the
            // list number marker.
            val baseSize = p.runs.firstOrNull()?.style?.size ?: (size * ps.heading.scale)
            val baseKey = DocFonts.key((p.runs.firstOrNull()?.style?.font ?: font),
                    (p.runs.firstOrNull()?.style?.bold ?: false) || ps.heading.bold)
            // satırlara böl
            val rows = ArrayList<List<Tok>>()
            // Kept parallel to rows; row li covers source offsets rowStart[li] until the next
            // row's start.
            val rowStart = ArrayList<Int>()           // her satırın başladığı özgün karakter
            var cur = ArrayList<Tok>(); var cw = 0f
            // Start offset of the row being built; it is moved past swallowed spaces and to the
            // first word of each wrapped row.
            var curStart = pStart
            // Drops trailing spaces so alignment and justification measure only visible text, then
            // records the row and starts a new one at source offset next.
            fun flush(next: Int) {
                while (cur.isNotEmpty() && cur.last().space) { cw -= cur.last().w; cur.removeAt(cur.size - 1) }
                rows.add(cur); rowStart.add(curStart); cur = ArrayList(); cw = 0f; curStart = next
            }
            // parça içindeki k konumunun ham metindeki karakter indeksi
            fun srcAt(t: Tok, k: Int) = t.start + (if (t.text.length == t.len) k else k * t.len / t.text.length.coerceAtLeast(1))
            // Builds a segment from a token's style; x0 and w come from the caller, so merged or
            // split text keeps the first token's look.
            fun seg(x0: Float, w: Float, s: String, a: Tok, len: Int) =
                TSeg(x0, w, s, a.font, a.size, a.color, a.skew, a.st.underline, a.st.strike, a.st.link, a.start, len, a.st.bg, a.track)
            for (t in toks) {
                // A space joins the row only after a word; a space at the start of a wrapped row
                // is dropped and the row start moves past it.
                if (t.space) {
                    if (cur.isNotEmpty()) { cur.add(t); cw += t.w }
                    else if (rows.isNotEmpty()) { /* yeni satırın başındaki boşluğu yut */ curStart = t.start + t.len }
                    continue
                }
                // küçük tolerans: yuvarlama farkı satırı bölmesin
                if (cw + t.w <= avail + 0.01f || (cur.isEmpty() && t.w <= avail)) {
                    // The first word of a row after a wrap sets the row's start offset.
                    if (cur.isEmpty() && rows.isNotEmpty()) curStart = t.start
                    cur.add(t); cw += t.w
                } else {
                    // The row so far is closed and the word starts a new row, so its source range
                    // begins at this word.
                    if (cur.isNotEmpty()) flush(t.start)              // kelime yeni satıra: satır t'den başlar
                    if (t.w <= avail) { if (rows.isNotEmpty()) curStart = t.start; cur.add(t); cw = t.w }
                    else {
                        // satıra sığmayan kelime karakter karakter kırılır
                        var piece = StringBuilder(); var pieceAt = 0
                        if (rows.isNotEmpty()) curStart = t.start
                        for ((ci, ch) in t.text.withIndex()) {
                            // Measures the piece with the next character added; once that exceeds
                            // avail the piece so far becomes its own row, but a single character
                            // is always kept even if it overflows.
                            val nw = DocFonts.width(t.font, t.size, piece.toString() + ch) + (piece.length + 1) * t.track
                            if (nw > avail && piece.isNotEmpty()) {
                                val s0 = piece.toString()
                                cur.add(Tok(s0, false, t.font, t.size, t.color, t.skew, t.st,
                                    DocFonts.width(t.font, t.size, s0) + s0.length * t.track,
                                    srcAt(t, pieceAt), srcAt(t, ci) - srcAt(t, pieceAt)))
                                // Continuation pieces start at the source index of the character
                                // that did not fit.
                                flush(srcAt(t, ci)); piece = StringBuilder(); pieceAt = ci
                            }
                            piece.append(ch)
                        }
                        // The rest of the word stays in cur with cw set to its width, so the
                        // following words can continue on the same row.
                        if (piece.isNotEmpty()) {
                            val s0 = piece.toString()
                            val w = DocFonts.width(t.font, t.size, s0) + s0.length * t.track
                            cur.add(Tok(s0, false, t.font, t.size, t.color, t.skew, t.st, w,
                                srcAt(t, pieceAt), t.start + t.len - srcAt(t, pieceAt)))
                            cw = w
                        }
                    }
                }
            }
            // Closes the last row; an empty paragraph with no rows still records one empty row so
            // it takes a line of height.
            if (cur.isNotEmpty() || rows.isEmpty()) flush(pEnd)
            for ((li, row) in rows.withIndex()) {
                // Ascent and descent are the largest in the row; an empty row uses the paragraph's
                // base metrics.
                val asc = row.maxOfOrNull { DocFonts.ascent(it.font) * it.size } ?: DocFonts.ascent(baseKey) * baseSize
                val desc = row.maxOfOrNull { DocFonts.descent(it.font) * it.size } ?: DocFonts.descent(baseKey) * baseSize
                // Shadows the size parameter with the largest size in the row, so one large run
                // makes the whole line taller.
                val size = row.maxOfOrNull { it.size } ?: baseSize
                // Line height is that size times the paragraph's lineHeight: size 10 with 1.25
                // gives 12.5.
                val lh = size * ps.lineHeight
                // Centres ascent plus descent in the line: ascent 9, descent 3, height 12.5 puts
                // the baseline at y+0.25+9.
                val baseline = y + (lh - (asc + desc)) / 2f + asc
                val lineW = row.sumOf { it.w.toDouble() }.toFloat()
                val last = li == rows.size - 1
                val spaces = row.count { it.space }
                val off = when (ps.align) {
                    HAlign.CENTER -> (avail - lineW) / 2
                    HAlign.RIGHT -> avail - lineW
                    else -> 0f
                }
                // Justify spreads the leftover width over the row's spaces, except on the
                // paragraph's last row; avail 100, width 90 and 4 spaces give 2.5 extra per space.
                val gap = if (ps.align == HAlign.JUSTIFY && !last && spaces > 0) (avail - lineW) / spaces else 0f
                val segs = ArrayList<TSeg>()
                var x = indent + off
                if (gap > 0f) {        // iki yana yaslı: boşluklar genişletilir
                    // In justified rows spaces produce no segment; they only move x by their width
                    // plus the gap.
                    for (t in row) { if (!t.space) segs.add(seg(x, t.w, t.text, t, t.len)); x += t.w + (if (t.space) gap else 0f) }
                } else {              // aynı biçimdeki ardışık parçalar tek seg'de birleşir
                    // Neighbouring tokens that match in every drawing property, including
                    // tracking, are merged into one segment that keeps the first token's start and
                    // the summed source length.
                    var i2 = 0
                    while (i2 < row.size) {
                        val a = row[i2]
                        var j = i2 + 1; val tx = StringBuilder(a.text); var w = a.w; var len = a.len
                        while (j < row.size && row[j].font == a.font && row[j].size == a.size &&
                            row[j].color == a.color && row[j].skew == a.skew &&
                            row[j].st.underline == a.st.underline && row[j].st.strike == a.st.strike &&
                            row[j].st.link == a.st.link && row[j].st.bg == a.st.bg && row[j].st.track == a.st.track) {
                            tx.append(row[j].text); w += row[j].w; len += row[j].len; j++
                        }
                        segs.add(seg(x, w, tx.toString(), a, len)); x += w; i2 = j
                    }
                }
                var bullet: FloatArray? = null
                // The list marker appears only on a paragraph's first row; its later rows just
                // keep the indent.
                if (li == 0 && ps.list != ParaList.NONE) {
                    // The marker sits a fixed distance left of the text indent, inside the hanging
                    // indent made by the extra list offset.
                    val bx = indent - 17.007874f
                    if (ps.list == ParaList.BULLET)
                        // Bullet is stored as centre x, centre y and radius in line coordinates;
                        // the circle sits about a third of the size above the baseline.
                        bullet = floatArrayOf(bx + 5.6692915f, baseline - size * 0.32f, size * 0.16f)
                    else {
                        // Numbered paragraphs get a text marker such as "3." put first in the
                        // segments, drawn with the paragraph's base font and size.
                        val mk = "$number."
                        val f2 = baseKey
                        val w = DocFonts.width(f2, baseSize, mk)
                        segs.add(0, TSeg(bx, w, mk, f2, baseSize, row.firstOrNull()?.color ?: color, 0f, false, false, null))
                    }
                }
                // la/lb: satırın kaynak metindeki karakter aralığı
                val la = rowStart[li]; val lb = if (last) pEnd else rowStart[li + 1]
                // emptyX records where text starts on this line after indent and alignment, so a
                // caret can be placed on an empty line.
                lines.add(TLine(y, lh, baseline, segs, bullet, row.firstOrNull()?.color ?: color, la, lb, indent + off))
                y += lh
            }
            // spaceAfter is not added after the last paragraph, so the block height ends at its
            // last line.
            if (pi < rich.paras.size - 1) y += ps.spaceAfter
            // Skips one separator character between paragraphs in source offsets, matching how the
            // paragraphs are joined into one text.
            pStart = pEnd + 1                // paragraflar arasındaki ayırıcı karakter atlanır
        }
        return TBlock(lines, y)
    }

    /**
     * Working token for line breaking; w is var because broken-word pieces are given their
     * measured width directly.
     */
    private class Tok(val text: String, val space: Boolean, val font: String, val size: Float,
                      val color: Int, val skew: Float, val st: RunStyle, var w: Float,
                      val start: Int = -1, val len: Int = text.length) {
        /**
         * Tracking is kept in thousandths of the font size: track 50 at size 10 adds 0.5 per
         * character.
         */
        val track: Float get() = st.track * size / 1000f
    }
    /**
     * Satır içindeki tek biçimli metin parçası. skew: italik eğimi.
     */
    class TSeg(val x: Float, val w: Float, val text: String, val font: String, val size: Float,
               val color: Int, val skew: Float, val underline: Boolean, val strike: Boolean, val link: String?,
               val start: Int = -1, val len: Int = 0,  // ham zengin metindeki özgün karakter aralığı
               val bg: Int? = null, val track: Float = 0f) {   // harf aralığı
        /** İlk k karakterin genişliği (harf aralığı dâhil). */
        fun advance(k: Int): Float {
            // k is clamped to the text, so out-of-range caret indexes give 0 or the full width.
            val n = k.coerceIn(0, text.length); if (n == 0) return 0f
            // The full text returns the stored width, which is the same one used when the line was
            // placed.
            if (n >= text.length) return w
            return DocFonts.width(font, size, text.take(n)) + n * track
        }
    }
    /**
     * top and baseline are relative to the block's top; a and b are the source range that
     * selection and caret code can map back to.
     */
    class TLine(val top: Float, val height: Float, val baseline: Float, val segs: List<TSeg>,
                val bullet: FloatArray?, val bulletColor: Int,
                val a: Int = -1, val b: Int = -1,   // satırın kaynak metindeki karakter aralığı
                val emptyX: Float = 0f)   // satırın metin başlangıç x'i
    /**
     * Lines plus total height, which TextB uses for its natural height and TableB for cell
     * heights.
     */
    class TBlock(val lines: List<TLine>, val height: Float)

    // ── Blok akışı (parçalanabilir) ──────────────────────────────────────────

    private abstract class Block(val e: DocElement, val idx: Int) {
        val x = e.x * MM_PT
        val y0 = e.y * MM_PT
        val w = e.w * MM_PT
        val h0 = e.h * MM_PT
        open val grows = false
        open val splittable = false
        /**
         * Height the block wants; layoutPage uses it only for growing blocks, and never below h0.
         */
        open fun natural() = h0
        /** Parçalama birimleri (satır/satır grubu). Parçalanamayanda tek birim = h0. */
        open fun units(): FloatArray = floatArrayOf(h0)
        /** Devam sayfalarında tekrar edecek sabit başlık yüksekliği (tablo başlığı). */
        open fun repeatH(): Float = 0f
        /** Her parçaya eklenen sabit pay (iç boşluk). */
        open fun extra(): Float = 0f
        /**
         * Draws the fragment holding units from until to at (x, y) with height h; red holds
         * redaction rectangles as x, y, w, h, and content hitting them is skipped.
         */
        abstract fun emit(s: DocSink, x: Float, y: Float, h: Float, from: Int, to: Int, red: List<FloatArray>)
    }

    /** Bir bloğun (veya parçasının) yerleştiği sayfa (k), y ve yükseklik; from/to birim aralığı. */
    private class Place(val b: Block, val k: Int, val y: Float, val h: Float, val from: Int, val to: Int)

    /**
     * Plain elements cannot split, so emit ignores from, to and red and draws the whole element
     * through emitSimple.
     */
    private class SimpleB(e: DocElement, idx: Int, val ctx: DocCtx, val editor: Boolean) : Block(e, idx) {
        override fun emit(s: DocSink, x: Float, y: Float, h: Float, from: Int, to: Int, red: List<FloatArray>) = emitSimple(e, s, x, y, w, h, ctx, editor)
    }

    /**
     * Metin kutusu: çalıştırma sınırlarına göre sar. Genişliği sabit; yükseklik grow'a göre büyür.
     * Düşey hiza devam parçalarında uygulanmaz.
     */
    private class TextB(val t: DocText, idx: Int, ctx: DocCtx, val editor: Boolean) : Block(t, idx) {
        /**
         * Inner padding, converted like the block geometry; it is applied on all four sides.
         */
        val pad = t.pad * MM_PT
        /**
         * The box being edited keeps its raw rich text with placeholders unresolved, so the editor
         * shows what is typed.
         */
        val editing = ctx.editing == t.id
        val rich = if (editing) t.rich else DocLayout.resolveRich(t.rich, ctx)
        val empty = rich.plain.isBlank()
        // son çizimde satırların yerleştiği başlangıç noktası
        var ox = 0f; var oy = 0f
        /**
         * Laid out once at construction at the inner width, never below 4; every later height and
         * split uses this result.
         */
        val block = layoutText(rich, max(4f, w - 2 * pad), t.font, t.size, t.color, null)
        override val grows get() = t.grow
        /**
         * Only growing boxes with at least two lines may split; a fixed box always moves to a new
         * page as a whole.
         */
        override val splittable get() = t.grow && block.lines.size > 1
        override fun natural() = block.height + 2 * pad
        /**
         * Each unit is a line plus the gap before the next line's top, so the units add up to
         * block.height: tops 0, 12, 30 with heights 12 give 12, 18, 12.
         */
        override fun units(): FloatArray {
            // her birim bir satır + sonraki satır aralığı boşluğu (toplam yükseklik korunur)
            return FloatArray(block.lines.size) { i ->
                block.lines[i].height +
                    (if (i == block.lines.size - 1) 0f else block.lines[i + 1].top - block.lines[i].top - block.lines[i].height)
            }
        }
        /**
         * Both paddings are added to every fragment, so each page's piece keeps top and bottom
         * padding.
         */
        override fun extra() = 2 * pad
        override fun emit(s: DocSink, x: Float, y: Float, h: Float, from: Int, to: Int, red: List<FloatArray>) {
            // Fill and border cover the placed fragment height h, so each page gets its own frame.
            if (t.fill != null || t.border != null)
                s.rect(x, y, w, h, t.fill, t.border, t.borderW, t.radius * MM_PT)
            // In the editor an empty box that is not being edited shows a faint prompt and draws
            // no lines.
            if (empty && editor && !editing) {
                s.text(x + pad, y + pad + t.size, td("Metin yazın"),
                    DocFonts.key(t.font, false), t.size, 0x55888888, 0f)
                return
            }
            // to may be Int.MAX_VALUE for a whole block, so both ends are clamped to the line
            // count.
            val lines = block.lines.subList(from.coerceAtMost(block.lines.size), to.coerceAtMost(block.lines.size))
            if (lines.isEmpty()) return
            // Height actually taken by the chosen lines, measured from the first line's top.
            val used = lines.last().top + lines.last().height - lines.first().top
            // Continuation fragments of growing boxes start at the top; middle and bottom
            // alignment never push text above the padding.
            val dy = when {
                t.grow && from > 0 -> 0f                 // devam: sayfa tepesine yasla
                t.valign == VAlign.MIDDLE -> max(0f, (h - 2 * pad - used) / 2f)
                t.valign == VAlign.BOTTOM -> max(0f, (h - 2 * pad - used))
                else -> 0f
            }
            // Fixed-height boxes clip overflowing text to the box; growing boxes need no clip
            // because their height follows the text.
            val clip = !t.grow
            if (clip) s.push(clip = floatArrayOf(x, y, w, h, 0f))
            // Moves line coordinates so that the first chosen line's top lands at y+pad+dy on
            // every page.
            val lineOy = y + pad + dy - lines.first().top
            ox = x + pad; oy = lineOy
            for (l in lines) {
                l.bullet?.let { b ->
                    if (red.none { intersects(it, x + pad + b[0] - b[2], lineOy + b[1] - b[2], 2 * b[2], 2 * b[2]) })
                        s.oval(x + pad + b[0] - b[2], lineOy + b[1] - b[2], 2 * b[2], 2 * b[2], l.bulletColor, null, 0f)
                }
                drawSegs(s, l.segs, x + pad, lineOy + l.baseline, red)
            }
            if (clip) s.pop()
        }
    }

    /** Tablo: satır satır sayfalara bölünebilir; başlık satırları devam sayfalarında tekrar edilebilir. */
    private class TableB(val t: DocTable, idx: Int, val ctx: DocCtx) : Block(t, idx) {
        /**
         * Language and currency are taken once and used to format cell values in init.
         */
        val lang = ctx.doc.lang
        /**
         * The currency code is read from document data and defaults to "TRY".
         */
        val cur = DocCurrency.of(ctx.doc.data.optString("currency", "TRY"))
        /**
         * An auto totals table is replaced by generated rows, so every geometry below is computed
         * from tab, not t.
         */
        val tab = if (t.auto == "totals") totalsTable(t, ctx) else t
        /**
         * Cell layouts are keyed by row shifted left 16 bits ORed with column: row 3, column 2
         * gives 196610.
         */
        val cellText = HashMap<Long, TBlock>()
        val pad = tab.pad * MM_PT
        val colX: FloatArray
        val colW: FloatArray
        val rowH: FloatArray
        override val grows = true
        /**
         * Splits only when there is more than one body row beyond the header rows.
         */
        override val splittable get() = tab.rows.size > tab.headerCount + 1
        override fun natural() = rowH.sum()
        override fun units() = rowH
        /**
         * Height of the header rows redrawn on each continuation page, or 0 when headers do not
         * repeat.
         */
        override fun repeatH() = if (tab.repeatHeader) rowH.take(tab.headerCount).sum() else 0f

        init {
            val tw = w
            // Column weights are floored at 0.05 and the total at 0.01, so a zero weight still
            // gets a thin column.
            val tot = tab.cols.sumOf { max(0.05f, it.weight).toDouble() }.toFloat().coerceAtLeast(0.01f)
            // Width is shared by weight: weights 2, 1, 1 over 400 give 200, 100, 100.
            colW = FloatArray(tab.ncols) { tw * max(0.05f, tab.cols[it].weight) / tot }
            // Prefix sums with ncols+1 entries, so a span's width is colX[end] minus colX[start].
            colX = FloatArray(tab.ncols + 1).also { xs -> for (i in 0 until tab.ncols) xs[i + 1] = xs[i] + colW[i] }
            rowH = FloatArray(tab.rows.size)
            for ((r, row) in tab.rows.withIndex()) {
                // Each row is at least one line of the font size plus padding, even when all its
                // cells are empty.
                var hmax = tab.fontSize * 1.3f + 2 * pad
                for ((c, cell) in row.cells.withIndex()) {
                    // Cells covered by a span and cells past the column count get no layout.
                    if (cell.covered || c >= tab.ncols) continue
                    val cw = colX[min(tab.ncols, c + cell.colSpan)] - colX[c]
                    // Totals rows already hold formatted text; other cells are formatted by
                    // TableCalc and then have placeholders resolved.
                    val txt = if (t.auto == "totals") cell.text else DocLayout.resolve(TableCalc.display(tab, r, c, lang, cur), ctx)
                    val bold = cell.bold ?: row.header
                    val col = if (row.header) tab.headerColor else (cell.color ?: tab.color)
                    // Alignment comes from the cell, then the column, and finally right for money,
                    // number and percent body cells, left otherwise.
                    val al = cell.align ?: tab.cols[c].align
                        ?: if (!row.header && tab.cols[c].type in setOf(ColType.MONEY, ColType.NUMBER, ColType.PERCENT))
                            HAlign.RIGHT else HAlign.LEFT
                    val tb = layoutText(RichText.plain(txt, RunStyle(bold = bold, color = col),
                        ParaStyle(align = al, lineHeight = 1.25f, spaceAfter = 0f)), max(4f, cw - 2 * pad), tab.font, tab.fontSize, col, null)
                    cellText[(r.toLong() shl 16) or c.toLong()] = tb
                    // Cells spanning several rows do not raise this row's height; their text is
                    // centred over the summed rows at draw time.
                    if (cell.rowSpan == 1) hmax = max(hmax, tb.height + 2 * pad)
                }
                rowH[r] = hmax
            }
        }

        /**
         * bodyIndex is the row's position after the header rows and drives zebra striping.
         */
        private fun drawRow(s: DocSink, r: Int, x: Float, y: Float, bodyIndex: Int, red: List<FloatArray>) {
            val row = tab.rows[r]
            // Only the last row of an auto totals table with an accent set is drawn as the accent
            // row.
            val accentRow = tab.accent != null && r == tab.rows.size - 1 && t.auto == "totals"
            for ((c, cell) in row.cells.withIndex()) {
                if (cell.covered || c >= tab.ncols) continue
                val cx = x + colX[c]; val cw = colX[min(tab.ncols, c + cell.colSpan)] - colX[c]
                // Cell height adds every row the cell spans, clamped to the table's end.
                var ch = 0f; for (k in r until min(tab.rows.size, r + cell.rowSpan)) ch += rowH[k]
                // Fill order: cell fill, then accent row, then header fill, then zebra for odd
                // body rows.
                val fill = cell.fill ?: if (accentRow) tab.accent
                    else if (row.header) tab.headerFill
                    else tab.zebra?.takeIf { bodyIndex % 2 == 1 }   // birinci gövde satırı zebrasız kalır
                if (fill != null) s.rect(cx, y, cw, ch, fill, null, 0f)
                // With vertical grid the whole cell is framed; otherwise only a rule line centred
                // on the cell's bottom edge is drawn.
                if (tab.border != null && tab.borderW > 0f) {
                    if (tab.gridV) s.rect(cx, y, cw, ch, null, tab.border, tab.borderW)
                    else s.rect(cx, y + ch - tab.borderW / 2f, cw, tab.borderW, tab.border, null, 0f)
                }
                // Cells without a layout, such as covered ones, get fill and border only.
                val tb = cellText[(r.toLong() shl 16) or c.toLong()] ?: continue
                // Text is centred vertically in the padded cell, never above the padding.
                val dy = max(0f, (ch - 2 * pad - tb.height) / 2f)
                for (l in tb.lines) {
                    // satır dolgusu üstüne yazı beyaz (okunurluk)
                    val segs = if (accentRow) l.segs.map { TSeg(it.x, it.w, it.text, it.font, it.size, 0xFFFFFFFF.toInt(), it.skew, it.underline, it.strike, it.link) }
                        else l.segs
                    drawSegs(s, segs, cx + pad, y + pad + dy + l.baseline, red)
                }
            }
        }

        /**
         * Draws rows from until to one after another from y; h is not used because row heights are
         * fixed.
         */
        override fun emit(s: DocSink, x: Float, y: Float, h: Float, from: Int, to: Int, red: List<FloatArray>) {
            var cy = y
            val hc = tab.headerCount
            // A fragment starting after the header rows redraws them first when repeatHeader is
            // set, with bodyIndex 0.
            if (from > 0 && from >= hc && tab.repeatHeader) {
                for (r in 0 until hc) { drawRow(s, r, x, cy, 0, red); cy += rowH[r] }
            }
            // bodyIndex uses the absolute row index, so zebra stripes continue across page breaks.
            for (r in from until min(to, tab.rows.size)) { drawRow(s, r, x, cy, r - hc, red); cy += rowH[r] }
        }
    }

    // ── Çizim yardımcıları ───────────────────────────────────────────────────

    private fun hOverlap(a: Block, b: Block): Boolean =
        a.x < b.x + max(b.w, 1f) && b.x < a.x + max(a.w, 1f)

    /**
     * Strict comparisons: a rectangle that only touches an edge does not count as hitting it.
     */
    private fun intersects(r: FloatArray, x: Float, y: Float, w: Float, h: Float): Boolean =
        x < r[0] + r[2] && r[0] < x + w && y < r[1] + r[3] && r[1] < y + h

    /**
     * Draws a line's segments from origin ox at the given baseline, skipping words that hit a
     * redaction.
     */
    private fun drawSegs(s: DocSink, segs: List<TSeg>, ox: Float, baseline: Float, red: List<FloatArray>) {
        for (g in segs) {
            // Approximate glyph box from the font size, used both for redaction tests and for link
            // areas.
            val top = baseline - g.size * 0.95f
            val hh = g.size * 1.2f
            // A segment touching a redaction is drawn word by word, without background, tracking,
            // underline, strike or link; words hitting a redaction are skipped.
            if (red.isNotEmpty() && red.any { intersects(it, ox + g.x, top, g.w, hh) }) {
                // karartma alanıyla kesişen parça kelime kelime çizilir; kesişen kelimeler atlanır
                var x = ox + g.x
                for (m in Regex("""\s+|\S+""").findAll(g.text)) {
                    val ww = DocFonts.width(g.font, g.size, m.value)
                    if (!m.value.isBlank() && red.none { intersects(it, x, top, ww, hh) })
                        s.text(x, baseline, m.value, g.font, g.size, g.color, g.skew)
                    x += ww
                }
                continue
            }
            // Run background is drawn first so the text lies on top of it.
            g.bg?.let { s.rect(ox + g.x, top + g.size * 0.02f, g.w, g.size * 1.2f, it, null, 0f) }
            // With tracking each character is drawn alone; spaces are not drawn but still advance
            // x.
            if (g.track != 0f) {
                // harf aralığı varsa karakterler tek tek yazılır
                var x = ox + g.x
                for (ch in g.text) {
                    val c = ch.toString()
                    if (ch != ' ') s.text(x, baseline, c, g.font, g.size, g.color, g.skew)
                    x += DocFonts.width(g.font, g.size, c) + g.track
                }
            } else {
                s.text(ox + g.x, baseline, g.text, g.font, g.size, g.color, g.skew)
            }
            if (g.underline)
                // Underline and strike thickness scale with size but never drop below 0.4.
                s.rect(ox + g.x, baseline + g.size * 0.11f, g.w, max(0.4f, g.size * 0.06f), g.color, null, 0f)
            if (g.strike)
                s.rect(ox + g.x, baseline - g.size * 0.3f, g.w, max(0.4f, g.size * 0.06f), g.color, null, 0f)
            // Link area covers the glyph box of the whole segment.
            g.link?.let { s.link(ox + g.x, top, g.w, hh, it) }
        }
    }

    /** Toplamlar tablosu: ara toplam, iskonto, matrah, oran başına KDV ve genel toplam satırları. */
    fun totalsTable(t: DocTable, ctx: DocCtx): DocTable {
        // Each row has a label cell and a right-aligned value cell; the bold flag applies to both.
        fun row(a: String, b: String, bold: Boolean = false): DocRow =
            DocRow(mutableListOf(DocCell(a, bold = bold), DocCell(b, align = HAlign.RIGHT, bold = bold)))

        val tt = ctx.totals
        val lang = ctx.doc.lang
        val out = DocTable()
        out.cols = mutableListOf(
            DocColumn("label", 1.5f),
            DocColumn("value", 1f, ColType.TEXT, HAlign.RIGHT))
        out.rows.add(row(dl(lang, "Ara toplam"), DocNum.money(tt.subtotal, tt.currency, lang)))
        // Discount and the taxable base rows appear only when the discount is not zero.
        if (tt.discount.signum() != 0)
            out.rows.add(row(dl(lang, "İskonto"), "-" + DocNum.money(tt.discount, tt.currency, lang)))
        if (tt.discount.signum() != 0)
            out.rows.add(row(dl(lang, "KDV matrahı"), DocNum.money(tt.net, tt.currency, lang)))
        // One VAT row per rate entry, labelled with the formatted percent.
        for ((rate, _, v) in tt.vat)
            out.rows.add(row(dl(lang, "KDV") + " (" + DocNum.percent(rate, lang) + ")",
                DocNum.money(v, tt.currency, lang)))
        // A total VAT row is added only when there are two or more rates.
        if (tt.vat.size > 1)
            out.rows.add(row(dl(lang, "Toplam KDV"), DocNum.money(tt.vatTotal, tt.currency, lang)))
        // The grand total is always last and bold, which makes it the accent row in drawRow.
        out.rows.add(row(dl(lang, "GENEL TOPLAM"), DocNum.money(tt.grand, tt.currency, lang), true))
        // Style fields are copied from the source table so the generated table looks like the one
        // placed on the page.
        out.fontSize = t.fontSize
        out.font = t.font
        out.color = t.color
        out.headerFill = null
        out.border = t.border
        out.borderW = t.borderW
        out.zebra = t.zebra
        out.pad = t.pad
        out.gridV = t.gridV
        out.accent = t.accent
        // Marks the table so TableB uses cell text as it is and colours the last row with the
        // accent.
        out.auto = "totals"
        return out.normalize()
    }

    private fun emitSimple(e: DocElement, s: DocSink, x: Float, y: Float, w: Float, h: Float, ctx: DocCtx,
                           editor: Boolean) {
        when (e) {
            is DocShape -> {
                val sw = e.strokeW
                when (e.kind) {
                    // RECT and ROUND differ only in corner radius; both pass the dash flag.
                    DocShapeKind.RECT -> s.rect(x, y, w, h, e.fill, e.stroke, sw, 0f, e.dash)
                    DocShapeKind.ROUND -> s.rect(x, y, w, h, e.fill, e.stroke, sw, e.radius * MM_PT, e.dash)
                    DocShapeKind.ELLIPSE -> s.oval(x, y, w, h, e.fill, e.stroke, sw)
                    DocShapeKind.TRIANGLE ->
                        s.poly(floatArrayOf(x + w / 2, y, x + w, y + h, x, y + h), true, e.fill, e.stroke, sw)
                    // Ten points at 36-degree steps from the top, alternating radius 0.5 and 0.2
                    // of the box; the shape is shifted down by 5% of the height.
                    DocShapeKind.STAR -> {
                        // beş köşeli yıldız: dış ve iç yarıçap dönüşümlü
                        val pts = FloatArray(20)
                        for (i in 0 until 10) {
                            val a = Math.toRadians(-90.0 + i * 36.0)
                            val rr = if (i % 2 == 0) 0.5f else 0.2f
                            pts[2 * i] = x + w / 2 + (cos(a) * rr * w).toFloat()
                            pts[2 * i + 1] = y + h / 2 + (sin(a) * rr * h).toFloat() + h * 0.05f
                        }
                        s.poly(pts, true, e.fill, e.stroke, sw)
                    }
                    DocShapeKind.LINE, DocShapeKind.ARROW -> {
                        // Lines use the stroke colour, then the fill, then a fixed default.
                        val col = e.stroke ?: e.fill ?: -14738642
                        // The line runs from the box's top-left to (x+w, y+h), so negative w or h
                        // point it in other directions.
                        s.poly(floatArrayOf(x, y, x + w, y + h), false, null, col, max(0.3f, sw), true, e.dash)
                        if (e.kind == DocShapeKind.ARROW) {
                            // Arrow direction follows the line's slope, so the head points along
                            // the line.
                            val ang = atan2(h.toDouble(), w.toDouble())
                            // Head length grows with stroke width, but is at least 4.
                            val len = max(4f, sw * 4.5f)
                            val ex = x + w
                            val ey = y + h
                            // ok ucunun kanat noktası
                            fun p(a: Double) = floatArrayOf(ex - (len * cos(a)).toFloat(), ey - (len * sin(a)).toFloat())
                            // The two wings sit 0.45 radians each side of the reversed line
                            // direction.
                            val p1 = p(ang - 0.45)
                            val p2 = p(ang + 0.45)
                            s.poly(floatArrayOf(ex, ey, p1[0], p1[1], p2[0], p2[1]), true, col, null, 0f)
                        }
                    }
                    DocShapeKind.HIGHLIGHT ->
                        s.rect(x, y, w, h, (e.fill ?: -8090) and 0xffffff or 0x70000000, null, 0f)
                    DocShapeKind.COVER -> s.rect(x, y, w, h, e.fill ?: -1, null, 0f)
                }
            }
            is DocImage -> {
                val img = DocImages.resolve(e.src, ctx.doc)
                if (img == null) {
                    // A missing image draws a dashed placeholder, labelled only in the editor.
                    s.rect(x, y, w, h, -921608, -3159072, 0.6f, 0f, true)
                    if (editor) s.text(x + 4f, y + h / 2 + 3f, td("Görsel"), "jakarta:600", 8f, -7698531)
                    return
                }
                // crop holds the left, top, right and bottom edges as fractions of the image size.
                val c = e.crop
                var sl = c[0] * img.w
                var st = c[1] * img.h
                var sr = c[2] * img.w
                var sb = c[3] * img.h
                var dx = x
                var dy = y
                var dw = w
                var dh = h
                // Cropped source size in pixels, at least 1 so the scale factors below never
                // divide by zero.
                val sw = max(1f, sr - sl)
                val sh = max(1f, sb - st)
                when (e.fit) {
                    "cover" -> {
                        // kaynak, kutuyu dolduracak şekilde ortadan kırpılır
                        val k = max(w / sw, h / sh)
                        val vw = w / k
                        val vh = h / k
                        val cx = (sl + sr) / 2
                        val cy = (st + sb) / 2
                        sl = cx - vw / 2
                        sr = cx + vw / 2
                        st = cy - vh / 2
                        sb = cy + vh / 2
                    }
                    "stretch" -> {}
                    else -> {
                        // sığdır: oran korunur, kutuda ortalanır
                        val k = min(w / sw, h / sh)
                        dw = sw * k
                        dh = sh * k
                        dx = x + (w - dw) / 2
                        dy = y + (h - dh) / 2
                    }
                }
                // Source edges are turned back into fractions for the sink.
                val crop = floatArrayOf(sl / img.w, st / img.h, sr / img.w, sb / img.h)
                // A radius clips the image to a rounded rectangle at the drawn size.
                if (e.radius > 0f) s.push(clip = floatArrayOf(dx, dy, dw, dh, e.radius * MM_PT))
                s.image(img, dx, dy, dw, dh, crop)
                if (e.radius > 0f) s.pop()
                e.border?.let { s.rect(dx, dy, dw, dh, null, it, 0.8f, e.radius * MM_PT) }
            }
            is DocQr -> {
                // Blank text is encoded as one space; when encoding fails nothing is drawn.
                val m: BitMatrix = runCatching { QrCode.matrix(resolve(e.text, ctx).ifBlank { " " }) }.getOrNull() ?: return
                val side = min(w, h)
                // A quiet zone of 2 modules on every side: a 21-module matrix with a side of 100
                // gives 25 cells of 4 each.
                val q = 2                      // sessiz bölge (modül)
                val n = m.width + 2 * q
                val cell = side / n
                val ox = x + (w - side) / 2
                val oy = y + (h - side) / 2
                s.rect(ox, oy, side, side, e.bg ?: -1, null, 0f)
                for (yy in 0 until m.height) {
                    var xx = 0
                    while (xx < m.width) {
                        if (!m.get(xx, yy)) { xx++; continue }
                        // ardışık dolu modüller tek dikdörtgen olarak çizilir
                        val st = xx
                        while (xx < m.width && m.get(xx, yy)) xx++
                        s.rect(ox + (st + q) * cell, oy + (yy + q) * cell, (xx - st) * cell + 0.05f, cell + 0.05f,
                            e.fg, null, 0f)
                    }
                }
            }
            is DocInk -> for (st in e.strokes) {
                // Strokes are flat x, y pairs as fractions of the box; at least two points are
                // needed to draw.
                if (st.size >= 4) {
                    val pts = FloatArray(st.size) { i -> if (i % 2 == 0) x + st[i] * w else y + st[i] * h }
                    s.poly(pts, false, null, e.color, e.width, true)
                }
            }
            is DocRedact -> s.rect(x, y, w, h, e.fill, null, 0f)
            is DocChart -> {
                val r = DocCharts.renderer
                // The renderer returns whether it drew; false, a missing renderer or an exception
                // gives the fallback drawing.
                if (r == null || !runCatching { r(e.spec, s, x, y, w, h) }.getOrDefault(false)) {
                    // yedek çizim: başlık ve basit sütunlar
                    s.rect(x, y, w, h, -526597, -3159072, 0.6f, 4f, true)
                    val title = e.spec.optString("title").ifBlank { td("Çizelge") }
                    s.text(x + 6f, y + 14f, DocFonts.sanitize("jakarta:600", title), "jakarta:600", 9f, -9540731)
                    val vals = e.spec.optJSONArray("values")
                    if (vals != null && vals.length() > 0) {
                        // The largest value, floored at 1e-6, scales the bars so the tallest fills
                        // the height left under the title.
                        val mx = (0 until vals.length()).maxOf { vals.optDouble(it, 0.0) }.coerceAtLeast(1e-6)
                        val bw = (w - 16f) / vals.length()
                        for (i in 0 until vals.length()) {
                            // Bar height is the value's share of the maximum times the height
                            // minus 30.
                            val bh = (vals.optDouble(i, 0.0) / mx * (h - 30f)).toFloat()
                            s.rect(x + 8f + i * bw + bw * 0.15f, y + h - 6f - bh, bw * 0.7f, bh, ctx.doc.accent, null, 0f)
                        }
                    }
                }
            }
            is DocMedia -> SlideMedia.emit(e, s, x, y, w, h, ctx, editor)
            is DocAnnot -> PdfAnnots.emit(e, s, x, y, w, h, editor)
            is DocIcon -> IconLib.emit(e, s, x, y, w, h, editor)
            is DocFieldBox -> if (editor) {
                // Form field boxes are drawn only in the editor, with the stored value for that
                // field name.
                s.rect(x, y, w, h, 577523189, -9679371, 0.6f, 0f, true)
                val v = ctx.doc.formValues[e.name] ?: ""
                if (v.isNotEmpty()) {
                    // onay kutusu değeri: yazı tipi destekliyorsa onay işareti, yoksa X
                    val shown = if (v == "true") "✓".let { if (DocFonts.supportsKey("jakarta:400", it[0].code)) it else "X" } else v
                    s.text(x + 2f, y + min(h - 2f, h / 2 + 3.5f), DocFonts.sanitize("jakarta:400", shown),
                        "jakarta:400", min(10f, h * 0.7f), -14738642)
                }
            }
            else -> {}
        }
    }

    /**
     * Text and tables get blocks that can grow and split; every other element gets a fixed
     * SimpleB.
     */
    private fun block(e: DocElement, i: Int, ctx: DocCtx, editor: Boolean): Block = when (e) {
        is DocText -> TextB(e, i, ctx, editor)
        is DocTable -> TableB(e, i, ctx)
        else -> SimpleB(e, i, ctx, editor)
    }

    // ── Yerleşim (parçalayarak) ──────────────────────────────────────────────

    /** Tablonun sütun x konumları ve satır yükseklikleri (editör için). */
    fun tableGeometry(doc: DocProject, t: DocTable): Pair<FloatArray, FloatArray> {
        // If the totals calculation throws, totals are built from empty input so tables can still
        // be measured.
        val totals = runCatching { BusinessCalc.totals(doc) }
            .getOrElse { BusinessCalc.totals(null, doc.lang, DocCurrency.TRY) }
        val ctx = DocCtx(doc, totals, editor = true)
        // Builds the same block used for layout, so the editor sees the exact column edges and row
        // heights that are drawn.
        val b = TableB(t, 0, ctx)
        return b.colX to b.rowH
    }

    fun layout(doc: DocProject, editor: Boolean = false, editing: String? = null): List<LPage> {
        SlideLinks.ensure()
        // Totals fall back the same way as in tableGeometry, so layout continues when the
        // calculation fails.
        val totals = runCatching { BusinessCalc.totals(doc) }
            .getOrElse { BusinessCalc.totals(null, doc.lang, DocCurrency.TRY) }
        val ctx = DocCtx(doc, totals, editor = editor, editing = editing)
        // ilk geçiş toplam sayfa sayısını bulur; {{pages}} ikinci geçişte doğru çözülür
        val first = run(doc, ctx, editor)
        // The second pass uses this count; it is correct as long as resolved page numbers do not
        // change where pages break.
        ctx.pages = first.size
        return run(doc, ctx, editor)
    }

    private fun run(doc: DocProject, ctx: DocCtx, editor: Boolean): List<LPage> {
        val out = ArrayList<LPage>()
        doc.pages.forEachIndexed { pi, page ->
            ctx.page = out.size + 1
            out.addAll(layoutPage(doc, pi, page, ctx, editor))
        }
        // Decoration runs after all pages exist, so each output page sees its own number.
        out.forEachIndexed { i, lp ->
            ctx.page = i + 1
            decorate(doc, lp, ctx)
        }
        return out
    }

    private fun layoutPage(doc: DocProject, pi: Int, page: DocPage, ctx: DocCtx, editor: Boolean): List<LPage> {
        val W = page.wMm * MM_PT
        val H = page.hMm * MM_PT
        // Form field boxes are left out of output outside the editor.
        val els = page.elements.filter { editor || it !is DocFieldBox }
        val blocks = els.mapIndexed { i, e -> block(e, i, ctx, editor) }
        val n = blocks.size
        // Blocks are handled top to bottom, left to right; shifts depend on this order.
        val order = (0 until n).sortedWith(compareBy<Int>({ blocks[it].y0 }, { blocks[it].x }))
        val newH = FloatArray(n)
        val shift = FloatArray(n)
        // büyüyen bloklar, altlarında kalan ve yatayda çakışan sabitlenmemiş blokları aşağı iter
        for ((oi, i) in order.withIndex()) {
            val b = blocks[i]
            // A growing block never shrinks below its set height.
            newH[i] = if (b.grows) max(b.h0, b.natural()) else b.h0
            var s = 0f
            if (!b.e.pinned) {
                for (oj in 0 until oi) {
                    val j = order[oj]
                    val bj = blocks[j]
                    if (bj.e.pinned) continue
                    val d = newH[j] - bj.h0 + shift[j]
                    if (d > 0.01f && bj.y0 + bj.h0 <= b.y0 + 0.5f && hOverlap(bj, b)) s = max(s, d)
                }
            }
            shift[i] = s
        }
        // sayfanın alt sınırı: sayfanın alt kısmındaki sabitlenmiş bloklar akışı yukarıda keser
        var limit = H - doc.margins.bottom * MM_PT
        for (b in blocks) {
            if (b.e.pinned && b.y0 > H * 0.6f) limit = min(limit, b.y0 - 5.6692915f)
        }
        // The limit is never above 40% of the page height, so pinned blocks high up cannot leave
        // almost no room.
        limit = max(limit, H * 0.4f)
        val topStart = doc.margins.top * MM_PT
        val places = ArrayList<Place>()
        var k = 0
        var delta = 0f
        // Only unpinned blocks that moved or grew flow across pages; every other block stays at
        // its own position on page 0, even past the limit.
        val flow = order.filter { !blocks[it].e.pinned && (shift[it] > 0.01f || newH[it] > blocks[it].h0 + 0.01f) }
            .sortedBy { blocks[it].y0 + shift[it] }
            .toSet()
        for (i in order) {
            if (i !in flow) places.add(Place(blocks[i], 0, blocks[i].y0, newH[i], 0, Int.MAX_VALUE))
        }
        // Flow blocks are placed in order of their shifted top.
        for (i in order.filter { it in flow }.sortedBy { blocks[it].y0 + shift[it] }) {
            val b = blocks[i]
            val ny = b.y0 + shift[i]
            // delta carries the offset from earlier page breaks, so later flow blocks follow the
            // block that moved.
            val y = ny + delta
            // A block fitting within the limit is placed on the current page k as it is.
            if (y + newH[i] <= limit + 0.01f) {
                places.add(Place(b, k, y, newH[i], 0, Int.MAX_VALUE))
                continue
            }
            if (b.splittable) {
                // birimler sığdığı kadar yerleştirilir, kalan sonraki sayfalara geçer
                val u = b.units()
                val fixed = b.extra()
                // Header row count, used so the header never ends up alone on a page.
                val hc = (b as? TableB)?.tab?.headerCount ?: 0
                var start = 0
                var cy = y
                var lastH = 0f
                var fresh = false
                var guard = 0
                // guard stops the loop after 10000 steps whatever happens.
                while (start < u.size && guard++ < 10000) {
                    // Continuation fragments past the header reserve room for the repeated header.
                    val head = if (start > 0 && start >= hc) b.repeatH() else 0f
                    val avail = limit - cy - fixed - head
                    var cnt = 0
                    var used = 0f
                    // Takes as many units as fit into avail, with the same 0.01 tolerance.
                    while (start + cnt < u.size && used + u[start + cnt] <= avail + 0.01f) {
                        used += u[start + cnt]
                        cnt++
                    }
                    // tablo başlığı gövdesiz sayfada yalnız kalmaz
                    if (b is TableB && start == 0 && cnt <= hc && cnt < u.size) {
                        cnt = 0
                        used = 0f
                    }
                    // boş sayfaya bile sığmayan birim yine de yerleştirilir
                    if (cnt == 0 && fresh) {
                        cnt = 1
                        used = u[start]
                    }
                    // When nothing fits, move to a new page and retry from the top margin.
                    if (cnt == 0) {
                        k++
                        cy = topStart
                        fresh = true
                        continue
                    }
                    // Fragment height includes the fixed padding and any repeated header.
                    lastH = used + fixed + head
                    places.add(Place(b, k, cy, lastH, start, start + cnt))
                    start += cnt
                    // More units left means the next fragment starts at the top of a new page.
                    if (start < u.size) {
                        k++
                        cy = topStart
                        fresh = true
                    }
                }
                // Later flow blocks move by the difference between where this block ended and
                // where it would have ended: expected end 900 against actual end 250 gives delta
                // -650, so a block at 920 lands at 270 on the new page.
                delta = cy + lastH - (ny + newH[i])
                continue
            }
            // A block that cannot split moves whole to the top of the next page, and later blocks
            // follow it there.
            k++
            delta = topStart - ny
            places.add(Place(b, k, topStart, newH[i], 0, Int.MAX_VALUE))
        }
        val maxK = places.maxOfOrNull { it.k } ?: 0
        // One LPage per continuation index, from 0 to the highest page used.
        val pages = (0..maxK).map { LPage(W, H, pi, it, page) }
        for (p in places) {
            // Redactions are collected before drawing, so every element on the page avoids them
            // whatever the draw order.
            if (p.b.e is DocRedact) pages[p.k].redacts.add(floatArrayOf(p.b.x, p.y, p.b.w, p.h))
        }
        for (lp in pages) {
            val rs = RecordingSink(lp.ops)
            // Non-PDF pages always get a background; PDF source pages get one only on continuation
            // pages.
            if ((page.bg != -1 || lp.cont > 0 || !page.isPdf) && (lp.cont != 0 || !page.isPdf)) {
                rs.rect(0f, 0f, W, H, page.bg, null, 0f)
            }
            // Elements are drawn in their original index order, which keeps their stacking order.
            for (p in places.filter { it.k == lp.cont }.sortedBy { it.b.idx }) {
                val e = p.b.e
                // Start of this element's ops; together with the end after drawing it forms its
                // span.
                val spanFrom = lp.ops.size
                // Rotation and opacity are applied around the fragment's centre, between push and
                // pop.
                val wrap = e.rot != 0f || e.opacity < 1f
                if (wrap) rs.push(e.opacity.coerceIn(0f, 1f), e.rot, p.b.x + p.b.w / 2, p.y + p.h / 2)
                // gruplu metinler yalnız başka gruptaki karartma alanlarından etkilenir
                val red: List<FloatArray> = if (e is DocRedact) emptyList()
                    else if (e.group != null && e is DocText)
                        places.filter { q -> q.k == lp.cont && q.b.e is DocRedact && q.b.e.group != e.group }
                            .map { q -> floatArrayOf(q.b.x, q.y, q.b.w, q.h) }
                    else lp.redacts
                // A failing element is logged and skipped; the pop below still runs, so the sink's
                // push and pop stay balanced.
                runCatching { p.b.emit(rs, p.b.x, p.y, p.h, p.from, p.to, red) }
                    .onFailure { System.err.println("Jointo: belge öğesi çizilemedi (" + e.type + "): " + it) }
                if (wrap) rs.pop()
                lp.spans.add(LSpan(e.id, spanFrom, lp.ops.size, p.b.x, p.y, p.b.w, p.h))
                // The hit area records the fragment's first unit so a click can be mapped to the
                // right lines.
                lp.hits.add(LHit(e.id, p.b.x, p.y, p.b.w, p.h, e.rot, p.from))
                (p.b as? TextB)?.let { tb ->
                    lp.texts[e.id] = LText(e.id, tb.block, tb.ox, tb.oy, p.from,
                        p.to.coerceAtMost(tb.block.lines.size), e.rot,
                        p.b.x + p.b.w / 2, p.y + p.h / 2)
                }
            }
        }
        return pages
    }

    /** Filigran, üst/alt bilgi, sayfa numarası ve bilgi notu. */
    private fun decorate(doc: DocProject, lp: LPage, ctx: DocCtx) {
        // Appends to the page's existing ops, so decorations draw on top of the content.
        val s = RecordingSink(lp.ops)
        val W = lp.w
        val H = lp.h
        val ml = doc.margins.left * MM_PT
        val mr = doc.margins.right * MM_PT

        // Draws the band's left, centred and right text at one baseline, with an optional rule
        // line.
        fun band(b: DocBand, baseline: Float, lineY: Float) {
            val key = DocFonts.key("jakarta", false)
            val l = DocFonts.sanitize(key, resolve(b.left, ctx))
            val c = DocFonts.sanitize(key, resolve(b.center, ctx))
            val r = DocFonts.sanitize(key, resolve(b.right, ctx))
            // Left text starts at the left margin, centre text is centred on the page width, right
            // text ends at the right margin.
            s.text(ml, baseline, l, key, b.size, b.color)
            s.text(W / 2 - DocFonts.width(key, b.size, c) / 2, baseline, c, key, b.size, b.color)
            s.text(W - mr - DocFonts.width(key, b.size, r), baseline, r, key, b.size, b.color)
            if (b.line) s.rect(ml, lineY, W - ml - mr, 0.5f, b.color, null, 0f)
        }

        // A watermark with blank text is skipped.
        doc.watermark?.takeIf { it.text.isNotBlank() }?.let { wm ->
            val key = DocFonts.key("jakarta", true, 800)
            val txt = DocFonts.sanitize(key, resolve(wm.text, ctx))
            val tw = DocFonts.width(key, wm.size, txt)
            // Opacity is clamped to between 0.02 and 1 and applied with rotation around the page
            // centre.
            s.push(wm.opacity.coerceIn(0.02f, 1f), wm.angle, W / 2, H / 2)
            // The colour is made fully opaque, so transparency comes only from the pushed opacity.
            s.text(W / 2 - tw / 2, H / 2 + wm.size * 0.35f, txt, key, wm.size, wm.color or 0xff000000.toInt())
            s.pop()
        }
        doc.header?.takeIf { !it.isEmpty }?.let {
            // Header baseline sits at 55% of the top margin and its rule line at 75%.
            band(it, doc.margins.top * MM_PT * 0.55f, doc.margins.top * MM_PT * 0.75f)
        }
        doc.footer?.takeIf { !it.isEmpty }?.let {
            // Footer baseline sits 42% of the bottom margin above the page bottom, with its rule
            // line at 75%.
            band(it, H - doc.margins.bottom * MM_PT * 0.42f, H - doc.margins.bottom * MM_PT * 0.75f)
        }
        // bant zaten {{page}} gösteriyorsa ayrı sayfa numarası yazılmaz
        val footerHasNo = (doc.footer?.let { "{{page}}" in it.left + it.center + it.right } ?: false) ||
            (doc.header?.let { "{{page}}" in it.left + it.center + it.right } ?: false)
        if (doc.pageNumbers != PageNumPos.NONE && !footerHasNo) {
            val key = DocFonts.key("jakarta", false)
            // Text reads as page and total, such as "2 / 5", with the count from the first layout
            // pass.
            val t = "${ctx.page} / ${ctx.pages}"
            val tw = DocFonts.width(key, 8f, t)
            // Every position other than the two bottom ones goes to the top right, on the header
            // baseline.
            val (x, y) = when (doc.pageNumbers) {
                PageNumPos.BOTTOM_CENTER -> W / 2 - tw / 2 to H - doc.margins.bottom * MM_PT * 0.42f
                PageNumPos.BOTTOM_RIGHT -> W - mr - tw to H - doc.margins.bottom * MM_PT * 0.42f
                else -> W - mr - tw to doc.margins.top * MM_PT * 0.55f
            }
            s.text(x, y, t, key, 8f, -9540731)
        }
        // The notice is drawn as small centred text near the bottom edge of every page.
        if (doc.notice) {
            val key = DocFonts.key("jakarta", false)
            val t = DocFonts.sanitize(key, dl(doc.lang, "Bu belge resmî e-Fatura yerine geçmez."))
            s.text(W / 2 - DocFonts.width(key, 6.5f, t) / 2, H - 9.070867f, t, key, 6.5f, -7698531)
        }
    }
}
