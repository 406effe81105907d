package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun PdfToolsHost(st: DocEditorState, layout: List<LPage>) {
    val ts = PdfToolsUi.of(st)
    val scope = rememberCoroutineScope()

    // The document's keys (DocKeyHandler; a presentation keeps SlideBar's SlideKeyHandler) behind
    // the PDF tools' own (find, copy the selected text, Esc); the previous handler comes back on dispose.
    DisposableEffect(st) {
        val prev = Shortcuts.handler
        val h: (KeyEvent) -> Boolean = PdfToolsKeyHandler(ts, this, st, if (st.doc.kind == "slides") prev else DocKeyHandler(st))
        Shortcuts.handler = h
        RestoreShortcutHandler(h, prev)
    }

    // Live search: debounced and run off the main thread on a snapshot copy of the doc
    // whenever the query, the document revision or the find bar state changes.
    LaunchedEffect(ts.query, st.rev, ts.findOpen) {
        // Clearing hits here lets the next results count as first results.
        if (!ts.findOpen || ts.query.isBlank()) { ts.hits = emptyList(); return@LaunchedEffect }
        // Any key change cancels this wait, so searching starts only after a 220 ms pause.
        delay(220)
        val doc = st.doc.copy()
        val q = ts.query
        val found = withContext(Dispatchers.Default) { PdfFind.search(doc, q) }
        // Read before hits is replaced, so the page jumps only when results appear after none, not
        // on every refined query.
        val firstResults = found.isNotEmpty() && ts.hits.isEmpty()
        ts.hits = found
        // Keeps the selected hit in range; with no results the bound is 0, so it resets to 0.
        ts.hit = ts.hit.coerceIn(0, (found.size - 1).coerceAtLeast(0))
        if (firstResults) PdfToolsUi.goTo(st, found[ts.hit].page)
    }

    if (ts.grid) PdfPagesGrid(st, ts)
    PdfDialogHost()
    DocSheetHost(st)
}


@Composable private fun tipBtnLabel(label: String) {
    Text(label, Modifier.shadow(4.dp, RoundedCornerShape(8.dp)).clip(RoundedCornerShape(8.dp))
        .background(DocUi.ink).padding(horizontal = 9.dp, vertical = 5.dp),
        color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
}

@Composable private fun tipBtnTool(icon: ImageVector?, label: String, on: Boolean, enabled: Boolean, text: String?, onClick: () -> Unit) {
    TipBtn(icon, label, on, enabled, text, onClick)
}
