/*
 * Compose UI for finding vector icons, previewing them, placing them in a document and editing a
 * placed one. IconGlyph parses an SVG string and paints it on a canvas, and the other composables
 * use it for every preview. IconsSheet keeps the query, set filter, style, colour and hover state,
 * and runs a new search whenever a filter changes. A tap in its grid calls insertIcon, which
 * either rewrites the icon being replaced or adds a new element centred on the current page.
 * IconPanel shows a placed icon's name, set and colour, and can reopen the sheet in replace mode
 * through st.sheet.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Tek bir simgenin kutusunda çizimi. */
@Composable
fun IconGlyph(svg: String, color: Int?, modifier: Modifier) {
    // The parse is remembered per svg string, so it runs again only when the string changes and
    // not on every recomposition.
    val vec = remember(svg) { IconLib.vec(svg) }
    Canvas(modifier) {
        // If the string does not parse, nothing is drawn and the box stays empty.
        val v = vec ?: return@Canvas
        val sink = SkiaSink(drawContext.canvas.nativeCanvas, 1f)
        // The icon fills the whole canvas from its origin, and the colour is passed on as given,
        // including null.
        IconLib.draw(v, sink, 0f, 0f, size.width, size.height, color)
    }
}

@Composable
fun IconsSheet(st: DocEditorState, replace: DocIcon? = null) {
    var q by remember { mutableStateOf("") }
    var sets by remember { mutableStateOf<Set<String>?>(null) }
    var style by remember { mutableStateOf(IconStyle.ANY) }
    // Starts with an offline search that has an empty query and no filters, capped at 160 icons,
    // so the grid has content before the first effect finishes.
    var results by remember { mutableStateOf(IconLib.searchOffline("", null, IconStyle.ANY).take(160)) }
    var busy by remember { mutableStateOf(false) }
    var hover by remember { mutableStateOf<IconDef?>(null) }
    // The colour comes from the replaced icon first, then a non-zero document accent, then a fixed
    // dark default. For example, with no icon being replaced and an accent of 0, the default is
    // used.
    var color by remember { mutableStateOf(replace?.color ?: if (st.doc.accent != 0) st.doc.accent else 0xFF1F1B2E.toInt()) }
    // Any change to q, sets or style cancels the running effect and starts a new one.
    LaunchedEffect(q, sets, style) {
        // The 350 ms delay debounces typing, because each keystroke cancels the pending search; a
        // blank query searches at once.
        if (q.isNotBlank()) delay(350)
        busy = true
        // The search runs on the IO dispatcher, and its list replaces the results wholesale.
        results = withContext(Dispatchers.IO) { searchIcons(q, sets, style) }
        busy = false
    }
    // Dismissing the sheet sets st.sheet to null.
    JSheet(td("Simgeler"), td("Material, Lucide, Tabler, Phosphor, Bootstrap, Remix, Heroicons, Font Awesome — vektör, yeniden renklendirilebilir"), { st.sheet = null }) {
        MiniField(q, { q = it.take(60) }, Modifier.fillMaxWidth(), td("Simge ara: ev, ok, yıldız, telefon…"))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Chip(td("Tüm setler"), sets == null) { sets = null }
            IconLib.SETS.forEach { s ->
                Chip(s.short, sets?.contains(s.prefix) == true) {
                    // A null sets value means all sets, so it is treated as empty before toggling.
                    val cur = sets ?: emptySet()
                    val next = if (s.prefix in cur) cur - s.prefix else cur + s.prefix
                    // Removing the last selected prefix turns {x} into null rather than an empty
                    // set, so the "all sets" chip lights up again.
                    sets = next.ifEmpty { null }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            IconStyle.entries.forEach { s -> Chip(s.label, style == s) { style = s } }
            Text(if (busy) td("Aranıyor…") else tdf("%d simge", results.size), color = DocUi.muted, fontSize = 11.sp, modifier = Modifier.padding(start = 8.dp))
        }
        Text(td("Renk"), color = DocUi.muted, fontSize = 11.sp)
        // A null pick is ignored, so the sheet always holds a concrete colour, unlike the panel,
        // which accepts null.
        DocColorRow(color) { if (it != null) color = it }
        Row(Modifier.fillMaxWidth().height(64.dp).clip(RoundedCornerShape(10.dp)).background(Color(0xFFF7F6FB)).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The preview shows the hovered icon, or the first result if nothing is hovered.
            val sel = hover ?: results.firstOrNull()
            if (sel != null) {
                IconGlyph(sel.svg(), color, Modifier.size(48.dp))
                Column(Modifier.padding(start = 12.dp)) {
                    Text(sel.name, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    val set = IconLib.set(sel.prefix)
                    Text(listOfNotNull(set?.name, set?.spdx).joinToString(" · "), color = DocUi.muted, fontSize = 11.sp)
                }
            } else Text(td("Sonuç yok. Çevrimdışıysan yalnızca paketteki simgeler aranır."), color = DocUi.muted, fontSize = 12.sp)
        }
        LazyVerticalGrid(columns = GridCells.Adaptive(56.dp), modifier = Modifier.fillMaxWidth().height(340.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Keys must be unique within results, because the lazy grid uses them to keep each
            // cell's identity.
            items(results, key = { it.id }) { d ->
                Box(
                    Modifier.size(56.dp).clip(RoundedCornerShape(9.dp)).background(if (hover?.id == d.id) DocUi.teal else Color(0xFFF7F9FA)).pointerReachHover { hover = d }.clickable { insertIcon(st, d, color, replace) },
                    contentAlignment = Alignment.Center
                ) { IconGlyph(d.svg(), color, Modifier.size(30.dp)) }
            }
        }
        Text(td("Tıkla: seçili sayfanın ortasına eklenir. Font Awesome simgeleri CC BY 4.0 ile atıf ister (Hakkında › Yazı tipi ve simge lisansları)."), color = DocUi.muted, fontSize = 11.sp)
    }
}

fun insertIcon(st: DocEditorState, d: IconDef, color: Int?, replace: DocIcon? = null) {
    if (replace != null) {
        // Replace mode changes the existing icon's ref, svg and colour in one change, keeping its
        // position and size, and adds no element.
        st.change { replace.ref = d.id; replace.svg = d.svg(); replace.color = color }
        return
    }
    // The page index is clamped into the page list's range.
    val p = st.doc.pages[st.modelPage().coerceIn(0, st.doc.pages.size - 1)]
    // The icon is sized at 16% of the page's shorter side, clamped to 10–60 mm. For example, a
    // 210×297 page gives 33.6 mm, and a 50 mm page gives 8, which is raised to 10.
    val size = (minOf(p.wMm, p.hMm) * 0.16f).coerceIn(10f, 60f)
    val e = IconLib.element(d, 0f, 0f, size, color)
    // Centring uses the element's own w and h, so it happens after creation. With w = 33.6 on a
    // 210 mm page, x = 88.2.
    e.x = (p.wMm - e.w) / 2; e.y = (p.hMm - e.h) / 2
    st.add(e)
}

@Composable
fun IconPanel(st: DocEditorState, e: DocIcon) {
    PanelTitle(td("Simge"))
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconGlyph(e.svg, e.color, Modifier.size(40.dp))
        Column(Modifier.padding(start = 10.dp)) {
            // ref is read as "prefix:name"; if there is no colon, both calls return the whole
            // string.
            Text(e.ref.substringAfter(':'), fontSize = 12.sp, fontWeight = FontWeight.Bold)
            val set = IconLib.set(e.ref.substringBefore(':'))
            Text(set?.let { "${it.name} · ${it.spdx}" } ?: "", color = DocUi.muted, fontSize = 11.sp)
        }
    }
    Text(td("Renk"), color = DocUi.muted, fontSize = 11.sp)
    // null = simgenin kendi renkleri.
    DocColorRow(e.color, true) { st.change("ic" + e.id) { e.color = it } }
    Text(td("Boş renk: simgenin özgün renkleri. Simge vektördür; büyütünce bulanıklaşmaz ve PDF'e yol olarak yazılır."), color = DocUi.muted, fontSize = 11.sp)
    Chip(td("Simgeyi değiştir…"), false) { st.sheet = "icons-replace" }
}
