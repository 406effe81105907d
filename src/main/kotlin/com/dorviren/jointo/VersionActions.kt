package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorviren.jointo.icons.filled.ContentCopy
import com.dorviren.jointo.icons.filled.Restore

// Sheet content for a single version: thumbnail, open-as-copy / restore actions and a hint.
@Composable
internal fun ColumnScope.VersionActions(
    host: VersionHost,
    e: History.Entry,
    list: List<History.Entry>,
    onDismiss: () -> Unit,
    preview: MutableState<History.Entry?>
) {
    VersionThumb(host, e, Modifier.fillMaxWidth().height(300.dp), 720)
    Row(Modifier, verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Only shown when the host can open a version as a separate copy.
        host.openCopy?.let { copy ->
            TonalButton(tr("Kopya olarak aç"), Modifier.weight(1f), Icons.Default.ContentCopy, {
                // Preview and sheet are cleared only when the copy succeeds; on false the sheet
                // stays open.
                if (copy(e)) { preview.value = null; onDismiss() }
            })
        }
        // The newest version is the current state, so restoring it is disabled.
        val canRestore = list.firstOrNull()?.let { it.ts != e.ts } ?: true
        GradientButton(tr("Bu sürümü geri yükle"), Modifier.weight(1f), Icons.Default.Restore,
            enabled = canRestore, onClick = {
            if (host.restore(e)) { preview.value = null; onDismiss() }
        })
    }
    HintText(tr("Geri yükleme tek adımdır: "
            + "Düzenle › Geri al ile önceki hâline dönersin; önceki hâl de sürümlerde kalır."))
}

// Toggles cloud copies of named versions and persists the choice.
internal fun setCloudNaming(cloud: MutableState<Boolean>, on: Boolean) {
    cloud.value = on
    History.cloudNamed = on
}

// Applies a rename; for projects with cloud naming on, the renamed version is also copied to the cloud.
internal fun renameVersion(
    host: VersionHost,
    id: String,
    e: History.Entry,
    project: Boolean,
    renaming: MutableState<History.Entry?>,
    n: String?
) {
    // A null name means the rename was cancelled.
    if (n != null) {
        History.rename(host.kind, id, e.ts, n)
        if (project && History.cloudNamed) {
            // The entry is looked up again after the rename, so the copy uses the stored entry
            // rather than e.
            History.find("p", id, e.ts)?.let {
                // Cloud copy failures are swallowed, so the local rename stands and the dialog
                // still closes.
                runCatching { History.cloudCopy(ProjectStore(), id, it) }
            }
        }
    }
    // Runs on cancel too, so the rename dialog always closes.
    renaming.value = null
}
