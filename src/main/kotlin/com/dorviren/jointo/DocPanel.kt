package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * The editor screen of the document open in [DocNav]: a title bar, the PDF tools bar, the page
 * sidebar (the slide list for a presentation), the page canvas with a selected icon's panel beside
 * it, the editor's messages and the tools' sheets. A selected
 * media element that shows an animation project links to it through [openAndPlay]; [openFilm] is
 * the same kind of link for films.
 */
@Composable
fun DocPanel(openFilm: (Film) -> Unit, openAndPlay: (Project) -> Unit) {
    val st = DocNav.editor ?: return
    val rev = st.rev
    // Laid out again on every revision; the editor's own hit tests read the same pages.
    val layout = remember(st.doc, rev, st.edit?.id) { DocLayout.layout(st.doc, editor = true, editing = st.edit?.id) }
    st.layoutCache = layout
    // Messages (the PDF tools' results through PdfUi.notify) stay for a moment, then clear.
    LaunchedEffect(st.message) { if (st.message != null) { delay(2500); st.message = null } }
    Column(Modifier.fillMaxSize().background(DocUi.bg)) {
        Row(
            Modifier.fillMaxWidth().height(52.dp).background(DocUi.panel).padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.Close, td("Kapat"),
                Modifier.size(36.dp).clip(RoundedCornerShape(8.dp)).clickable { DocNav.close() }.padding(7.dp),
                tint = DocUi.ink)
            Text(st.doc.name, Modifier.padding(horizontal = 10.dp), color = DocUi.ink,
                fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Spacer(Modifier.weight(1f))
            // Sharing the document with people: the root's DocShareSheet takes it from here.
            Text(tr("Kişiyle paylaş…"),
                Modifier.clip(RoundedCornerShape(8.dp)).clickable { DocShares.compose = ShareTarget.doc(st.doc) }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                color = DocUi.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // Only one selected project media element gives a link.
            val media = st.sel.singleOrNull()?.let { st.doc.element(it)?.second } as? DocMedia
            val project = media?.takeIf { it.kind == "project" }?.let { SlideMedia.project(it.src) }
            if (project != null) {
                Text(td("Animasyonu aç"),
                    Modifier.clip(RoundedCornerShape(8.dp)).background(DocUi.sel)
                        .clickable { openAndPlay(project) }.padding(horizontal = 14.dp, vertical = 8.dp),
                    color = androidx.compose.ui.graphics.Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        if (st.doc.kind == "slides") SlideBar(st) else PdfToolsBar(st, layout)
        Row(Modifier.fillMaxWidth().weight(1f)) {
            // A presentation gets its slide list; other documents the pages, comments and signatures.
            if (st.doc.kind == "slides") SlideRail(st) else PdfSidebar(st, layout)
            Box(Modifier.weight(1f).fillMaxSize()) { DocCanvas(st, layout) }
            // A single selected icon gets its panel beside the page, drawn again on every revision
            // (its colour and icon change inside the same element).
            (st.single() as? DocIcon)?.let { ic ->
                Column(Modifier.width(260.dp).fillMaxHeight().background(DocUi.panel).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)) { key(st.rev) { IconPanel(st, ic) } }
            }
        }
        st.message?.let { Text(it, fontSize = 12.sp, color = DocUi.ink, modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) }
    }
    PdfToolsHost(st, layout)
}
