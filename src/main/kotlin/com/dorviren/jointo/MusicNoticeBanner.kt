package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * The music home's banner for [MusicInbox.notice] (a new phone or cloud recording): "Aç" imports
 * and opens its project through [noticeBannerOpen]; "Kapat" hides it.
 */
@Composable
internal fun MusicNoticeBanner() {
    val n = MusicInbox.notice ?: return
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Row(
        Modifier.padding(horizontal = 14.dp, vertical = 4.dp).fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(MusicUi.panel).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(n.title, color = MusicUi.ink, fontWeight = FontWeight.Bold, fontSize = 14.sp)
            Text(n.name, color = MusicUi.muted, fontSize = 12.sp)
        }
        // A cloud notice carries the session id, a phone notice the imported project's id;
        // loadNoticeProject finds either.
        val id = n.cloudId ?: n.projectId
        if (id != null) GradientButton(td("Aç"), enabled = !busy.value, compact = true) {
            busy.value = true
            scope.launch { noticeBannerOpen(id, busy) }
        }
        TonalButton(td("Kapat")) { MusicInbox.notice = null }
    }
}
