package com.dorviren.jointo

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import java.io.File

/**
 * The library's "Öğeler" tab: the "QR ekle" card, which opens [QrSheet], over one card per
 * catalog element with its thumbnail ([elementThumbImage]); a tap drops the element on the canvas
 * centre, a drag drops it where it is let go.
 */
@Composable
fun ElementsTab(state: EditorState) {
    var qr by remember { mutableStateOf(false) }
    Text(
        tr("QR ekle"),
        Modifier.fillMaxWidth().clickable { qr = true }.padding(8.dp),
        color = MaterialTheme.colorScheme.primary,
    )
    StudioCaption(tr("Bağlantı gir, keçe çerçeveli QR kodu sahneye gelsin"))
    ElementCatalog.items.forEach { e -> ElementCard(state, e) }
    if (qr) QrSheet(state) { qr = false }
}

@Composable
private fun ElementCard(state: EditorState, e: ElementItem) {
    val thumb by produceState<ImageBitmap?>(null, e.id) { value = elementThumbImage(e) }
    val payload = "el:${e.id}"
    Row(
        Modifier.fillMaxWidth().dragSource(payload, e.label).clickable {
            state.dropPayload(payload, atX = state.project.width / 2f, atY = state.project.height / 2f)
        }.padding(4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(Modifier.size(32.dp)) { thumb?.let { Image(it, null, Modifier.size(32.dp)) } }
        Text(e.label, color = MaterialTheme.colorScheme.onSurface)
    }
}

/**
 * "QR ekle": the link, the frame colour and the preview ([qrSheetPreview]); "Ekle" places the
 * code through [addQr].
 */
@Composable
private fun QrSheet(state: EditorState, onDismiss: () -> Unit) {
    var link by remember { mutableStateOf("") }
    val tint = remember { mutableStateOf(-14738642) }
    val text = ElementArt.normalizeLink(link)
    val preview by produceState<ImageBitmap?>(null, text, tint.value) {
        value = if (text.isEmpty()) null else qrSheetPreview(text, tint)
    }
    JSheet(tr("QR ekle"), tr("Bağlantıyı yaz; kod keçe çerçeveyle sahneye eklenir ve telefonla okutulabilir."), onDismiss) {
        val focus = remember { FocusRequester() }
        LaunchedEffect(Unit) { focus.requestFocus() }
        OutlinedTextField(link, { link = it }, Modifier.fillMaxWidth().focusRequester(focus), singleLine = true)
        StudioCaption(tr("Çerçeve rengi"))
        FxSwatches(tint.value, { tint.value = it }) {
            javax.swing.JColorChooser.showDialog(null, tr("Renk"), java.awt.Color(tint.value, true))?.let { tint.value = it.rgb }
        }
        StudioCaption(tr("QR önizleme"))
        Box(Modifier.size(180.dp).background(MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.Center) {
            preview?.let { Image(it, tr("QR önizleme"), Modifier.size(180.dp)) }
                ?: StudioCaption(tr("Önizleme için bir bağlantı yaz"))
        }
        JChipBtn(tr("Ekle"), text.isNotEmpty(), MaterialTheme.colorScheme, center = true) {
            if (state.addQr(link, tint.value)) onDismiss()
        }
    }
}

/**
 * The colour of a selected catalog element: "Özgün renkler" or a swatch colour, set on its copies
 * in every frame through [setImageTint]. White felt elements take the colour.
 */
@Composable
fun ElementTintSection(state: EditorState, el: ImageEl, pickColor: (Int, (Int) -> Unit) -> Unit) {
    // Catalog elements are copied into the project as "<project>-el-<id>.webp" (ElementCatalog.materialize).
    state.tick
    if (el.frame != null || !File(el.path).name.contains("-el-")) return
    StudioCaption(tr("Renk"))
    JChipBtn(tr("Özgün renkler"), el.tint == 0, MaterialTheme.colorScheme) { state.setImageTint(el, 0) }
    FxSwatches(el.tint, { state.setImageTint(el, it) }) { pickColor(el.tint) { c -> state.setImageTint(el, c) } }
}
