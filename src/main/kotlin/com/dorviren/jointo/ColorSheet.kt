/*
 * Lets the user pick colours from the preset palette swatches or type a hex code, and reports each
 * pick at once. cur is the highlighted colour and the preview, and hex is the field text; pick
 * updates both and calls onPick. Typing only moves the preview. Enter in the field or the add chip
 * commits through pick. The sheet stays open until onClose.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Picks one colour: the colours of the preset palettes ([Palettes.presets]) as swatches, or a hex
 * code typed in. Every pick goes to [onPick] and the sheet stays open, so several colours can be
 * picked in a row; it closes through [onClose].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ColorSheet(initialColor: Int, onPick: (Int) -> Unit, onClose: () -> Unit) {
    // Initial values are taken only on first composition; a later initialColor does not reset
    // them.
    var cur by remember { mutableStateOf(initialColor) }
    var hex by remember { mutableStateOf(hexColor(initialColor)) }
    // Computed once; distinct keeps the first occurrence of a colour shared by several palettes.
    val swatches = remember { Palettes.presets.flatMap { it.colors }.distinct() }
    // Keeps the swatch highlight, the preview and the field text in step with the colour reported
    // to onPick.
    val pick = { c: Int -> cur = c; hex = hexColor(c); onPick(c) }
    JSheet(title = tr("Renk seç"), onDismiss = onClose) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The swatch equal to cur gets a 3 dp selection border; all others get 1 dp.
            for (c in swatches) Box(
                Modifier.size(28.dp).clip(CircleShape).background(Color(c))
                    .border(if (c == cur) 3.dp else 1.dp, if (c == cur) DocUi.sel else DocUi.line, CircleShape)
                    .clickable { pick(c) }
            )
        }
        Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Preview of cur: it follows both swatch picks and any typed code that parses.
            Box(Modifier.size(28.dp).clip(RoundedCornerShape(6.dp)).background(Color(cur)).border(1.dp, DocUi.line, RoundedCornerShape(6.dp)))
            Spacer(Modifier.width(8.dp))
            // A typed code counts once it parses; "#RRGGBB" and "#AARRGGBB" are read.
            MiniField(hex, { hex = it; parseColor(it)?.let { c -> cur = c } }, Modifier.weight(1f), "#RRGGBB",
                onDone = { parseColor(hex)?.let(pick) })
            Spacer(Modifier.width(8.dp))
            // Does the same as pressing Enter in the field: an unparsable code does nothing.
            Chip(tr("Ekle"), false) { parseColor(hex)?.let(pick) }
            Spacer(Modifier.width(8.dp))
            Chip(tr("Kapat"), false, onClick = onClose)
        }
        Text(tr("Onaltılık renk kodu da yazabilirsin."), color = DocUi.muted, fontSize = 11.sp)
    }
}
