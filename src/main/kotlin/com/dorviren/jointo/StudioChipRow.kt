package com.dorviren.jointo

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A row of StudioChips (and the swatches the panels put beside them). scrollable keeps the chips
 * on one line that scrolls sideways, for long lists such as presets and languages; otherwise the
 * chips wrap onto further lines. The chips carry their own end gap, so the row adds none between
 * them, only 6 dp between wrapped lines.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun StudioChipRow(scrollable: Boolean = false, content: @Composable RowScope.() -> Unit) {
    if (scrollable) {
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    } else {
        FlowRow(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) { content() }
    }
}
