/*
 * Lays the given notices out in a sheet as one rounded tile each. The tile's title and body are
 * plain text. Lesson and backup notices get a click action, while other kinds stay inert.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The home notices ([Notices.build]): release notes, today's lesson, the backup reminder and
 * invitations. Opening the sheet marks them read. A lesson notice starts [lesson]; a backup
 * reminder runs [backup].
 */
@Composable
fun NoticesSheet(notices: List<Notices.Notice>, lesson: () -> Unit, backup: () -> Unit, onDismiss: () -> Unit) {
    // Keyed on the list, so the ids are marked read only when a different list arrives, not on
    // every recomposition.
    LaunchedEffect(notices) { Notices.markRead(notices.map { it.id }) }
    JSheet(tr("Bildirimler"), null, onDismiss) {
        // An empty list shows only this line, since the loop below then draws nothing.
        if (notices.isEmpty()) Text(tr("Yeni bildirim yok."), color = HomeColors.muted, fontSize = 13.sp)
        for (n in notices) {
            // Only the lesson and backup kinds map to an action; every other kind yields null, and
            // its tile stays unclickable.
            val act: (() -> Unit)? = when (n.kind) {
                Notices.Kind.LESSON -> lesson
                Notices.Kind.BACKUP -> backup
                else -> null
            }
            // The clickable sits after clip and before padding, so the whole rounded tile, padding
            // included, takes the click; the sheet is dismissed before the action runs.
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(HomeColors.main)
                    .let { m -> if (act != null) m.clickable { onDismiss(); act() } else m }.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(n.title, color = HomeColors.ink, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                Text(n.body, color = HomeColors.muted, fontSize = 13.sp)
            }
        }
    }
}
