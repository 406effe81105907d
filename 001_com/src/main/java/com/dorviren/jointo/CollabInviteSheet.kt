package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Studio › "Davet et…" of a hosted session: the 6-digit code, where guests reach it (same network,
 * internet) and the join requests waiting for the host's approval.
 */
@Composable
fun CollabInviteSheet(onDismiss: () -> Unit) {
    val s = Collab.session ?: run { onDismiss(); return }
    val cs = MaterialTheme.colorScheme
    val copied = remember { mutableStateOf(false) }
    JSheet(tr("Davet et"),
        if (s.cls.on) tr("Öğrenciler Jointo'da Katıl'a basıp bu kodu yazsın.") else tr("Katılacak kişi Jointo'da Katıl'a basıp bu kodu yazsın."),
        onDismiss) {
        SheetLabel(tr("Katılım kodu"))
        Text(s.code.chunked(3).joinToString(" "), fontSize = 34.sp, fontWeight = FontWeight.ExtraBold, fontFamily = FontFamily.Monospace)
        TonalButton(if (copied.value) tr("Kopyalandı") else tr("Kodu kopyala")) { copied.value = CollabUi.copy(s.code).isSuccess }
        if (s.lanPort > 0) Text(trf("Aynı ağ: %s", s.lanHosts.joinToString { "$it:${s.lanPort}" }), fontSize = 12.sp)
        Text(if (s.remote) tr("İnternet: açık") else tr("İnternet: kapalı (yalnızca aynı ağ)"), fontSize = 12.sp)
        s.notice?.let { Text(it, color = cs.onSurfaceVariant, fontSize = 12.sp) }
        if (s.joinRequests.isNotEmpty()) {
            SheetLabel(tr("Katılanları onayla"))
            s.joinRequests.forEach { r ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(trf("%s katılmak istiyor", r.nick), Modifier.weight(1f), fontSize = 13.sp)
                    TonalButton(tr("Kabul et")) { s.admit(r.uid) }
                    TonalButton(tr("Reddet")) { s.deny(r.uid) }
                }
            }
            if (s.joinRequests.size > 1) TonalButton(tr("Hepsini kabul et")) { s.admitAll() }
        }
        Text(if (s.members.size <= 1) tr("Henüz kimse katılmadı. Davet et'e basıp kodu paylaş.")
            else trf("%d kişi katıldı", s.members.size - 1), color = cs.onSurfaceVariant, fontSize = 12.sp)
    }
}
