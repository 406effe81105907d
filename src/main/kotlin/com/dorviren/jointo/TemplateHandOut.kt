/*
 * Shows a toggle button that opens a three-step picker inline. It loads the stored projects, lets
 * one be picked as a chip, then offers the whole class or one online member as recipient. The open
 * flag, loaded list and choice are remembered across recompositions, and the choice survives
 * closing and reopening the picker.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The teacher panel's "Şablon dağıt": a stored project picked from [templatePickProjects] goes to
 * the whole class or to one student ([CollabSession.sendTemplate]). The open project goes as it is
 * in the editor, unsaved changes included.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TemplateHandOut(s: CollabSession, state: EditorState) {
    var open by remember { mutableStateOf(false) }
    var projects by remember { mutableStateOf(emptyList<Project>()) }
    var pick by remember { mutableStateOf<Project?>(null) }
    TonalButton(tr("Şablon dağıt")) { open = !open }
    if (!open) return
    // Because it sits after the early return, this effect leaves the composition when the panel
    // closes and runs again on reopening, so the project list is reloaded each time.
    LaunchedEffect(Unit) { projects = withContext(Dispatchers.IO) { templatePickProjects() } }
    val cs = MaterialTheme.colorScheme
    Text(tr("Gönderilecek proje"), color = cs.onSurfaceVariant, fontSize = 12.sp)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        projects.forEach { p -> DeskChip(p.name, pick?.id == p.id) { pick = p } }
    }
    // Until a project is picked, the recipient heading and buttons are not shown.
    val p = pick?.let { if (it.id == state.project.id) state.project else it } ?: return
    Text(tr("Kime"), color = cs.onSurfaceVariant, fontSize = 12.sp)
    val send = { uid: String? -> s.sendTemplate(p, uid); s.notice = trf("Gönderildi: %s", p.name) }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        TonalButton(tr("Tüm sınıf")) { send(null) }
        // The current user and offline members get no button.
        s.members.filter { it.uid != s.me.uid && it.online }.forEach { m -> TonalButton(m.nick) { send(m.uid) } }
    }
}
