package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * JSheet for content that needs room side by side (the recording studio, the chart data table):
 * the same card, title and subtitle, at the given width. Unlike JSheet it does not scroll: its
 * content lays out columns that fill the height and scroll on their own. A click outside or Esc
 * calls onDismiss, and the sheet counts in SheetStack.open while it is shown.
 */
@Composable
fun WideSheet(
    title: String,
    subtitle: String?,
    onDismiss: () -> Unit,
    width: Dp = 860.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    DisposableEffect(Unit) {
        SheetStack.open += 1
        JSheetDispose()
    }
    val cs = MaterialTheme.colorScheme
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            Modifier.width(width).heightIn(max = 820.dp),
            shape = JointoShapes.sheet,
            color = cs.surface,
            contentColor = cs.onSurface,
            shadowElevation = 12.dp,
        ) {
            Column(
                Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(title, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                    if (subtitle != null) Text(subtitle, fontSize = 13.sp, lineHeight = 18.sp, color = cs.onSurfaceVariant)
                }
                content()
            }
        }
    }
}
