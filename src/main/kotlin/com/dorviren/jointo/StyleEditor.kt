package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The style tab of the chart sheet: titles, drawing style, palette and the legend / value label /
 * grid / texture switches, each applied through [edit]. In slide documents ([slides]) it also
 * offers the grow-in animation: [grow] and [growDur] are staged by the sheet and changed through
 * [setGrow], so they are saved with the spec.
 */
@Composable
fun StyleEditor(
    spec: ChartSpec,
    grow: Boolean,
    growDur: Float,
    setGrow: (Boolean, Float) -> Unit,
    slides: Boolean,
    edit: (ChartSpec.() -> Unit) -> Unit,
) {
    Column(
        Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        MiniField(spec.title, { v -> edit { title = v } }, Modifier.fillMaxWidth(), label = td("Başlık"))
        // Axis titles only where the chart has axes.
        if (spec.type.axes) {
            MiniField(spec.xTitle, { v -> edit { xTitle = v } }, Modifier.fillMaxWidth(), label = td("X ekseni başlığı"))
            MiniField(spec.yTitle, { v -> edit { yTitle = v } }, Modifier.fillMaxWidth(), label = td("Y ekseni başlığı"))
        }

        Text(td("Stil"), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            ChartStyle.entries.forEach { s -> SmallChip(s.label, spec.style == s) { edit { style = s } } }
        }
        Text(td("Palet"), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Picking a palette drops custom colours, so the palette shows as picked.
            ChartPalette.entries.forEach { p -> SmallChip(p.label, spec.palette == p) { edit { palette = p; colors = null } } }
        }

        ToggleRow(td("Gösterge"), spec.legend, { v -> edit { legend = v } })
        ToggleRow(td("Değer etiketleri"), spec.values, { v -> edit { values = v } })
        if (spec.type.axes) ToggleRow(td("Kılavuz çizgileri"), spec.grid, { v -> edit { grid = v } })
        ToggleRow(td("Keçe dokusu"), spec.texture, { v -> edit { texture = v } })

        if (slides) {
            ToggleRow(td("Büyüyerek gelsin"), grow, { v -> setGrow(v, growDur) },
                td("Sunumda çizelge dikiş dikiş büyüyerek belirir"))
            if (grow) FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf(0.6f, 1.2f, 2f, 3f).forEach { d ->
                    SmallChip(tdf("%.1f sn", d), growDur == d) { setGrow(true, d) }
                }
            }
        }
    }
}
