/*
 * Renders one selectable row of a font catalogue list: the family name drawn in its own typeface
 * when one is available, a summary line, a downloaded check mark, a favourite star toggle and a
 * download progress bar or failure message. Values from FontCatalog and FontCatalogNet are cached
 * with remember, keyed on the revision counters, so favourite and local status are recomputed only
 * when those counters change. A click on the row calls onClick, while a click on the star flips
 * the favourite through FontCatalog.setFavourite.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun FontRowItem(f: GFamily, on: Boolean, onClick: () -> Unit) {
    // When no progress entry exists for this family name, prog is null and the whole area below
    // the row is left out.
    val prog = FontCatalogNet.progress[f.name]
    // When fam is null, the name is drawn in the default font and the muted colour.
    val fam = gfontFamily(f)
    // The favourite flag is re-read only when previewRev changes, so a favourite change that
    // leaves that counter untouched keeps showing the old star.
    val fav = remember(FontCatalog.previewRev.intValue) { FontCatalog.isFavourite(f.name) }
    // True when at least one weight of the family is stored locally.
    val local = remember(FontCatalog.rev.intValue) { FontCatalogNet.localWeights(f).isNotEmpty() }
    // Selection thickens the border from 1dp to 2dp and tints the background with sel at 10%
    // alpha; clip comes before background so the fill follows the rounded corners.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
        .background(if (on) DocUi.sel.copy(alpha = .10f) else Color.White)
        .border(if (on) 2.dp else 1.dp, if (on) DocUi.sel else DocUi.line, RoundedCornerShape(12.dp))
        .clickable(onClick = onClick)
        .padding(horizontal = 12.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column all remaining width, keeping the icons at the right
            // edge and letting long names ellipsize.
            Column(Modifier.weight(1f)) {
                Text(
                    f.name, color = if (fam != null) DocUi.ink else DocUi.muted, fontSize = 22.sp,
                    fontFamily = fam ?: FontFamily.Default,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                // listOfNotNull drops the absent flags, so a static non-Turkish family with 4
                // weights shows only its category label and the weight count, joined by a dot.
                Text(
                    listOfNotNull(
                        f.cat.label,
                        tdf("%d kalınlık", f.weights.size),
                        if (f.turkish) td("Türkçe") else null,
                        if (f.variable) td("Değişken") else null
                    ).joinToString(" · "),
                    color = DocUi.muted, fontSize = 11.sp, maxLines = 1
                )
            }
            if (local) Icon(
                Icons.Default.Check, td("İndirildi"), tint = Color(0xFF2E9E6A),
                modifier = Modifier.size(18.dp)
            )
            // Keyed on f and fav so the lambda captures the current flag; each click writes its
            // negation.
            val onFav = remember(f, fav) {
                { FontCatalog.setFavourite(f.name, !fav) }
            }
            // The 30dp box gives the 18dp star a larger tap target with its own click handler,
            // separate from the row's onClick.
            Box(
                Modifier.padding(start = 6.dp).size(30.dp).clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onFav),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Default.Star, td("Favori"),
                    tint = if (fav) Color(0xFFF5B400) else DocUi.line, modifier = Modifier.size(18.dp)
                )
            }
        }
        // A negative progress value marks a failed download.
        prog?.let { p ->
            if (p < 0f) Text(
                td("İndirilemedi — çevrimdışı olabilirsin; yeniden denemek için tıkla."),
                color = Color(0xFFD8345F), fontSize = 11.sp
            )
            else LinearProgressIndicator(
                { p },
                Modifier.fillMaxWidth().padding(top = 4.dp).height(3.dp), color = DocUi.sel
            )
        }
    }
}
