package com.dorviren.jointo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor

/**
 * The data tab of the chart sheet: a table with one row per category (label + one value per
 * series) and a header of series names, filled by typing, by pasting cells copied from Excel or
 * by importing a CSV / XLSX file. Every change goes through [edit]. The cell boxes keep the text
 * as typed and are rebuilt only when [gen] changes: pasting, importing or adding / removing a row
 * or a series replaces the table, so those call [onReset]. [onNote] reports the outcome.
 */
@Composable
fun DataEditor(
    spec: ChartSpec,
    gen: Int,
    onReset: () -> Unit,
    onNote: (String?) -> Unit,
    edit: (ChartSpec.() -> Unit) -> Unit,
) {
    // A value as its cell shows it: empty for a missing value, whole numbers without ".0".
    fun cellText(x: Double): String = when {
        x.isNaN() -> ""
        x == Math.floor(x) && Math.abs(x) < 1e15 -> x.toLong().toString()
        else -> x.toString()
    }

    // Imported data replaces the whole table in one edit.
    fun load(d: ChartData?, what: String) {
        if (d == null) { onNote(tdf("%s okunamadı: tablo bulunamadı", what)); return }
        edit { data = d }
        onReset()
        onNote(tdf("%s: %d satır, %d seri", what, d.rows.size, d.series.size))
    }

    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        SmallChip(td("Excel'den yapıştır"), false) {
            val text = runCatching {
                Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as? String
            }.getOrNull()
            if (text.isNullOrBlank()) onNote(td("Pano boş"))
            else load(ChartImport.fromText(text), td("Yapıştırıldı"))
        }
        SmallChip(td("CSV / XLSX içe aktar"), false) {
            FileDialogs.open(td("Veri dosyası"), ChartImport.EXT)?.let { load(ChartImport.fromFile(it), it.name) }
        }
        SmallChip(td("+ Satır"), false) {
            // The same 200-row cap as an import.
            if (spec.data.rows.size >= 200) return@SmallChip
            edit {
                data.rows.add(ChartRow("", MutableList(data.series.size) { Double.NaN }))
            }
            onReset()
        }
        SmallChip(td("+ Seri"), false) {
            edit {
                data.series.add(trf("Seri %d", data.series.size + 1))
                data.normalize()
            }
            onReset()
        }
    }

    key(gen) {
        Column(
            Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Header: the label column, then one name box per series.
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(td("Etiket"), Modifier.width(120.dp), fontSize = 11.sp, color = DocUi.muted)
                spec.data.series.forEachIndexed { s, name ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        var text by remember { mutableStateOf(name) }
                        MiniField(text, { v -> text = v; edit { data.series[s] = v } }, Modifier.width(96.dp))
                        // The last series stays: a chart needs at least one.
                        if (spec.data.series.size > 1) Text(
                            "×",
                            Modifier.clickable {
                                edit {
                                    data.series.removeAt(s)
                                    data.rows.forEach { r -> if (s < r.v.size) r.v.removeAt(s) }
                                }
                                onReset()
                            }.padding(horizontal = 4.dp),
                            color = DocUi.danger, fontSize = 14.sp,
                        )
                    }
                }
            }
            spec.data.rows.forEachIndexed { r, row ->
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The boxes keep the text as typed, so "1," can be typed on the way to "1,5".
                    var label by remember { mutableStateOf(row.label) }
                    MiniField(label, { v -> label = v; edit { data.rows[r].label = v } }, Modifier.width(120.dp))
                    row.v.forEachIndexed { s, x ->
                        var text by remember { mutableStateOf(cellText(x)) }
                        MiniField(text, { v ->
                            text = v
                            // The decimal mark is read from the cell itself, else from the language.
                            val n = ChartImport.parseNumber(v, ChartImport.detectComma(listOf(listOf(v))))
                            edit { data.rows[r].v[s] = n }
                        }, Modifier.width(96.dp))
                        // Lines the values up under the series names and their "×".
                        if (spec.data.series.size > 1) Spacer(Modifier.width(14.dp))
                    }
                    Text(
                        "×",
                        Modifier.clickable { edit { data.rows.removeAt(r) }; onReset() }.padding(horizontal = 4.dp),
                        color = DocUi.danger, fontSize = 14.sp,
                    )
                }
            }
        }
    }
}
