/*
 * Renders the review-comments side pane as a 300 dp scrolling column driven by two shared sources:
 * CollabUi holds the pane's UI state (placing mode, pending draft position, open thread, resolved
 * filter) and Comments reads and changes the comments stored in state.project. The add button only
 * switches on placing; once CollabUi.draft holds a position, a text field and send button appear,
 * and sending creates the comment there and opens its thread. Threads for the current frame are
 * listed below, and only the one whose id equals CollabUi.thread expands to show replies and
 * actions.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The studio's comments pane ([CollabUi.commentsOpen]): review comments pinned on the canvas of
 * the current frame ([Comments]); "Yorum ekle" places a new one with a click ([CollabUi.placing],
 * [CollabUi.draft]), and each thread can be answered, resolved, reopened or deleted.
 */
@Composable
fun CommentsPanel(state: EditorState, modifier: Modifier = Modifier) {
    val cs = MaterialTheme.colorScheme
    // Text of the pending new comment; it survives recompositions while the draft stays open.
    val draftText = remember { mutableStateOf("") }
    // One reply field shared by all threads; since at most one thread is open, text typed there
    // carries over when another thread is opened.
    val reply = remember { mutableStateOf("") }
    // Comments change through the editor, which bumps its tick.
    state.tick
    Column(
        modifier.width(300.dp).fillMaxHeight().background(cs.surface).verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("Yorumlar"), Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 15.sp)
            TonalButton(tr("Yorum ekle")) { CollabUi.placing = true }
        }
        ToggleRow(tr("Çözülenleri göster"), CollabUi.showResolved, { CollabUi.showResolved = it })
        if (CollabUi.placing) Text(tr("Yorumu koymak için tuvalde bir yere tıkla"), color = cs.primary, fontSize = 12.sp)
        CollabUi.draft?.let { at ->
            MiniField(draftText.value, { draftText.value = it }, Modifier.fillMaxWidth(), label = tr("Yorum yaz…"), singleLine = false)
            TonalButton(tr("Gönder")) {
                // The draft's coordinates place the comment; when add returns a comment, its
                // thread opens at once.
                Comments.add(state, at.x, at.y, draftText.value)?.let { CollabUi.thread = it.id }
                // The draft and its text are cleared whether or not add returned a comment.
                draftText.value = ""; CollabUi.draft = null
            }
        }
        // Resolved threads are left out unless the toggle above is on.
        val threads = Comments.onFrame(state.project, state.frameIndex, CollabUi.showResolved)
        // The empty hint is hidden while a draft is pending.
        if (threads.isEmpty() && CollabUi.draft == null) {
            Text(tr("Henüz yorum yok. Yorum eklemek için + düğmesine bas, sonra tuvale tıkla."), color = cs.onSurfaceVariant, fontSize = 12.sp)
        }
        threads.forEach { c ->
            val open = CollabUi.thread == c.id
            // Clicking toggles: the open thread closes, any other thread replaces it, so at most
            // one is expanded.
            Column(Modifier.fillMaxWidth().clickable { CollabUi.thread = if (open) null else c.id }.padding(6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(c.author + if (c.resolved) " · " + tr("Çözüldü") else "", fontWeight = FontWeight.SemiBold, fontSize = 12.sp, color = CollabUi.color(c.color))
                Text(c.body, fontSize = 13.sp)
                // Collapsed threads stop here, showing only author and body.
                if (!open) return@Column
                Comments.replies(state.project, c.id).forEach { r ->
                    Text(r.author + ": " + r.body, Modifier.padding(start = 10.dp), fontSize = 12.sp)
                }
                MiniField(reply.value, { reply.value = it }, Modifier.fillMaxWidth(), label = tr("Yanıtla…"))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A reply reuses the parent's position and links to it through replyTo.
                    TonalButton(tr("Yanıtla")) { Comments.add(state, c.x, c.y, reply.value, replyTo = c.id); reply.value = "" }
                    TonalButton(if (c.resolved) tr("Yeniden aç") else tr("Çözüldü")) { Comments.setResolved(state, c.id, !c.resolved) }
                    // The open-thread id is cleared because the deleted thread no longer exists.
                    TonalButton(tr("Sil")) { Comments.delete(state, c.id); CollabUi.thread = null }
                }
            }
        }
    }
}
