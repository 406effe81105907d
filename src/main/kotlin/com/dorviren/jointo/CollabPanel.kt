/*
 * Shows the running session's member list and controls, and the controls differ for the host and
 * for a guest. For the host, it shows the class-mode toggles, and per-member buttons that assign
 * the editor's current frame or layer, clear the assignment or remove the member. A guest sees
 * only its own role. Both read Collab.session on each composition and act through that session's
 * methods. Both close through the same end button.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Studio › "Ortak çalışma paneli…" / "Öğretmen paneli…" of the running session: who is in it, and
 * for the host the class rules, assignments of the current frame or layer, the template to hand
 * out, removing someone and ending the session; a guest sees its role and can leave.
 */
@Composable
fun CollabPanel(state: EditorState, onDismiss: () -> Unit) {
    // With no session, the sheet dismisses itself during composition and draws nothing.
    val s = Collab.session ?: run { onDismiss(); return }
    val cs = MaterialTheme.colorScheme
    val teacher = s.isHost && s.cls.on
    JSheet(if (teacher) tr("Öğretmen paneli") else tr("Ortak çalışma"),
        trf("Kod %s · %s", s.code, if (s.via == "relay" || s.remote) tr("internet") else tr("aynı ağ")), onDismiss) {
        if (s.isHost) {
            // Each toggle passes one named argument to setClass, so one rule changes at a time.
            ToggleRow(tr("Sınıf kipi"), s.cls.on, { s.setClass(on = it) }, desc = tr("Katılanlar öğrenci olur; atama ve kilit kuralları uygulanır."))
            if (s.cls.on) {
                ToggleRow(tr("Herkesi kilitle"), s.cls.locked, { s.setClass(locked = it) })
                ToggleRow(tr("Ekranıma bak"), s.cls.follow, { s.setClass(follow = it) }, desc = tr("Öğrenciler senin karene gider, düzenleme durur."))
                TemplateHandOut(s, state)
            }
        } else {
            // A guest that is not found in members gets roleLabel of an empty string.
            val mine = s.members.firstOrNull { it.uid == s.me.uid }
            Text(trf("Rolün: %s", CollabUi.roleLabel(mine?.role ?: "")), fontSize = 13.sp)
        }
        s.notice?.let { Text(it, color = cs.onSurfaceVariant, fontSize = 12.sp) }
        // Lists everyone except the current user; the user's own role is shown above instead.
        val others = s.members.filter { it.uid != s.me.uid }
        if (others.isEmpty()) Text(tr("Henüz kimse katılmadı. Davet et'e basıp kodu paylaş."), color = cs.onSurfaceVariant, fontSize = 12.sp)
        others.forEach { m ->
            Column(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(m.nick, Modifier.weight(1f), fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                    // An offline member shows the offline label instead of its role.
                    Text(if (m.online) CollabUi.roleLabel(m.role) else tr("Çevrimdışı"), color = cs.onSurfaceVariant, fontSize = 12.sp)
                }
                if (s.isHost) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // getOrNull hides the assign button when the editor's index is out of range.
                    val frame = state.project.frames.getOrNull(state.frameIndex)
                    val layer = state.project.layers.getOrNull(state.layerIndex)
                    // The index is shown 1-based, so frameIndex 0 reads "Kare 1".
                    if (frame != null) TonalButton(trf("Şu anki kareyi ata (Kare %d)", state.frameIndex + 1)) {
                        // The assignment holds just this frame's id and no layers; the layer
                        // button below does the reverse.
                        s.setAssign(m.uid, CollabAssign(setOf(frame.id), null))
                    }
                    if (layer != null) TonalButton(trf("Şu anki katmanı ata (%s)", layer.name)) {
                        s.setAssign(m.uid, CollabAssign(null, setOf(layer.id)))
                    }
                    // The clear button appears only when the member already has an assignment.
                    if (m.assign != null) TonalButton(tr("Atamayı kaldır")) { s.setAssign(m.uid, null) }
                    TonalButton(tr("Oturumdan çıkar")) { s.kick(m.uid) }
                }
            }
        }
        // The host and a guest both call end(); only the label differs, then the panel closes.
        GradientButton(if (s.isHost) tr("Oturumu bitir") else tr("Oturumdan ayrıl"), Modifier.fillMaxWidth()) { s.end(); onDismiss() }
    }
}
