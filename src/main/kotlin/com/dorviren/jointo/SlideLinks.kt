/*
 * Shows a chart editing sheet in Compose and wires the chart renderer hook. The sheet copies the
 * chart's stored spec and its slide grow animation into local state, so edits, tab switches and
 * preview renders only touch those copies. Each change re-renders a preview bitmap on a background
 * dispatcher. Nothing is written to the document until the apply button, which writes the spec and
 * the animation together inside one st.change call.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.max

/** Sheet for editing a chart's data and style. */
@Composable
fun DocChartSheet(st: DocEditorState, c: DocChart) {
    // Keyed on c.id, so opening a different chart resets the staged spec; if specOf yields null,
    // editing starts from a fresh BAR spec.
    var spec by remember(c.id) {
        mutableStateOf(DocChartLink.specOf(c.spec) ?: ChartSpec.create(ChartType.BAR))
    }
    // rev is a preview key next to spec, and every edit bumps it, so each edit starts a new render
    // even when the new spec compares equal to the old one.
    var rev by remember { mutableIntStateOf(0) }
    // gen is advanced only through the callback handed to DataEditor.
    var gen by remember { mutableIntStateOf(0) }
    var tab by remember { mutableIntStateOf(0) }      // 0 = data, 1 = style
    // Set by DataEditor through its callback and shown in muted text under the preview.
    var note by remember { mutableStateOf<String?>(null) }
    val slides = st.doc.kind == "slides"
    var grow by remember(c.id) {     // staged, like the spec — Uygula applies both
        // Starts true only in a slides document whose stored animation for this chart uses the
        // STITCH preset; a chart with no animation starts false.
        mutableStateOf(
            slides && SlideAnims.of(st.doc, c.id)?.preset == AnimPreset.STITCH
        )
    }
    var growDur by remember(c.id) {
        // Falls back to 1.2 when the chart has no stored animation.
        mutableStateOf(SlideAnims.of(st.doc, c.id)?.dur ?: 1.2f)
    }
    val preview by produceState<ImageBitmap?>(null, rev, spec) {
        // Scales the chart so its longer side becomes 560, e.g. a 800×400 chart gives k = 0.7 and
        // a 560×280 render; the value stays null, and the box empty, until the first render
        // returns.
        val k = 560f / max(c.w, c.h)
        value = withContext(Dispatchers.Default) { renderChartPreview(c, k, spec) }
    }

    fun edit(f: ChartSpec.() -> Unit) {
        // Mutations run on copy() rather than on the current spec, and reassigning spec is what
        // lets Compose see the change.
        spec = spec.copy().apply(f)
        rev++
    }

    WideSheet(
        td("Çizelge verisi"),
        td("Verini tabloya yaz, Excel'den yapıştır ya da CSV / XLSX dosyası içe aktar."),
        { st.sheet = null }
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            // live preview + type
            Column(
                modifier = Modifier.width(380.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Box(
                    Modifier.fillMaxWidth()
                        .aspectRatio((c.w / c.h).coerceIn(0.6f, 2.4f))
                        .clip(RoundedCornerShape(16.dp))
                        .background(
                            Brush.linearGradient(
                                listOf(Color(0xFFF4F1FA), Color(0xFFEFF8F6))
                            )
                        )
                        .padding(12.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    preview?.let {
                        Image(
                            it,
                            td("Çizelge"),
                            Modifier.fillMaxSize()
                        )
                    }
                }
                note?.let { Text(it, color = DocUi.muted, fontSize = 11.sp) }
                Text(td("Tür"), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    ChartType.entries.forEach { t ->
                        SmallChip(t.label, spec.type == t) {
                            edit {
                                type = t
                                // Scatter needs at least two series, so an "X" series is inserted
                                // at the front when fewer exist; normalize then runs after every
                                // type switch.
                                if (t == ChartType.SCATTER && data.series.size < 2) {
                                    data.series.add(0, "X")
                                }
                                data.normalize()
                            }
                        }
                    }
                }
            }
            // data / style
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    SmallChip(td("Veri"), tab == 0) { tab = 0 }
                    SmallChip(
                        td("Görünüm"),
                        tab == 1
                    ) { tab = 1 }
                }
                if (tab == 0) {
                    // Passing ::edit routes data edits through the same copy-and-bump path as the
                    // type chips.
                    DataEditor(spec, gen, { gen++ }, { note = it }, ::edit)
                } else {
                    StyleEditor(
                        spec, grow, growDur,
                        setGrow = { g, d -> grow = g; growDur = d },
                        slides = slides,
                        edit = ::edit
                    )
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Spacer(Modifier.weight(1f))
            TonalButton(
                td("Vazgeç"),
                Modifier.width(150.dp)
            ) { st.sheet = null }
            GradientButton(
                td("Uygula"),
                Modifier.width(190.dp),
                enabled = spec.data.rows.isNotEmpty()
            ) {
                // The spec write and the animation update share one change block, and the
                // animation is only written for slides documents.
                st.change {
                    c.spec = spec.toJson()
                    if (slides) SlideAnims.setGrow(st.doc, c.id, grow, growDur)
                }
                // Closes the sheet only after the change has been recorded.
                st.sheet = null
            }
        }
    }
}

/**
 * Joins the renderers that live above the document model to its hooks: charts are drawn by
 * [DocChartLink] through [DocCharts.renderer]. The hooks are set once, when the object is first used.
 */
object SlideLinks {
    init {
        // Installs DocChartLink.render as the chart renderer the moment the object is first
        // touched.
        DocCharts.renderer = DocChartLink::render
    }

    /** Touching the object runs [init]; layout calls this before it draws. */
    fun ensure() {}
}
