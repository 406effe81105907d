/*
 * Holds the Compose-observable PDF tool state for one DocEditorState: sidebar, markup tool and
 * colours, text selection, and find/replace fields. A selection is a page index plus an
 * end-exclusive character range selA..selB into the glyphs cached under glyphKey for that page.
 * selectionText reads that range, and markSelection turns it into a markup annotation through
 * st.add and then clears it. pick and pickText switch the markup tool, the text tool and the
 * editor's own tool off against each other.
 */
package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.ranges.coerceIn

/** PDF tool UI state, kept per editor. */
class PdfToolsState(val st: DocEditorState) {
    var sidebar by mutableStateOf(true)
    var sideTab by mutableStateOf("pages")
    val pageSel = mutableStateListOf<Int>()
    var grid by mutableStateOf(false)

    // Active markup tool + colour + stamp choice.
    var tool by mutableStateOf<AnnotKind?>(null)
    var textTool by mutableStateOf(false)
    val colors = mutableStateMapOf<AnnotKind, Int>()
    var stamp by mutableStateOf(StampKind.APPROVED)
    var stampText by mutableStateOf("")

    // Text selection.
    var selPage by mutableIntStateOf(-1)
    var selA by mutableIntStateOf(-1)
    var selB by mutableIntStateOf(-1)
    val glyphs = mutableStateMapOf<String, PdfGlyphs>()

    // Find & replace.
    var findOpen by mutableStateOf(false)
    var query by mutableStateOf("")
    var hits by mutableStateOf<List<PdfFind.Hit>>(emptyList())
    var hit by mutableIntStateOf(0)
    var replaceOpen by mutableStateOf(false)
    var replaceWith by mutableStateOf("")
    var findFocus by mutableIntStateOf(0)

    /**
     * Falls back to the kind's default colour until a colour has been stored for that kind.
     */
    fun colorOf(k: AnnotKind): Int = colors[k] ?: DocAnnot.defaultColor(k)

    /**
     * The key includes rotation, PDF source and index, so a rotated or re-sourced page looks up a
     * different glyph entry.
     */
    fun glyphKey(p: DocPage) = "${p.id}/${p.rotation}/${p.pdfSrc}/${p.pdfIndex}"

    /**
     * A value of -1 in all three fields means no selection.
     */
    fun clearSelection() { selPage = -1; selA = -1; selB = -1 }

    /** Selected text on the active page. */
    fun selectionText(): String? {
        val p = st.doc.pages.getOrNull(selPage) ?: return null
        val g = glyphs[glyphKey(p)] ?: return null
        // Empty or reversed ranges give null; the end is exclusive, so selA=3 and selB=7 yield
        // four characters.
        if (selA < 0 || selB <= selA) return null
        // Clamping to the glyph length keeps substring from throwing when an index lies past the
        // text.
        return g.text.substring(selA.coerceIn(0, g.length), selB.coerceIn(0, g.length))
    }

    /** Picks a markup tool; the text tool and the editor tool are switched
     *  off. */
    fun pick(k: AnnotKind?) {
        tool = k; textTool = false; st.tool = null
        // Choosing a real tool drops any text selection and calls DocTextOps.end.
        if (k != null) { clearSelection(); DocTextOps.end(st) }
    }

    /**
     * textTool is set after pick(null) because pick clears it.
     */
    fun pickText() { pick(null); textTool = true; DocTextOps.end(st) }

    fun markSelection(k: AnnotKind) {
        val p = st.doc.pages.getOrNull(selPage) ?: return
        val g = glyphs[glyphKey(p)] ?: return
        val rects = g.rects(selA, selB)
        if (rects.isEmpty()) return
        // The annotation uses the kind's current colour, and clearing afterwards keeps the same
        // range from being marked twice.
        st.add(PdfAnnotMake.markup(k, rects, colorOf(k)), selPage)
        clearSelection()
    }
}
