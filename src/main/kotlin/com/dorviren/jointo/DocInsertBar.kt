package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The editor tools in the insert bar, in bar order, with their labels. */
private val INSERT_TOOLS = listOf(
    DocTool.TEXT to "Metin", DocTool.HEADING to "Başlık", DocTool.TABLE to "Tablo", DocTool.RECT to "Şekil",
    DocTool.LINE to "Çizgi", DocTool.ARROW to "Ok", DocTool.QR to "QR kod", DocTool.CHART to "Çizelge",
    DocTool.DATE to "Onay damgası", DocTool.HIGHLIGHT to "Vurgu kutusu", DocTool.REDACT to "Karartma",
)

/**
 * The document editor's insert bar: a tool chip arms [DocEditorState.tool], which the page canvas
 * places at the next press (or over the dragged box); image, icon, library element, signature, the
 * company and customer sheet, new page, the two fit zooms and export beside them.
 * For a text being edited or selected it offers the Google Fonts family; for a single selected
 * chart, QR code or form field that element's own input: the chart sheet, the QR payload, the
 * field's value ([DocProject.formValues]).
 */
@Composable
fun DocInsertBar(st: DocEditorState) {
    st.rev
    Row(
        Modifier.fillMaxWidth().height(40.dp).background(DocUi.panel).horizontalScroll(rememberScrollState())
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(td("Ekle"), Modifier.padding(end = 4.dp), color = DocUi.muted, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
        for ((tool, label) in INSERT_TOOLS) {
            Chip(td(label), st.tool == tool) {
                st.tool = if (st.tool == tool) null else tool
                PdfToolsUi.of(st).tool = null
            }
        }
        Chip(td("Görsel"), false) { DocActions.addImage(st) }
        Chip(td("Simge"), st.sheet == "icons") { st.sheet = "icons" }
        Chip(td("Öğeler"), st.sheet == "elements") { st.sheet = "elements" }
        Chip(td("İmza"), st.sheet == "sign") { st.sheet = "sign" }
        Chip(td("Firma bilgilerim"), st.sheet == "business") { st.sheet = "business" }
        Chip(td("Sayfa ekle"), false) { st.addPage() }
        // The edited or single selected text box takes a Google Fonts family.
        DocTextOps.currentFont(st)?.let { f -> GoogleFontsChip(f) { DocTextOps.font(st, it) } }
        when (val e = st.selected().singleOrNull()?.second) {
            is DocChart -> Chip(td("Çizelge verisi…"), true) { st.sheet = "chart" }
            is DocQr -> Box(Modifier.width(220.dp)) {
                MiniField(e.text, { v -> st.change("qr-" + e.id) { e.text = v } }, Modifier.fillMaxWidth(), td("QR içeriği"))
            }
            is DocFieldBox -> Box(Modifier.width(220.dp)) {
                MiniField(st.doc.formValues[e.name].orEmpty(), { v -> st.change("field-" + e.id) { st.doc.formValues[e.name] = v } },
                    Modifier.fillMaxWidth(), e.name)
            }
            else -> {}
        }
        Chip(td("Genişliğe sığdır"), false) { DocZoom.fitWidth(st) }
        Chip(td("Sayfaya sığdır"), false) { DocZoom.fitPage(st) }
        Chip(td("Dışa aktar"), st.sheet == "export") { st.sheet = "export" }
    }
    Box(Modifier.fillMaxWidth().height(1.dp).background(DocUi.line))
}
