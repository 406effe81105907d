/*
 * Shows a modal dialog of a fixed size, given in dp, and keeps the shared SheetStack.open count up
 * to date while the modal is on screen. The count is raised in a DisposableEffect when the modal
 * enters composition. The object from DeskModalDisposable() is what Compose runs when the modal
 * leaves, so the raise and its disposal pair up once per showing.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * A fixed-size desk dialog: an icon and title header over the content, which fills the rest of
 * the card. A click outside or Esc calls onDismiss; the modal counts in SheetStack.open while it is
 * shown.
 */
@Composable
fun DeskModal(
    title: String,
    icon: ImageVector,
    width: Dp,
    height: Dp,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Keyed on Unit, so the count is raised once each time the modal enters composition, not on
    // every recomposition.
    DisposableEffect(Unit) {
        SheetStack.open += 1
        DeskModalDisposable()
    }
    val cs = MaterialTheme.colorScheme
    // usePlatformDefaultWidth = false lets the Surface below take the exact width and height
    // passed in, rather than the platform's dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            Modifier.size(width, height),
            shape = JointoShapes.sheet,
            color = cs.surface,
            contentColor = cs.onSurface,
            shadowElevation = 12.dp,
        ) {
            Column {
                Row(
                    Modifier.padding(start = 24.dp, end = 24.dp, top = 20.dp, bottom = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(icon, null, Modifier.size(22.dp), tint = cs.primary)
                    Text(title, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                }
                // The content runs in the Column's scope, so callers can use weight to fill the
                // height left under the header.
                content()
            }
        }
    }
}
