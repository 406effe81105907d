/*
 * Draws the PDF editor's left sidebar in one of two modes picked by the sidebar flag on the tools
 * state obtained from st: a narrow icon strip or a 222dp panel with tab chips above a content
 * area. The strip buttons and the header chips both write the shared sidebar and sideTab values,
 * and the layout changes when those values change. The layout list is passed only to the pages
 * tab, while the comments and signatures panels receive only st. Each mode ends with a 1dp
 * vertical rule on its right edge.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ---------------------------------------------------------------------------
// Left sidebar: Pages / Comments / Signatures
// ---------------------------------------------------------------------------

@Composable
fun PdfSidebar(st: DocEditorState, layout: List<LPage>) {
    // Every open, close and tab choice below is written to ts, so this function holds no such
    // flags of its own.
    val ts = PdfToolsUi.of(st)
    // Collapsed mode shows a 48dp icon strip; each tab icon opens the sidebar and switches to that
    // tab.
    if (!ts.sidebar) {
        Column(
            Modifier.width(48.dp).fillMaxHeight().background(DocUi.panel).padding(vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // This is the only strip button that leaves sideTab untouched, so the panel reopens on
            // whichever tab was last selected.
            TipBtn(PdfIcons.viewSidebar, td("Kenar çubuğunu aç")) { ts.sidebar = true }
            // Opening and selecting happen in one click, so a strip showing while sideTab is
            // "comments" opens straight onto pages.
            TipBtn(PdfIcons.layers, td("Sayfalar")) { ts.sidebar = true; ts.sideTab = "pages" }
            TipBtn(PdfIcons.comment, td("Yorumlar")) { ts.sidebar = true; ts.sideTab = "comments" }
            TipBtn(PdfIcons.verifiedUser, td("İmzalar")) { ts.sidebar = true; ts.sideTab = "signatures" }
        }
        Box(Modifier.width(1.dp).fillMaxHeight().background(DocUi.line))
        // Returns after drawing the rule so the expanded panel is not composed.
        return
    }
    // The fixed 222dp width is shared by the header row and the content, and the content takes the
    // remaining height through weight(1f).
    Column(Modifier.width(222.dp).fillMaxHeight().background(DocUi.panel)) {
        Row(
            Modifier.fillMaxWidth().padding(start = 6.dp, top = 6.dp, end = 2.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(0.dp)
        ) {
            // These keys must match the when branches below. The active chip gets a 12% alpha sel
            // background and a sel label, and the other chips use muted text.
            listOf("pages" to td("Sayfalar"), "comments" to td("Yorumlar"), "signatures" to td("İmzalar")).forEach { (k, l) ->
                Box(Modifier.clip(RoundedCornerShape(8.dp))
                    .background(if (ts.sideTab == k) DocUi.sel.copy(alpha = 0.12f) else Color.Transparent)
                    .clickable { ts.sideTab = k }.padding(horizontal = 6.dp, vertical = 6.dp)
                ) { Text(l, color = if (ts.sideTab == k) DocUi.sel else DocUi.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1) }
            }
            // The weighted spacer pushes the close icon to the far right of the header row.
            Spacer(Modifier.weight(1f))
            // This only clears sidebar and keeps sideTab, so the strip buttons can restore the
            // same tab.
            MiniIcon(PdfIcons.viewSidebar, td("Kenar çubuğunu kapat")) { ts.sidebar = false }
        }
        // The 1dp horizontal line separates the tab header from the scrolling content.
        Box(Modifier.fillMaxWidth().height(1.dp).background(DocUi.line))
        // Any tab value other than comments or signatures shows the pages tab.
        when (ts.sideTab) {
            "comments" -> Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(top = 8.dp)
            ) { PdfCommentsPanel(st) }
            "signatures" -> Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(top = 8.dp)
            ) { PdfSignaturesPanel(st) }
            else -> PagesTab(st, ts, layout, Modifier.weight(1f))
        }
    }
    // vertical rule
    Box(Modifier.width(1.dp).fillMaxHeight().background(DocUi.line))
}
