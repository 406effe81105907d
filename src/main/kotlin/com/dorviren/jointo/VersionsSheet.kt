/*
 * Shows the saved versions of a project or drawing in a sheet, with nested sheets for previewing
 * one version and naming it. The EditorState overload builds a VersionHost and hands it to the
 * host-based overload, which does the work. That overload reads History's revision counter,
 * flushing and reloading the list whenever it changes. It keeps two nullable entry states: a
 * non-null preview opens the action sheet and a non-null renaming opens the name sheet.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.*
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun VersionsSheet(state: EditorState, onDismiss: () -> Unit) {
    // Keyed on both the state and the project id, so switching projects within the same state
    // builds a fresh host instead of keeping one tied to the old project.
    val host = remember(state, state.project.id) { state.versionHost() }
    VersionsSheet(host, onDismiss)
}

/** Bir projenin ya da çizimin kayıtlı sürümlerini listeler; önizleme ve adlandırma sheet'lerini açar. */
@Composable
fun VersionsSheet(host: VersionHost, onDismiss: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val id = host.id
    // Reading rev through delegation subscribes this composable to History.rev, so each change
    // recomposes it and re-runs the keyed remember below.
    val rev by History.rev
    // Her revizyon değişiminde bekleyen kayıtlar yazılır ve liste yeniden okunur.
    val list = remember(rev) { History.flush(); History.list(host.kind, id) }
    // Local copy of History.cloudNamed so the switch redraws at once; setCloudNaming writes both
    // together to keep them equal.
    val cloud = remember { mutableStateOf(History.cloudNamed) }
    // Both start as null, which means no nested sheet is shown until an entry is picked.
    val preview = remember { mutableStateOf<History.Entry?>(null) }
    val renaming = remember { mutableStateOf<History.Entry?>(null) }
    // Kind "p" marks a project. Only projects get the cloud switch and the open-as-copy action.
    val project = host.kind == "p"

    JSheet(tr("Sürümler"), tr("Jointo her kayıtta bir sürüm saklar: son bir saatte her kayıt, sonra saatlik ve günlük."), onDismiss) {
        VersionsSheetContent(project, list, cs, host, cloud, onDismiss, preview, renaming)
    }

    // Closing this sheet only clears preview, so the versions list behind it stays open, while
    // VersionActions still gets the outer onDismiss.
    preview.value?.let { entry ->
        JSheet(entry.label(), relativeTime(entry.ts), onDismiss = { preview.value = null }) {
            VersionActions(host, entry, list, onDismiss, preview)
        }
    }

    // The name field starts from the entry's current name, or empty when it has none.
    renaming.value?.let { entry ->
        NameSheet(tr("Sürümü adlandır"), tr("Adı boş bırakırsan sürüm yeniden seyreltilebilir."), tr("Sürüm adı"), tr("Kaydet"),
            initial = entry.name.orEmpty(),
            onDone = { n -> renameVersion(host, id, entry, project, renaming, n) },
        )
    }
}

/**
 * Draws a 32dp rounded square with a centred 16dp icon. Because clip comes before background and
 * clickable, both the tint and the touch ripple follow the 10dp corners.
 */
@Composable
fun IconPill(icon: ImageVector, desc: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .padding(start = 4.dp).size(32.dp).clip(RoundedCornerShape(10.dp))
            .background(JointoPurple.copy(alpha = 0.08f)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, contentDescription = desc, modifier = Modifier.size(16.dp), tint = JointoPurple) }
}
