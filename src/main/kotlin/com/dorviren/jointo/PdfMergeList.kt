/*
 * Renders the scrollable list of files queued in the PdfMerge object: a header row, then one row
 * per entry with a thumbnail, name, page count, a page-range field, size, and move-up, move-down
 * and delete buttons. All state is read from PdfMerge (items and sel) and changed through its move
 * and remove methods or through toggleSel, so recomposition follows those changes.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MergeList() {
    val m = PdfMerge; val cs = MaterialTheme.colorScheme
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 28.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The header pads by 10dp like each row, and its fixed widths line up with the row's
        // columns: 56dp covers the 44dp thumbnail plus its 12dp spacer, and 170dp and 80dp match
        // the range box and size text.
        Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Spacer(Modifier.width(56.dp))
            Text(td("Ad"), Modifier.weight(1f), color = cs.onSurfaceVariant, fontSize = 12.sp)
            Text(td("Sayfalar"), Modifier.width(170.dp), color = cs.onSurfaceVariant, fontSize = 12.sp)
            Text(td("Boyut"), Modifier.width(80.dp), color = cs.onSurfaceVariant, fontSize = 12.sp)
            Spacer(Modifier.width(96.dp))
        }
        // Iterates a copy of items, so the index i captured by each click handler is the entry's
        // position at composition time.
        m.items.toList().forEachIndexed { i, item ->
            val selected = m.sel.contains(item)
            // A selected row gets a 10% alpha MergeBlue tint. Clicking anywhere on the row outside
            // the buttons and the field calls toggleSel with false as its second argument.
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                    .background(if (selected) MergeBlue.copy(alpha = 0.10f) else cs.surface)
                    .clickable { toggleSel(item, false) }.padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Thumb(item, Modifier.size(44.dp).border(1.dp, cs.outline.copy(alpha = 0.5f)).background(Color.White))
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(item.name, fontWeight = FontWeight.SemiBold, fontSize = 14.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(tdf("%d sayfa", item.pages), color = cs.onSurfaceVariant, fontSize = 11.sp)
                }
                Box(Modifier.width(170.dp).padding(end = 10.dp)) {
                    // Image entries have no editable range and show a fixed label instead of the
                    // field.
                    if (item.image) Text(td("T\u00fcm\u00fc"), color = cs.onSurfaceVariant, fontSize = 13.sp)
                    else {
                        Box(Modifier.fillMaxWidth().height(32.dp).clip(RoundedCornerShape(6.dp))
                            .border(1.dp, cs.outline, RoundedCornerShape(6.dp)).padding(horizontal = 8.dp),
                            contentAlignment = Alignment.CenterStart) {
                            // Each edit goes through item.filterRange rather than being assigned
                            // directly, so the field shows whatever range that method stores.
                            BasicTextField(item.range, { item.filterRange(it) }, Modifier.fillMaxWidth(),
                                textStyle = TextStyle(color = cs.onSurface, fontSize = 13.sp), singleLine = true)
                            // This placeholder is drawn over the field only while the range is
                            // empty. For a 12-page file it shows the page span 1-12.
                            if (item.range.isEmpty()) Text(tdf("T\u00fcm\u00fc (1-%d)", item.pages),
                                color = cs.onSurfaceVariant.copy(alpha = 0.7f), fontSize = 13.sp)
                        }
                    }
                }
                Text(humanSize(item.size), color = cs.onSurfaceVariant, fontSize = 12.sp, modifier = Modifier.width(80.dp))
                // The up arrow is disabled and dimmed to 0.3 alpha on the first row. The down
                // arrow does the same on the last row: with 3 items, i = 2 fails 2 < 2. Both
                // checks read the live items.size.
                Icon(Icons.Default.KeyboardArrowUp, td("Yukar\u0131"), Modifier.size(30.dp).clip(RoundedCornerShape(6.dp)).clickable(enabled = i > 0) { m.move(i, i - 1) }.padding(4.dp).alpha(if (i > 0) 1f else 0.3f))
                Icon(Icons.Default.KeyboardArrowDown, td("A\u015fa\u011f\u0131"), Modifier.size(30.dp).clip(RoundedCornerShape(6.dp)).clickable(enabled = i < m.items.size - 1) { m.move(i, i + 1) }.padding(4.dp).alpha(if (i < m.items.size - 1) 1f else 0.3f))
                // remove takes a list, so the single entry is wrapped in one.
                Icon(Icons.Default.Delete, td("Kald\u0131r"), Modifier.size(30.dp).clip(RoundedCornerShape(6.dp)).clickable { m.remove(listOf(item)) }.padding(5.dp), tint = JointoDanger)
            }
        }
    }
}

/**
 * Accent color used only for the selected-row tint.
 */
private val MergeBlue = Color(0xFF6C4DF5)
