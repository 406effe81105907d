/*
 * Runs inline editing of text boxes in a document editor. begin opens a DocTextEdit session in
 * st.edit, and input and type turn text-field changes into rich-text edits through st.change. end
 * closes the session and can remove boxes. Formatting calls act on the session's selection, on a
 * pending style when only a caret is set, or on whole selected boxes when nothing is being edited.
 * An in-app clip keeps rich text next to the system clipboard. Input hosts an invisible
 * BasicTextField at the rotated caret to take keys, and draw paints the selection and caret.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.util.Locale
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/** Metin kutusu düzenleme operasyonları: satır içi düzenleme, biçim, pano ve klavye. */
object DocTextOps {
    /** Uygulama-içi pano: düz metin + zengin (JSON dizi). */
    var clip: Pair<String, String>? = null

    // ── düzenleme oturumu yaşam döngüsü ─────────────────────────────────────

    /** Düzenlemeye gir: `all` ise tüm metin seçili gelir, değilse imleç `caret`e (yoksa sona)
     *  konur. PDF metninde başlangıç görüntüsü saklanır. */
    fun begin(st: DocEditorState, id: String, caret: Int? = null,
              all: Boolean = false, fromPdf: Boolean = false): DocTextEdit? {
        // Only unlocked DocText boxes can be edited; a missing id or any other element yields null
        // and leaves the current session alone.
        val t = st.doc.element(id)?.second as? DocText ?: return null
        if (t.locked) return null
        // Switching boxes ends the previous session first, so its blank-box removal or PDF
        // rollback runs before this box takes st.edit.
        if (st.edit != null && st.edit!!.id != id) end(st)
        // Reopening the same box reuses its session, keeping fromPdf, dirty and the first
        // snapshot, so end still compares against the state before the first edit.
        val e = st.edit?.takeIf { it.id == id } ?: DocTextEdit(id, fromPdf).also {
            if (fromPdf) it.initial = snapshot(t)
        }
        val plain = t.rich.plain
        // The caret is clamped into the text: for "abc", caret 9 and caret null both become 3, and
        // all selects 0..3.
        e.value = TextFieldValue(plain, if (all) TextRange(0, plain.length)
                                 else TextRange((caret ?: plain.length).coerceIn(0, plain.length)))
        // Raising the counter re-keys the LaunchedEffect in Input, which requests focus for the
        // hidden field.
        e.focus++
        st.edit = e
        // The edited box becomes the only selection; a selection that is already just this id is
        // kept.
        if (id !in st.sel || st.sel.size != 1) { st.sel.clear(); st.sel.add(id) }
        st.bump()
        return e
    }

    /** PDF metnin düzenleme anındaki öz-görünümü — değişip değişmediğini anlamak için. */
    private fun snapshot(e: DocElement): String = e.toJson().apply { remove("h") }.toString()

    /** Düzenlemeyi bitir: boş (PDF'ten olmayan) kutu silinir; PDF metninde iptal edildiyse ya da
     *  değişiklik yoksa eklenen kutu ve silme alanları geri alınır. */
    fun end(st: DocEditorState, cancel: Boolean = false) {
        // The session is detached first; with no session, end returns at once.
        val e = st.edit ?: return; st.edit = null
        val found = st.doc.element(e.id)
        // A PDF box counts as untouched when its JSON without the h field equals the snapshot
        // taken in begin; without a snapshot it never counts as untouched.
        val untouched = e.fromPdf && found != null && e.initial != null &&
            snapshot(found.second) == e.initial
        // Cancelled or untouched PDF boxes are removed, and each erase rectangle recorded in the
        // session is taken back out of the page's erase list, matched by array content.
        if (found != null && e.fromPdf && (cancel || untouched)) {
            st.change { found.first.elements.remove(found.second)
                for (r in e.erase) found.first.erase.removeAll { it.contentEquals(r) } }
            st.sel.clear()
        } else if (found != null && (found.second as? DocText)?.rich?.plain?.isBlank() == true
                   && found.second.role != "pdf-text" && !e.fromPdf)
            // Otherwise a blank box that is neither from a PDF nor of role pdf-text is deleted, so
            // an empty new box does not stay in the document.
            st.change { found.first.elements.remove(found.second) }.also { st.sel.clear() }
        st.bump()
    }

    /** Belge zincirinden (undo/redo/yeniden-kur) metin değiştiğinde edit değerini tazele;
     *  kutu artık yoksa düzenleme kapanır. */
    fun sync(st: DocEditorState) {
        val e = st.edit ?: return
        // If the box is gone after undo, redo or a rebuild, the session is dropped without calling
        // end, so no removal logic runs.
        val t = text(st) ?: run { st.edit = null; return }
        val plain = t.rich.plain
        // The selection is kept but clamped to the new text: selection 4..6 over new text of
        // length 5 becomes 4..5.
        if (e.value.text != plain)
            e.value = TextFieldValue(plain, TextRange(
                e.value.selection.start.coerceIn(0, plain.length),
                e.value.selection.end.coerceIn(0, plain.length)))
    }

    /**
     * Resolves the session's box; null when nothing is edited or the id no longer names a DocText.
     */
    fun text(st: DocEditorState): DocText? =
        st.edit?.let { st.doc.element(it.id)?.second as? DocText }

    // ── metin girdisi ────────────────────────────────────────────────────────

    /** BasicTextField onValueChange — değer farkını tek metin-adımı olarak belgeye işler;
     *  bekleyen biçim varsa eklenen metne uygulanır. */
    fun input(st: DocEditorState, v: TextFieldValue) {
        val e = st.edit ?: return
        val t = text(st) ?: return
        val old = e.value
        // A value whose text equals the document's plain text is only a caret or selection move.
        if (v.text != t.rich.plain) {
            val oldStart = minOf(old.selection.start, old.selection.end)
            st.change("type${t.id}") {
                var next = t.rich.edit(v.text)
                val pend = e.pending
                // Counts the inserted characters as the new length minus what survived of the old
                // text once its selection is cut out. For old "hello" with 1..3 selected and new
                // "hXYlo", that is 5 - (5 - 2) = 2, so 1..3 gets the pending style.
                val inserted = v.text.length - (old.text.length -
                    (max(old.selection.start, old.selection.end) - oldStart))
                // The pending style applies only when text was added and everything before the old
                // selection start is unchanged, so the insertion began there.
                if (pend != null && inserted > 0 &&
                    v.text.regionMatches(0, old.text, 0, oldStart))
                    next = next.applyStyle(oldStart, oldStart + inserted) { pend }
                t.rich = next
            }
            // Any text change consumes the pending style, whether it was applied or not.
            e.dirty = true; e.pending = null
        } else if (v.selection != old.selection) e.pending = null
        // The field value is stored in every case so the next call measures its difference against
        // it.
        e.value = v
    }

    /** Belge uzayındaki (pt) noktanın metin içindeki konumu; kutunun düzeni burada yeniden kurulur
     *  (kutu ölçüleri mm'den pt'ye çevrilir). */
    fun hitOffset(t: DocText, x: Float, y: Float): Int {
        // Box geometry is stored in mm and converted with MM_PT. The wrap width is the box width
        // less padding on both sides, at least 4 pt.
        val pad = t.pad * MM_PT
        val block = DocLayout.layoutText(t.rich, maxOf(4f, t.w * MM_PT - 2 * pad), t.font, t.size, t.color)
        // Height is the larger of the box height and the laid-out text plus padding, so the
        // rotation pivot follows overflowing text.
        val h = maxOf(t.h * MM_PT, block.height + 2 * pad)
        // A temporary LText that covers every line and rotates about the box centre does the hit
        // test.
        return LText(t.id, block, t.x * MM_PT + pad, t.y * MM_PT + pad, 0, block.lines.size,
            t.rot, t.x * MM_PT + t.w * MM_PT / 2, t.y * MM_PT + h / 2).offsetAt(x, y)
    }

    /** Klavye/araç şeridi yazımı — seçimin yerine metni yazar. */
    fun type(st: DocEditorState, text: String) {
        val e = st.edit ?: return
        val a = minOf(e.value.selection.start, e.value.selection.end)
        val b = maxOf(e.value.selection.start, e.value.selection.end)
        // Goes through input so the change is recorded and a pending style reaches the typed text.
        // The caret lands after it: typing "xy" over 2..5 leaves the caret at 4.
        input(st, TextFieldValue(e.value.text.substring(0, a) + text +
            e.value.text.substring(b), TextRange(a + text.length)))
    }

    /**
     * Both ends are clamped to the text length, and b defaults to a, giving a caret. The pending
     * style is dropped.
     */
    fun select(st: DocEditorState, a: Int, b: Int = a) {
        val e = st.edit ?: return
        val len = e.value.text.length
        e.value = e.value.copy(selection = TextRange(a.coerceIn(0, len), b.coerceIn(0, len)))
        e.pending = null; st.bump()
    }

    /** Sözcük sınırı seçimi (çift tık) — işaretçinin altındaki sözcük, yoksa soldaki bitişik sözcük. */
    fun word(text: String, off: Int): IntRange {
        // The range's last is an exclusive end, and click and case read it that way; empty text
        // gives 0..0.
        if (text.isEmpty()) return 0..0
        val pos = off.coerceIn(0, text.length - 1)
        // When the offset sits just after a word, such as on a space, the word to the left is
        // used: in "ab cd", offset 2 gives i = 1 and the range 0..2.
        val i = if (pos > 0 && !text[pos].isLetterOrDigit() && text[pos - 1].isLetterOrDigit())
            pos - 1 else pos
        // A non-word character selects only itself.
        if (!text[i].isLetterOrDigit()) return i..i + 1
        var a = i; while (a > 0 && text[a - 1].isLetterOrDigit()) a--
        var b = i; while (b < text.length && text[b].isLetterOrDigit()) b++
        return a..b
    }

    /** Paragraf sınırı seçimi (üçlü tık). */
    fun para(text: String, off: Int): IntRange {
        // A paragraph runs between neighbouring newlines, the newline excluded: in "ab\ncd",
        // offset 4 gives 3..5 and offset 2 gives 0..2.
        val a = if (off <= 0) 0 else text.lastIndexOf('\n', off - 1) + 1
        val b = text.indexOf('\n', off).let { if (it < 0) text.length else it }
        return a.coerceAtMost(b)..b
    }

    /** Çok-tık seçimi: 1→imleç (shift→seçimi uzat), 2→sözcük, 3+→paragraf. */
    fun click(st: DocEditorState, off: Int, count: Int, shift: Boolean) {
        val e = st.edit ?: return
        val t = e.value.text
        when {
            count >= 3 -> para(t, off).let { select(st, it.first, it.last) }
            count == 2 -> word(t, off).let { select(st, it.first, it.last) }
            // Shift keeps selection.start as the anchor and moves the other end to the click.
            shift -> select(st, e.value.selection.start, off)
            else -> select(st, off)
        }
        e.focus++   // odak isteğini yeniden tetikler
    }

    // ── biçimlendirme ────────────────────────────────────────────────────────

    /** Seçime run biçimi uygula; seçim boşsa BEKLEYEN biçim (sonraki yazıya gider). */
    fun style(st: DocEditorState, key: String, fn: (RunStyle) -> RunStyle) {
        // With a session the style follows its selection; otherwise it goes to every selected text
        // box as a whole.
        val e = st.edit; val t = text(st)
        if (e != null && t != null) {
            val a = minOf(e.value.selection.start, e.value.selection.end)
            val b = maxOf(e.value.selection.start, e.value.selection.end)
            if (a == b) {
                // With a caret the document is not changed. The pending style builds on any
                // earlier pending style or on the style at the caret, so successive calls stack
                // until the next typing uses them.
                e.pending = fn(e.pending ?: t.rich.styleAt(a))
                e.focus++; st.bump(); return
            }
            st.change("$key${t.id}") { t.rich = t.rich.applyStyle(a, b, fn) }
            e.focus++; return
        }
        // denetim düzeyi: tüm seçilen metin kutularına
        val ts = st.selected().mapNotNull { it.second as? DocText }
        // The change key uses the first selected box's id, while every selected box is restyled.
        if (ts.isNotEmpty()) st.change("$key${ts.first().id}") {
            for (x in ts) x.rich = x.rich.applyAll(fn)
        }
    }

    /** İmleç/seçim noktasındaki etkin run biçimi (araç şeridi durumu). */
    fun current(st: DocEditorState): RunStyle? {
        // Without a session, falls back to the single selected text box; with neither, returns
        // null.
        val e = st.edit; val t = text(st) ?: (st.single() as? DocText) ?: return null
        // Without a session, the style at offset 1 stands for the whole box.
        if (e == null) return t.rich.styleAt(1)
        e.pending?.let { return it }
        val a = minOf(e.value.selection.start, e.value.selection.end)
        val b = maxOf(e.value.selection.start, e.value.selection.end)
        // A pending style wins. A range is read one past its start; a caret is read at the caret
        // itself.
        return t.rich.styleAt(if (a != b) a + 1 else a)
    }

    /** Kalın/italik/altı çizili/üstü çizili aç-kapa; yön, etkin biçimden çıkar. */
    fun toggle(st: DocEditorState, what: Char) {
        // The new value is the inverse of the current style and is set, not flipped, on each run:
        // if the selection starts bold, all of it becomes non-bold.
        val cur = current(st) ?: return
        when (what) {
            'b' -> style(st, "b") { it.copy(bold = !cur.bold) }
            'i' -> style(st, "i") { it.copy(italic = !cur.italic) }
            'u' -> style(st, "u") { it.copy(underline = !cur.underline) }
            's' -> style(st, "s") { it.copy(strike = !cur.strike) }
        }
    }

    /** Paragraf biçimi — seçimin kesiştiği paragraflara. */
    fun para(st: DocEditorState, fn: (ParaStyle) -> ParaStyle) {
        val e = st.edit; val t = text(st)
        if (e != null && t != null) {
            st.change("p${t.id}") {
                // The selection ends are passed unsorted to applyPara.
                t.rich = t.rich.applyPara(e.value.selection.start, e.value.selection.end, fn)
            }
            e.focus++; return
        }
        val ts = st.selected().mapNotNull { it.second as? DocText }
        if (ts.isNotEmpty()) st.change("p${ts.first().id}") {
            // Without a session, DocOps.textPara applies the paragraph style to each selected box.
            for (x in ts) DocOps.textPara(x, fn)
        }
    }

    fun currentPara(st: DocEditorState): ParaStyle? {
        val t = text(st) ?: (st.single() as? DocText) ?: return null
        // The paragraph is looked up at the selection start, or at offset 0 when nothing is
        // edited.
        val off = st.edit?.value?.selection?.start ?: 0
        return t.rich.paras.getOrNull(t.rich.paraIndexAt(off))?.style
    }

    /** Yazı boyutu (pt) — seçimde run, imleçteyse bekleyen; yoksa seçili metin kutularının kutu düzeyi. */
    fun size(st: DocEditorState, v: Float) {
        // Clamped to 4..400 pt: 2 becomes 4 and 500 becomes 400.
        val s = v.coerceIn(4f, 400f)
        // In a session the size becomes a run or pending style, never the box size.
        if (st.edit != null) { style(st, "sz") { it.copy(size = s) }; return }
        val ts = st.selected().mapNotNull { it.second as? DocText }
        if (ts.isNotEmpty()) st.change("sz${ts.first().id}") {
            for (x in ts) DocOps.textSize(x, s)
        }
    }

    fun currentSize(st: DocEditorState): Float? {
        val t = text(st) ?: (st.single() as? DocText) ?: return null
        // Without a run size, the box size is scaled by the heading factor: 12 pt under a heading
        // scale of 1.5 reports 18.
        return current(st)?.size ?: (t.size * (currentPara(st)?.heading?.scale ?: 1f))
    }

    /** Yazı tipi — seçimde run, imleçteyse bekleyen; yoksa seçili metin kutularının kutu düzeyi. */
    fun font(st: DocEditorState, family: String) {
        // As with size: run or pending style in a session, box-level font otherwise.
        if (st.edit != null) { style(st, "f") { it.copy(font = family) }; return }
        val ts = st.selected().mapNotNull { it.second as? DocText }
        if (ts.isNotEmpty()) st.change("f${ts.first().id}") {
            for (x in ts) DocOps.textFont(x, family)
        }
    }

    fun currentFont(st: DocEditorState): String? {
        val t = text(st) ?: (st.single() as? DocText) ?: return null
        // A run with no font reports the box font.
        return current(st)?.font ?: t.font
    }

    /** Renk — aynı ikili mantık (run veya kutu). */
    fun color(st: DocEditorState, c: Int) {
        // Colour is an Int that draw turns into a Compose Color.
        if (st.edit != null) { style(st, "c") { it.copy(color = c) }; return }
        val ts = st.selected().mapNotNull { it.second as? DocText }
        if (ts.isNotEmpty()) st.change("c${ts.first().id}") {
            for (x in ts) DocOps.textColor(x, c)
        }
    }

    /** BÜYÜK HARF / küçük harf — seçime (seçim yoksa imleçteki sözcüğe) belgenin diline göre;
     *  dil boşsa Türkçe kuralları kullanılır. */
    fun case(st: DocEditorState, upper: Boolean) {
        val loc = Locale.forLanguageTag(st.doc.lang.ifBlank { "tr" })
        val e = st.edit; val t = text(st)
        if (e != null && t != null) {
            var a = minOf(e.value.selection.start, e.value.selection.end)
            var b = maxOf(e.value.selection.start, e.value.selection.end)
            // With a caret the word under or left of it is converted; word's exclusive end fits
            // substring directly.
            if (a == b) word(e.value.text, a).let { a = it.first; b = it.last }
            val p = e.value.text
            val np = p.substring(0, a) +
                (if (upper) p.substring(a, b).uppercase(loc) else p.substring(a, b).lowercase(loc)) +
                p.substring(b)
            // If case mapping keeps the length, the converted span stays selected. Otherwise the
            // end moves by the difference: 0..3 that grows by one character selects 0..4.
            if (np.length == p.length) input(st,
                TextFieldValue(np, TextRange(a, b)))
            else input(st,
                TextFieldValue(np, TextRange(a, a + (np.length - p.length) + (b - a))))
            e.focus++; return
        }
        val ts = st.selected().mapNotNull { it.second as? DocText }
        // Box level goes through DocOps.textCase with the raw document language, which may be
        // blank.
        if (ts.isNotEmpty()) st.change {
            for (x in ts) DocOps.textCase(x, upper, st.doc.lang)
        }
    }

    // ── pano ─────────────────────────────────────────────────────────────────

    /** Kopyala (düz metin + biçimli JSON dizi; uygulama-içi pano). Düzenleme yoksa false döner. */
    fun copy(st: DocEditorState): Boolean {
        // Returns false only without a session. An empty selection reports true but leaves clip as
        // it was.
        val e = st.edit ?: return false
        val t = text(st) ?: return false
        val a = minOf(e.value.selection.start, e.value.selection.end)
        val b = maxOf(e.value.selection.start, e.value.selection.end)
        if (a == b) return true
        val plain = t.rich.plain.substring(a, b)
        // clip pairs the plain text with the rich slice's JSON; paste compares the first part and
        // rebuilds from the second.
        clip = plain to t.rich.slice(a, b).toJson().toString()
        // The system clipboard gets only plain text, and any failure there is swallowed.
        runCatching { Toolkit.getDefaultToolkit().systemClipboard
            .setContents(StringSelection(plain), null) }
        return true
    }

    fun cut(st: DocEditorState): Boolean {
        // Deletion happens only after copy succeeds. type("") removes the selection and leaves the
        // caret at its start.
        if (!copy(st)) return false
        type(st, ""); return true
    }

    /**
     * By default sys is the system clipboard's string, or null when it cannot be read or holds no
     * text.
     */
    fun paste(st: DocEditorState,
              sys: String? = runCatching { Toolkit.getDefaultToolkit()
                  .systemClipboard.getData(DataFlavor.stringFlavor) as? String }.getOrNull()): Boolean {
        val e = st.edit ?: return false
        val t = text(st) ?: return false
        val c = clip ?: return false
        // Sistem panosu başka bir metin taşıyorsa uygulama-içi biçimli pano kullanılmaz.
        if (sys != null && sys != c.first) return false
        // The stored JSON array is rebuilt into rich text and replaces the selection in one
        // change.
        val ins = RichText.fromJson(JSONArray(c.second))
        val a = minOf(e.value.selection.start, e.value.selection.end)
        val b = maxOf(e.value.selection.start, e.value.selection.end)
        st.change("paste${t.id}") { t.rich = t.rich.replace(a, b, ins) }
        // The field value is set from the new plain text with the caret after the pasted text: 4
        // characters over 2..5 leave it at 6.
        e.value = TextFieldValue(t.rich.plain, TextRange(a + ins.plain.length))
        e.dirty = true
        return true
    }

    // ── satır gezinmesi (↑/↓) ───────────────────────────────────────────────

    /** ↑/↓: düzendeki görsel satırlar arasında, hedef satırda aynı x konumunu koruyarak gider.
     *  Düzen yoksa false; shift seçimi uzatır. */
    fun vertical(st: DocEditorState, dir: Int, shift: Boolean): Boolean {
        val e = st.edit ?: return false
        // Uses the first cached page layout that holds this box; without one the key is not
        // handled.
        val lt = st.layoutCache.firstNotNullOfOrNull { it.texts[e.id] } ?: return false
        val lines = lt.block.lines; val off = e.value.selection.end
        // Lines are matched half-open first; the inclusive fallback catches an offset at the very
        // end of the last line.
        val li = lines.indexOfFirst { off >= it.a && off < it.b }
            .takeIf { it >= 0 } ?: lines.indexOfLast { off >= it.a && off <= it.b }
        if (li < 0) return false
        val ti = li + dir
        val dst = when {
            // Moving up from the first line goes to 0; moving down from the last goes to the end
            // of the text.
            ti < 0 -> 0
            ti >= lines.size -> e.value.text.length
            else -> {
                // The caret's x on its line is kept and hit-tested at the vertical middle of the
                // target line.
                val x = lt.xIn(lines[li], off)
                val tl = lines[ti]
                lt.offsetLocal(lt.ox + x, lt.oy + tl.top + tl.height / 2)
            }
        }
        // Shift keeps selection.start as the anchor.
        e.value = e.value.copy(selection =
            if (shift) TextRange(e.value.selection.start, dst) else TextRange(dst))
        e.pending = null; st.bump()
        return true
    }

    // ── klavye kısayolları ───────────────────────────────────────────────────

    /** Editör düzeyi kısayollar: biçim (⌘B/I/U, ⌘⇧X), düzenlemede ⌘D/G/L'yi tüketme, seçili
     *  metin kutusunda yazınca düzenlemeye girme. Tüketildiyse true. */
    fun key(st: DocEditorState, e: KeyEvent): Boolean {
        // Only key-down events act, and Ctrl and Meta count the same.
        if (e.type != KeyEventType.KeyDown) return false
        val mod = e.isCtrlPressed || e.isMetaPressed
        // Text shortcuts apply while editing or when any selected element is a DocText.
        val hasText = st.edit != null || st.selected().any { it.second is DocText }
        when {
            mod && hasText && !e.isShiftPressed -> when (e.key) {
                Key.B -> { toggle(st, 'b'); return true }
                Key.I -> { toggle(st, 'i'); return true }
                Key.U -> { toggle(st, 'u'); return true }
            }
            mod && e.isShiftPressed && hasText && e.key == Key.X -> { toggle(st, 's'); return true }
        }
        // Düzenleme sırasında çakışan kısayollar burada tüketilir.
        if (st.edit != null && mod && e.key in setOf(Key.D, Key.G, Key.L)) return true
        // Seçili tek metin kutusunda Enter ya da yazılabilir tuş → tümü seçili düzenlemeye gir (tuşu yaz).
        if (st.edit == null && !mod) {
            // Needs exactly one selected element that is a DocText; otherwise the key is not
            // consumed.
            val t = st.single() as? DocText ?: return false
            // Enter opens editing with the whole text selected.
            if (e.key == Key.Enter || e.key == Key.NumPadEnter) { begin(st, t.id, all = true); return true }
            val ch = typedChar(e.utf16CodePoint)
            // A printable, non-whitespace character opens editing with everything selected, so
            // type replaces the whole text with it.
            if (ch.code != 0 && !ch.isISOControl() && !ch.isWhitespace()) {
                begin(st, t.id, all = true) ?: return false
                type(st, ch.toString())
                return true
            }
        }
        return false
    }

    /** BasicTextField'ın görünmez alanındaki tuşlar: Esc, geri alma/yineleme, pano, ↑/↓, Tab.
     *  True = tüketildi. */
    private fun fieldKey(st: DocEditorState, e: KeyEvent): Boolean {
        // Runs as a preview handler, so true keeps the key from reaching the hidden field.
        if (e.type != KeyEventType.KeyDown) return false
        val mod = e.isCtrlPressed || e.isMetaPressed
        val ed = st.edit ?: return false
        return when {
            // Escape on a PDF box with no typing counts as cancel, which removes the box and
            // restores its erase areas; other boxes go through plain end.
            e.key == Key.Escape -> { end(st, ed.fromPdf && !ed.dirty); true }
            // Shift+Z is tested before plain Z. After redo, sync re-reads the changed text into
            // the session.
            mod && e.key == Key.Z && e.isShiftPressed -> { st.redo(); sync(st); true }
            // sync runs only if a session remains after undo.
            mod && e.key == Key.Z -> { st.undo(); if (st.edit != null) sync(st); true }
            mod && e.key == Key.Y -> { st.redo(); sync(st); true }
            // Clipboard calls return their result; false lets the field handle the key itself.
            mod && e.key == Key.C -> copy(st)
            mod && e.key == Key.X -> cut(st)
            mod && e.key == Key.V -> paste(st)
            !mod && e.key == Key.DirectionUp -> vertical(st, -1, e.isShiftPressed)
            !mod && e.key == Key.DirectionDown -> vertical(st, 1, e.isShiftPressed)
            e.key == Key.Tab -> true   // odak geçişiyle çakışmasın
            else -> false
        }
    }

    // ── çizim: seçim/caret üst katmanı ───────────────────────────────────────

    @Composable
    fun Input(st: DocEditorState, lp: LPage, z: Float) {
        // Nothing is emitted without a session or when this page's layout has no entry for the
        // box.
        val e = st.edit ?: return
        val block = lp.texts[e.id] ?: return
        // Dönüşle hizala: imleç alanı DÖNMÜŞ kutuda da doğru yere otursun.
        sync(st)
        // Caret position and height come from the layout; without one, the block origin and a
        // height of 12 are used.
        val cp = block.caret(e.value.selection.end) ?: floatArrayOf(block.ox, block.oy, 12f)
        // The caret point is rotated about the box centre so the field sits where the caret
        // appears on screen.
        val (tx, ty) = DocXf.rotate(cp[0], cp[1], block.cx, block.cy, block.rot)
        val fr = remember { FocusRequester() }
        // Runs again whenever the session object or its focus counter changes.
        LaunchedEffect(e, e.focus) { fr.requestFocus() }
        // Coordinates are scaled by z into dp, the height is at least 4 dp, and alpha 0 hides the
        // box.
        Box(Modifier.offset((tx * z).dp, (ty * z).dp)
            .size(2.dp, (cp[2] * z).coerceAtLeast(4f).dp)
            .graphicsLayer { alpha = 0f }) {   // görünmez alan — seçim/caret draw() ile çizilir
            // onValueChange feeds input, so keyboard and IME text share the same path into the
            // document.
            BasicTextField(
                value = e.value,
                onValueChange = { input(st, it) },
                modifier = Modifier.size(2.dp, (cp[2] * z).coerceAtLeast(4f).dp)
                    .focusRequester(fr)
                    .onPreviewKeyEvent { fieldKey(st, it) },
                textStyle = TextStyle(color = Color.Transparent, fontSize = 1.sp),
                // Caret/seçim draw() ile çizilir; alan tamamen görünmez kalsın.
                cursorBrush = SolidColor(Color.Transparent),
            )
        }
    }

    /** Seçim dikdörtgenleri + yanıp sönen imleç çubuğu, kutunun dönüşüyle. */
    fun draw(d: DrawScope, st: DocEditorState, lp: LPage, k: Float, blink: Boolean) {
        val e = st.edit ?: return
        val block = lp.texts[e.id] ?: return
        val a = e.value.selection.start; val b = e.value.selection.end
        // The pivot is the box centre scaled by k, like every coordinate below.
        val piv = Offset(block.cx * k, block.cy * k)
        d.rotate(block.rot, piv) {
            // Each rectangle is x, y, width and height in layout units, filled with a translucent
            // blue.
            for (r in block.rects(a, b))
                drawRect(Color(0x553B82F6), Offset(r[0] * k, r[1] * k), Size(r[2] * k, r[3] * k))
            // The caret is drawn only for an empty selection and during the visible phase of
            // blink.
            if (a == b && blink) {
                val cp = block.caret(b) ?: return@rotate
                // Caret colour is the pending colour, else the box colour, else a fixed dark
                // fallback.
                val col = (e.pending?.color ?: text(st)?.color)?.let { Color(it) } ?: Color(0xFF1F1B2E)
                // A 1.6-wide bar centred on the caret x, starting 12% down and spanning 78% of the
                // caret height.
                drawRect(col, Offset(cp[0] * k - 0.75f, cp[1] * k + cp[2] * k * 0.12f),
                    Size(1.6f, cp[2] * k * 0.78f))
            }
        }
    }

    // ── kimliğe göre biçim ───────────────────────────────────────────────────

    /** Kimliği verilen kutuda bir metin aralığına stil. */
    fun styleRange(st: DocEditorState, id: String, a: Int, b: Int, fn: (RunStyle) -> RunStyle) {
        // A missing or non-text id throws through error.
        val t = st.doc.element(id)?.second as? DocText ?: error("metin kutusu yok: $id")
        // Works without a session; a and b are passed through as given.
        st.change { t.rich = t.rich.applyStyle(a, b, fn) }
    }

    /** JSON biçim yaması — yalnız verilen alanlara dokunur. */
    fun patch(o: JSONObject): (RunStyle) -> RunStyle {
        // The returned function copies only the fields whose keys are present in o.
        return { r ->
            var n = r
            if (o.has("bold")) n = n.copy(bold = o.optBoolean("bold"))
            if (o.has("italic")) n = n.copy(italic = o.optBoolean("italic"))
            if (o.has("underline")) n = n.copy(underline = o.optBoolean("underline"))
            if (o.has("strike")) n = n.copy(strike = o.optBoolean("strike"))
            if (o.has("size")) n = n.copy(size = o.optDouble("size").toFloat())
            if (o.has("color")) n = n.copy(color = parseColor(o.optString("color")))
            // A blank font or link string becomes null.
            if (o.has("font")) n = n.copy(font = o.optString("font").takeIf { s -> s.isNotBlank() })
            if (o.has("highlight")) n = n.copy(bg = parseColor(o.optString("highlight")))
            // letter_spacing maps to the track field.
            if (o.has("letter_spacing")) n = n.copy(track = o.optDouble("letter_spacing").toFloat())
            if (o.has("link")) n = n.copy(link = o.optString("link").takeIf { s -> s.isNotBlank() })
            n
        }
    }
}
