/*
 * Lists the signature checks of the document's sources in the sidebar. A produceState keyed on a
 * copy of the sources runs verifySignatures on the IO dispatcher and publishes the list. Until
 * then a progress line shows, and an empty result shows a no-signatures line instead. Each check
 * becomes a card whose status text and colour come from valid, coversWhole and trusted.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The sidebar's signatures tab: the digital signatures of the source PDFs, each checked with
 * [PdfSign.verify] (valid, whole document, trusted); a click goes to the signature's page.
 */
@Composable
fun PdfSignaturesPanel(st: DocEditorState) {
    // Verified off the main thread, again when the sources change; null while it runs.
    val checks = produceState<List<Pair<String, PdfSign.Check>>?>(null, st.doc.sources.toList()) {
        // The producer reads the sources again into its own list, so verification works on a fixed
        // list.
        val srcs = st.doc.sources.toList()
        value = withContext(Dispatchers.IO) { verifySignatures(srcs) }
    }.value
    if (checks == null) {
        Text(td("İmzalar doğrulanıyor…"), Modifier.padding(12.dp), color = DocUi.muted, fontSize = 12.sp)
        return
    }
    if (checks.isEmpty()) {
        Text(td("Bu belgede dijital imza yok."), Modifier.padding(12.dp), color = DocUi.muted, fontSize = 12.sp)
        return
    }
    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        // The first element of each pair is not used here.
        for ((_, c) in checks) {
            // ok ignores trust, so a valid signature that covers the whole file but has an
            // untrusted certificate still shows in teal.
            val ok = c.valid && c.coversWhole
            // Faults are checked first, so an invalid signature reads as invalid even when it also
            // fails to cover the whole file.
            val state = when {
                !c.valid -> td("Geçersiz imza")
                !c.coversWhole -> td("İmzadan sonra değiştirilmiş")
                c.trusted -> td("Geçerli, güvenilir")
                else -> td("Geçerli, güvenilmeyen sertifika")
            }
            // A negative page turns the click off, so a signature with no page cannot navigate.
            Column(
                Modifier.fillMaxWidth().padding(vertical = 3.dp).clip(RoundedCornerShape(8.dp))
                    .background(DocUi.panel2)
                    .clickable(enabled = c.page >= 0) { PdfToolsUi.goTo(st, c.page) }.padding(8.dp)
            ) {
                // A blank signer falls back to the signature's name.
                Text(c.signer.ifBlank { c.name }, color = DocUi.ink, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                Text(state, color = if (ok) DocUi.teal else DocUi.danger, fontSize = 11.sp, maxLines = 1)
                if (c.time.isNotBlank()) Text(c.time, color = DocUi.muted, fontSize = 10.sp, maxLines = 1)
                if (c.reason.isNotBlank()) Text(c.reason, color = DocUi.muted, fontSize = 10.sp, maxLines = 2)
                c.error?.let { Text(it, color = DocUi.danger, fontSize = 10.sp, maxLines = 2) }
            }
        }
    }
}
