/*
 * Builds the PDF editor's tool area: a horizontally scrolling row of annotation tool toggles,
 * shape and stamp dropdowns, colour swatches, find and page-grid toggles and four named menus,
 * then a divider, the insert bar, an optional find bar and a hint strip. The tool choice, colours
 * and find state live on the PdfToolsUi object taken from the editor state. Every button reads
 * that object to show its active look, and its callback writes back to it through pick, pickText,
 * colors, findOpen or grid. Local remembered values only track which dropdown or menu is open.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import com.dorviren.jointo.icons.filled.Handyman
import com.dorviren.jointo.icons.filled.Highlight
import com.dorviren.jointo.icons.filled.NearMe
import com.dorviren.jointo.icons.filled.TextFields

// Tool strip of the PDF editor: annotation tools, colour swatches, search, page menus
// and a hint line for the active tool.
@Composable
fun PdfToolsBar(st: DocEditorState, layout: List<LPage>) {
    // ts is read again on each recomposition, so the buttons always reflect the latest tool state
    // that the callbacks below write.
    val ts = PdfToolsUi.of(st)
    // shapes and stamps are the open flags of the two dropdowns and are reset to false by
    // dismissal or by an item click.
    val shapes = remember { mutableStateOf(false) }
    val stamps = remember { mutableStateOf(false) }
    // A single key is shared by all four menuBtn calls, with null meaning no menu is open, so
    // setting one key replaces any other.
    val menu = remember { mutableStateOf<String?>(null) }
    // horizontalScroll lets the row overflow a narrow window instead of squeezing the buttons.
    Row(
        Modifier.fillMaxWidth().height(44.dp).background(DocUi.panel)
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(td("Yorum"), Modifier.padding(end = 4.dp), color = DocUi.muted, fontSize = 11.sp,
            fontWeight = FontWeight.ExtraBold)
        // Select shows as active only when neither an annotation kind nor the text tool is chosen;
        // clicking it passes null to pick.
        TipBtn(Icons.Filled.NearMe, td("Seç"), ts.tool == null && !ts.textTool) { ts.pick(null) }
        TipBtn(PdfIcons.textFormat, td("Metin seç (kopyala, vurgula)"), ts.textTool) {
            // Clicking the text tool while it is active drops back to select, so the button works
            // as a toggle.
            if (ts.textTool) ts.pick(null) else ts.pickText()
        }
        PdfSep()
        // Each annotation button toggles: clicking it while its kind is active picks null,
        // otherwise it picks that kind, e.g. clicking Highlight while HIGHLIGHT is active returns
        // to select.
        TipBtn(Icons.Filled.Highlight, td("Vurgula"), ts.tool == AnnotKind.HIGHLIGHT) {
            ts.pick(if (ts.tool == AnnotKind.HIGHLIGHT) null else AnnotKind.HIGHLIGHT)
        }
        TipBtn(PdfIcons.formatUnderlined, td("Altını çiz"), ts.tool == AnnotKind.UNDERLINE) {
            ts.pick(if (ts.tool == AnnotKind.UNDERLINE) null else AnnotKind.UNDERLINE)
        }
        TipBtn(PdfIcons.formatStrikethrough, td("Üstünü çiz"), ts.tool == AnnotKind.STRIKE) {
            ts.pick(if (ts.tool == AnnotKind.STRIKE) null else AnnotKind.STRIKE)
        }
        PdfSep()
        TipBtn(PdfIcons.stickyNote2, td("Yapışkan not"), ts.tool == AnnotKind.NOTE) {
            ts.pick(if (ts.tool == AnnotKind.NOTE) null else AnnotKind.NOTE)
        }
        TipBtn(PdfIcons.draw, td("Kalem"), ts.tool == AnnotKind.INK) {
            ts.pick(if (ts.tool == AnnotKind.INK) null else AnnotKind.INK)
        }
        Box {
            val shapeKinds = listOf(AnnotKind.RECT, AnnotKind.ELLIPSE, AnnotKind.LINE, AnnotKind.ARROW)
            // The trigger icon mirrors the chosen shape; RECT and any non-shape tool fall to the
            // blank box icon. The button is active for any of the four shape kinds, and clicking
            // it only opens the menu, never deselects.
            TipBtn(when (ts.tool) {
                AnnotKind.ELLIPSE -> PdfIcons.outlinedCircle
                AnnotKind.LINE -> PdfIcons.horizontalRule
                AnnotKind.ARROW -> PdfIcons.arrowRightAlt
                else -> PdfIcons.checkBoxOutlineBlank
            }, td("Şekiller"), ts.tool in shapeKinds, text = "▾") { shapes.value = true }
            // Each item picks its kind unconditionally and closes the menu, so choosing the
            // current shape again keeps it selected.
            DropdownMenu(shapes.value, onDismissRequest = { shapes.value = false }) {
                listOf(AnnotKind.RECT to PdfIcons.checkBoxOutlineBlank, AnnotKind.ELLIPSE to PdfIcons.outlinedCircle,
                    AnnotKind.LINE to PdfIcons.horizontalRule, AnnotKind.ARROW to PdfIcons.arrowRightAlt
                ).forEach { (k, ic) ->
                    DropdownMenuItem(
                        text = { Icon(ic, null, Modifier.size(18.dp), tint = DocUi.sel) },
                        onClick = { ts.pick(k); shapes.value = false },
                    )
                }
            }
        }
        TipBtn(Icons.Filled.TextFields, td("Metin kutusu"), ts.tool == AnnotKind.TEXTBOX) {
            ts.pick(if (ts.tool == AnnotKind.TEXTBOX) null else AnnotKind.TEXTBOX)
        }
        TipBtn(PdfIcons.outlinedChatBubbleOutline, td("Belirtme çizgisi"), ts.tool == AnnotKind.CALLOUT) {
            ts.pick(if (ts.tool == AnnotKind.CALLOUT) null else AnnotKind.CALLOUT)
        }
        Box {
            // The stamp button only opens its menu; StampMenuContent receives the same open flag
            // as the menu.
            TipBtn(PdfIcons.approval, td("Damga"), ts.tool == AnnotKind.STAMP, text = "▾") { stamps.value = true }
            DropdownMenu(stamps.value, onDismissRequest = { stamps.value = false }) {
                StampMenuContent(ts, st, stamps)
                // The upload item closes the menu before calling DocActions.addImage.
                DropdownMenuItem(
                    leadingIcon = { Icon(PdfIcons.addAPhoto, null, Modifier.size(16.dp), tint = DocUi.sel) },
                    text = { Text(td("İmza/görsel yükle…")) },
                    onClick = { stamps.value = false; DocActions.addImage(st) },
                )
            }
        }
        // Colour swatches for the active tool; text selection colours highlights
        val k = ts.tool ?: if (ts.textTool) AnnotKind.HIGHLIGHT else null
        // Swatches are hidden when no kind applies and for STAMP; with only the text tool active,
        // k is HIGHLIGHT, so a swatch click sets the highlight colour.
        if (k != null && k != AnnotKind.STAMP) {
            PdfSep()
            // The swatch equal to colorOf(k) gets a 2dp border in the selection colour. A click
            // stores the colour in ts.colors under k, so each kind keeps its own colour.
            PdfToolsUi.COLORS.forEach { c ->
                val cur = ts.colorOf(k) == c
                Box(Modifier.padding(horizontal = 2.dp).size(20.dp).clip(androidx.compose.foundation.shape.CircleShape)
                    .background(androidx.compose.ui.graphics.Color(c))
                    .border(if (cur) 2.dp else 1.dp, if (cur) DocUi.sel else DocUi.line,
                        androidx.compose.foundation.shape.CircleShape)
                    .clickable { ts.colors[k] = c })
            }
        }
        Spacer(Modifier.width(18.dp))
        PdfSep()
        TipBtn(Icons.Default.Search, td("Bul") + " (⌘F)", ts.findOpen, text = td("Bul")) {
            // Opening the bar increments findFocus, giving a new value on every opening, including
            // reopenings.
            ts.findOpen = !ts.findOpen; if (ts.findOpen) ts.findFocus++
        }
        // This button only sets grid to true and has no toggle-off path here.
        TipBtn(PdfIcons.viewModule, td("Sayfaları düzenle"), ts.grid,
            text = td("Sayfaları düzenle")) { ts.grid = true }
        menuBtn(st, Icons.Filled.Handyman, td("Araçlar"), "tools", menu.value) { menu.value = it }
        menuBtn(st, PdfIcons.fileDownload, td("Dönüştür"), "convert", menu.value) { menu.value = it }
        menuBtn(st, Icons.Default.Lock, td("Koru"), "protect", menu.value) { menu.value = it }
        menuBtn(st, PdfIcons.verifiedUser, td("İmzala"), "sign", menu.value) { menu.value = it }
    }
    // One-pixel divider under the tool row.
    Box(Modifier.fillMaxWidth().height(1.dp).background(DocUi.line))
    DocInsertBar(st)
    // The find bar is present only while findOpen is true, which the Bul button toggles.
    if (ts.findOpen) FindBar(st, ts)
    // Cases are checked in order: text tool, then any kind whose markup flag is true, then INK,
    // NOTE or STAMP, then CALLOUT, then any other tool, e.g. RECT gets the drag-to-draw hint.
    // Select yields null and hides the strip.
    val hint = when {
        ts.textTool -> td("Metni seçmek için sürükleyin · ⌘C kopyalar")
        ts.tool?.markup == true -> td("İşaretlemek için metnin üzerinde sürükleyin · Esc: bitir")
        ts.tool == AnnotKind.INK -> td("Çizmek için sürükleyin · Esc: bitir")
        ts.tool == AnnotKind.NOTE || ts.tool == AnnotKind.STAMP -> td("Yerleştirmek için sayfaya tıklayın")
        ts.tool == AnnotKind.CALLOUT -> td("İşaret edilecek noktadan kutunun yerine sürükleyin")
        ts.tool != null -> td("Çizmek için sayfada sürükleyin")
        else -> null
    }
    if (hint != null) Row(Modifier.fillMaxWidth().background(androidx.compose.ui.graphics.Color(0xFFF4F1FF))
        .padding(horizontal = 14.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(hint, Modifier.weight(1f), color = DocUi.sel, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        // Bitti clears the tool with pick(null), the same call the select button makes.
        Text(td("Bitti"), Modifier.clip(RoundedCornerShape(6.dp)).clickable { ts.pick(null) }
            .padding(horizontal = 6.dp, vertical = 2.dp), color = DocUi.sel,
            fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}
