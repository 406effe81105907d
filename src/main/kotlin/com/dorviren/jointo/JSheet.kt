package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * The modal sheet of the app: a white card with the sheet corner over a dimmed window, a bold title,
 * an optional muted subtitle and then the content, which scrolls when it is taller than the window.
 * A click outside or Esc calls onDismiss. While the sheet is open it counts in SheetStack.open, so
 * the editors' key handlers stand down.
 */
@Composable
fun JSheet(
    title: String = "",
    subtitle: String? = null,
    onDismiss: () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    DisposableEffect(Unit) {
        SheetStack.open += 1
        JSheetDispose()
    }
    val cs = MaterialTheme.colorScheme
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            Modifier.width(520.dp).heightIn(max = 760.dp),
            shape = JointoShapes.sheet,
            color = cs.surface,
            contentColor = cs.onSurface,
            shadowElevation = 12.dp,
        ) {
            Column(
                Modifier.verticalScroll(rememberScrollState()).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                if (title.isNotEmpty() || subtitle != null) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        if (title.isNotEmpty()) Text(title, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                        if (subtitle != null) Text(subtitle, fontSize = 13.sp, lineHeight = 18.sp, color = cs.onSurfaceVariant)
                    }
                }
                content()
            }
        }
    }
}
