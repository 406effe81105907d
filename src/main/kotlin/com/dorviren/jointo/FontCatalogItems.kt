/*
 * Builds the font picker's two Compose views from family lists: a row of quick chips for recent
 * families and lazy list rows for the full catalog. Both mark the selected entry by comparing each
 * family's name with current, and both send taps through pick together with the caller's onPick.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Chips for the ten most recently used families, each drawn in its own face; the current one is tinted. */
@Composable
private fun FlowRowScope.recentFontChips(recent: List<GFamily>, current: String?, onPick: (GFamily) -> Unit) {
    // take keeps the list's own order and never fails on a short list, so three recent families
    // give three chips and an empty list draws nothing.
    recent.take(10).forEach { f ->
        Box(
            modifier = Modifier
                .height(32.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(if (f.name == current) DocUi.sel.copy(alpha = 0.14f) else Color.White)
                .border(1.dp, DocUi.line, RoundedCornerShape(8.dp))
                .clickable { pick(f, onPick) }
                .padding(horizontal = 10.dp),
            contentAlignment = Alignment.Center,
        ) {
            // One line only, so a long family name cannot overflow the fixed 32dp chip height.
            Text(f.name, fontSize = 15.sp, fontFamily = gfontFamily(f), maxLines = 1)
        }
    }
}

/** One row per family, keyed by family name. */
private fun LazyListScope.fontItems(list: List<GFamily>, current: String?, onPick: (GFamily) -> Unit) {
    // Compose needs unique lazy-list keys, so two families with the same name would fail here;
    // name keys also keep each row's state when the list reorders.
    items(
        list,
        key = { it.name },
    ) { f ->
        FontRowItem(f, f.name == current) { pick(f, onPick) }
    }
}
