package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** PDF Araçları'nın klavye kısayolları (ctrl/cmd+F = Bul, ctrl/cmd+C = seçili metni kopyala) +
 *  Escape ile seçimi/aracı/aramayı kapatma. İşlenmeyen tuşlar önceki handler'a [prev] ile zincirlenir. [st]: toast mesajı. */
class PdfToolsKeyHandler(
    private val ts: PdfToolsState, scope: DisposableEffectScope, private val st: DocEditorState,
    private val prev: ((KeyEvent) -> Boolean)?,
) : (KeyEvent) -> Boolean {
    override fun invoke(p1: KeyEvent): Boolean {
        val e = p1

            // Only key-down events are handled here, and only while no sheet is open and the grid
            // view is off. Everything else goes straight to the previous handler.
            if (e.type == KeyEventType.KeyDown && SheetStack.open == 0 && !ts.grid) {
                val meta = e.isCtrlPressed || e.isMetaPressed
                if (meta && e.key == Key.F) {
                    // findFocus is incremented on every press so the search box takes focus again
                    // even when it is already open.
                    ts.findOpen = true; ts.findFocus++ // her basışta arama kutusuna tekrar odaklansın
                    return true
                }
                // Ctrl/Cmd+C is consumed only when text is selected. Clipboard errors are
                // swallowed, and the message is shown only when the copy succeeds.
                if (meta && e.key == Key.C && ts.selectionText() != null) {
                    runCatching {
                        java.awt.Toolkit.getDefaultToolkit().systemClipboard
                            .setContents(java.awt.datatransfer.StringSelection(ts.selectionText()), null)
                    }.onSuccess { st.message = td("Metin kopyalandı") }
                    return true
                }
                // Escape clears a selection first. A later press closes the tool. The find box
                // closes only once neither is active.
                if (e.key == Key.Escape && (ts.tool != null || ts.textTool || ts.selA >= 0)) {
                    // bir seçim varsa önce onu temizle (araçta kalmaya devam et), sonra aracı kapat
                    if (ts.selA >= 0) ts.clearSelection() else ts.pick(null)
                    return true
                }
                if (e.key == Key.Escape && ts.findOpen) { ts.findOpen = false; return true }
                if (e.key == Key.G && meta) { /* ctrl+G: burada işlenmez */ }
            }
        // With no previous handler, the event is reported as unhandled.
        return prev?.invoke(p1)==true
    }
}
