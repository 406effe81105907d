package com.dorviren.jointo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Written against PDF tabs and a media paste that this program does not have; nothing calls it.
// Kept apart so the toolbar helpers in PdfToolsActions.kt compile.
/** Installs the PDF tools' shortcut handler while they are shown. On dispose the previous
 *  handler comes back, unless another one has replaced ours in the meantime. */
private fun DisposableEffectScope.installPdfHotkeys(ts: PdfToolsState, st: DocEditorState): DisposableEffectResult {
    val prev = Shortcuts.handler
    // Keys not handled here fall through to the previous handler, or count as unhandled when there
    // is none.
    Shortcuts.handler = { e ->
        when {
            e.ctrlV -> PdfToolsUi.mediaPaste(st)
            (e.ctrl || e.meta) && e.n -> { PdfTabs.newTab(st); true }
            (e.ctrl || e.meta) && e.w -> { PdfTabs.closeCurrent(st); true }
            else -> prev?.invoke(e) ?: false
        }
    }
    // Kept so dispose can compare by identity against the handler then installed.
    val h = Shortcuts.handler
    return onDispose {
        // Restoring only while our handler is still installed keeps a handler set later from being
        // dropped.
        if (Shortcuts.handler === h) Shortcuts.handler = prev
    }
}
