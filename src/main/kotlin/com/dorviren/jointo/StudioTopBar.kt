/*
 * Builds a full-width, 52 dp high row of studio controls and tells everything inside it, through
 * LocalTopBarCompact, whether the window is narrow. Menu, home, save and export forward to the
 * StudioActions callbacks. Undo and redo act on the EditorState directly, and their enabled state
 * comes from its canUndo and canRedo flags. The project name takes the spare width between the
 * left-hand buttons and the right-hand group.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The studio's own top bar, for windows whose menu bar the custom title bar collapses: the menus,
 * home, undo, redo and save on the left, the project's name, then auto-animate, work together,
 * comments and export. Narrower than 900 dp its buttons show only their icons
 * ([LocalTopBarCompact]).
 */
@Composable
fun StudioTopBar(actions: StudioActions, state: EditorState) {
    BoxWithConstraints(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface)) {
        // The compact flag is recomputed from the measured width on each layout pass, so nested
        // buttons read true at 899 dp and false at 900 dp.
        CompositionLocalProvider(LocalTopBarCompact provides (maxWidth < 900.dp)) {
            Row(
                Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                StudioMenuButton(actions)
                // Back and save pass the action lambdas straight through, so what they do is
                // decided entirely by StudioActions.
                IconButton(onClick = actions.close) { Icon(Icons.AutoMirrored.Filled.ArrowBack, tr("Ana sayfaya dön")) }
                // A disabled IconButton ignores clicks, so undo runs only when canUndo was true at
                // the last composition; redo follows the same rule with canRedo.
                IconButton(onClick = { state.undo() }, enabled = state.canUndo) { Icon(Icons.AutoMirrored.Filled.Undo, tr("Geri al")) }
                IconButton(onClick = { state.redo() }, enabled = state.canRedo) { Icon(Icons.AutoMirrored.Filled.Redo, tr("İleri al")) }
                IconButton(onClick = actions.save) { Icon(Icons.Default.Save, tr("Kaydet")) }
                // Reading tick makes the name follow a rename (the project settings sheet).
                Text(
                    state.tick.let { state.project.name }, Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.ExtraBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // Everything after the weighted name text is pushed against the right edge of the
                // row.
                AutoAnimateButton(state)
                ComposableSingletonsCollabUi.collabButtonLambda()
                ComposableSingletonsCollabUi.commentsToggleLambda()
                // compact = true is passed whatever the window width, independent of
                // LocalTopBarCompact.
                GradientButton(tr("Dışa aktar"), icon = Icons.Default.IosShare, compact = true, onClick = actions.export)
            }
        }
    }
}
