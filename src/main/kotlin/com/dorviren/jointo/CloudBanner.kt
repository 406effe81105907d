package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * The studio's cloud banner. While [editor]'s project is open the sync leaves it alone
 * ([Cloud.openId], [Cloud.openRev]) and keeps a newer version or a deletion from another device in
 * [Cloud.pendingRemote]; the banner then offers to load the newer one ([reloadCloud], which opens it
 * through [onSaveOpen]) or, for a project deleted elsewhere, to delete it here (then [onBack]) or
 * keep it. Closing the editor hands the cloud what is left ([EditorClosedNotifier]).
 */
@Composable
fun CloudBanner(
    editor: EditorState,
    store: ProjectStore,
    onBack: () -> Unit,
    onSaveOpen: (Project, String?) -> Unit,
    modifier: Modifier,
) {
    val scope = rememberCoroutineScope()
    val reloading = remember(editor) { mutableStateOf(false) }
    // The notice put off with "Sonra"; a newer one shows again.
    var later by remember(editor) { mutableStateOf<Cloud.PendingRemote?>(null) }

    DisposableEffect(editor) {
        // A frozen editor (a guest's, until its role lets it edit) neither holds the project nor
        // tells of its close.
        if (!editor.frozen) {
            Cloud.openId = editor.project.id
            Cloud.openRev = editor.project.updatedAt
        }
        EditorClosedNotifier(editor, editor.project, store)
    }
    DisposableEffect(editor) {
        val id = editor.project.id
        CloudBannerHook.projectId = id
        CloudBannerHook.load = {
            if (!reloading.value) {
                // Frozen, the editor writes nothing over the downloaded version.
                reloading.value = true
                editor.frozen = true
                scope.launch { reloadCloud(editor, onSaveOpen, editor.edited, editor.project, store, reloading) }
            }
        }
        CloudBannerHook.deleteHere = {
            if (Cloud.pendingRemote?.let { it.id == id && it.deleted } == true) {
                editor.frozen = true
                Cloud.deleteRemoved(editor.project, store)
                onBack()
            }
        }
        CloudBannerHook.later = { later = Cloud.pendingRemote }
        ProjectIdReset(editor.project)
    }

    val pr = Cloud.pendingRemote?.takeIf { it.id == editor.project.id && !(later?.let { l -> l.rev == it.rev && l.deleted == it.deleted } ?: false) } ?: return
    Row(
        modifier.widthIn(max = 620.dp).shadow(8.dp, RoundedCornerShape(14.dp)).clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surface).padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            if (pr.deleted) tr("Bu proje başka bir cihazda silindi.") else tr("Bu projenin bulutta daha yeni bir sürümü var."),
            Modifier.weight(1f, fill = false), fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        )
        if (pr.deleted) {
            TonalButton(tr("Yine de sakla")) { Cloud.keepRemoved(pr.id) }
            GradientButton(tr("Sil")) { CloudBannerHook.deleteHere?.invoke() }
        } else {
            TonalButton(tr("Sonra")) { CloudBannerHook.later?.invoke() }
            GradientButton(if (reloading.value) tr("Yükleniyor…") else tr("Yenile"), enabled = !reloading.value) {
                CloudBannerHook.load?.invoke()
            }
        }
    }
}
