/*
 * Renders a settings card for the local MCP server: an on/off switch, buttons that copy AI-client
 * connection details to the clipboard, token rotation and a tool-set profile picker. Local Compose
 * state mirrors McpHttp. The switch writes McpHttp.enabled on a background thread, and a polling
 * loop re-reads the running flag every two seconds. Each button action sets a note that appears at
 * the bottom of the card and clears itself after six seconds. Clipboard writes go through the AWT
 * system clipboard.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.icons.filled.AutoAwesome
import com.dorviren.jointo.icons.filled.ContentCopy
import com.dorviren.jointo.icons.filled.Link
import com.dorviren.jointo.icons.filled.Sync
import com.dorviren.jointo.icons.filled.Terminal

// Yapay zekâ (MCP) bağlantı kartı: anahtar, yardım metni, Claude bağlantısı,
// belirteç yenileme, araç seti ve durum.
@Composable
fun McpSettingsCard() {
    // Seeded once from McpHttp.enabled and afterwards changed only by the switch, so it holds the
    // user's last choice, not a confirmed server state.
    var on by remember { mutableStateOf(McpHttp.enabled) }
    // Compose state is not notified when the server's running state changes, so this copy is
    // refreshed by the polling effect below.
    var running by remember { mutableStateOf(McpHttp.running) }
    var note by remember { mutableStateOf<String?>(null) }
    val cs = MaterialTheme.colorScheme
    // Çalışma durumunu periyodik okur
    LaunchedEffect(on) {
        // The loop runs while the card is composed. Keying the effect on `on` cancels and restarts
        // it on every toggle, so the first read after a toggle happens at once rather than up to
        // two seconds later.
        while (true) {
            running = McpHttp.running
            kotlinx.coroutines.delay(2_000)
        }
    }
    // Uyarıyı birkaç saniye sonra temizle
    LaunchedEffect(note) {
        // Keyed on note, so a newer message cancels the pending clear and restarts the six-second
        // timer. Clearing to null relaunches the effect, which then does nothing.
        if (note != null) { kotlinx.coroutines.delay(6_000); note = null }
    }
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White).border(1.dp, HomeColors.cardLine, RoundedCornerShape(16.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Başlık + anahtar
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(38.dp).clip(RoundedCornerShape(12.dp)).background(JointoPurple.copy(alpha = 0.1f)),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Default.AutoAwesome, null, Modifier.size(20.dp), tint = JointoPurple) }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(tr("Yapay zekâ bağlantısı (MCP)"), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                val status = when {
                    !on -> tr("Kapalı")
                    running -> trf("Açık · %s", "127.0.0.1:${McpHttp.port}")
                    McpHttp.error != null -> tr("Bağlantı başlatılamadı")
                    else -> "…"
                }
                // The last client name is appended after a dot separator only when McpServer
                // reports one.
                val lastClient = McpServer.lastClient
                Text(
                    status + (if (lastClient != null) " · " + trf("Son bağlanan: %s", lastClient) else ""),
                    color = cs.onSurfaceVariant, fontSize = 12.sp,
                )
            }
            // The switch flips at once, while the server change happens on a daemon thread off the
            // UI thread. The status line catches up on the next poll.
            Switch(checked = on, onCheckedChange = { v ->
                on = v
                // Sunucuyu ayrı iş parçacığında aç/kapat
                kotlin.concurrent.thread(name = "jointo-mcp-toggle", isDaemon = true) { McpHttp.enabled = v }
            })
        }
        Text(
            tr("Claude, Cursor gibi yapay zekâ asistanları animasyonlarını görüp düzenleyebilir; değişiklikler editörde canlı görünür ve geri alınabilir."),
            color = cs.onSurfaceVariant, fontSize = 12.5.sp, lineHeight = 17.sp,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The primary chip copies the Claude Desktop configuration text, and the next chip
            // copies the Claude Code command. Both are available even when the switch is off.
            McpChip(Icons.Default.Link, tr("Claude'a bağla"), primary = true) {
                copyToClipboard(McpHttp.claudeDesktopConfig())
                note = tr("Claude Desktop yapılandırması panoya kopyalandı. Claude Desktop › Ayarlar › Geliştirici › Yapılandırmayı düzenle ile yapıştır ve Claude'u yeniden başlat.")
            }
            McpChip(Icons.Default.Terminal, tr("Claude Code komutunu kopyala")) {
                copyToClipboard(McpHttp.claudeCodeCommand())
                note = tr("Komut panoya kopyalandı. Terminale yapıştır.")
            }
            // HTTP istemcileri için adres ve belirteç
            if (on && running) {
                McpChip(Icons.Default.ContentCopy, tr("HTTP adresini kopyala")) {
                    copyToClipboard(McpHttp.httpSnippet())
                    note = tr("Adres ve belirteç panoya kopyalandı (yalnızca bu bilgisayar).")
                }
            }
            // Belirteci yenile
            if (on && running) {
                McpChip(Icons.Default.Sync, tr("Belirteci yenile")) {
                    // The token is rotated synchronously on the UI thread before the note is set.
                    McpHttp.rotateToken()
                    note = tr("Yeni belirteç oluşturuldu; eskisi artık geçersiz. HTTP ile bağlanan istemcilerde belirteci güncelle (Claude Desktop ve --mcp köprüsü kendiliğinden uyarır).")
                }
            }
        }
        // Araç seti profili
        var profile by remember { mutableStateOf(com.dorviren.jointo.McpProfiles.setting()) }
        // The profile is read once from McpProfiles when the card first composes. Clicking a pill
        // updates both the local state and the stored setting.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(tr("Araç seti"), color = cs.onSurfaceVariant, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            // Keys are the stored values and labels are translated for display. Only the
            // "documents" label goes through td instead of tr.
            for ((key, label) in listOf(
                "core" to "Temel", "film" to "Film", "3d" to "3B", "studio" to "Stüdyo",
                "documents" to "Belgeler", "projects" to "Projeler", "collab" to "Ortak çalışma", "music" to "Müzik", "all" to "Tümü",
            )) {
                // A pill is highlighted only when its key equals the profile, so a stored value
                // outside this list leaves every pill unhighlighted.
                val sel = profile == key
                Text(if (key == "documents") td(label) else tr(label),
                    modifier = Modifier.clip(RoundedCornerShape(8.dp))
                        .background(if (sel) JointoPurple else HomeColors.navSel)
                        .clickable { profile = key; com.dorviren.jointo.McpProfiles.setSetting(key) }
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    color = if (sel) Color.White else JointoPurple, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }
        Text(tr("Belirteç her açılışta yenilenir.") + " " + (tr("Gizlilik: Jointo hesabınla oturum açtıysan yapay zekânın oluşturduğu projeler ve içe aktardığı görseller ve sesler de diğer projelerin gibi Jointo bulutuna eşitlenir.")),
            color = cs.onSurfaceVariant, fontSize = 11.5.sp, lineHeight = 16.sp)
        // The note line appears only while a message is pending.
        note?.let {
            Text(it, color = JointoPurple, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, lineHeight = 16.sp)
        }
    }
}

/**
 * A primary chip uses a purple background with white content. The default chip uses the navSel
 * background with purple content. The whole row is the click target.
 */
@Composable
private fun McpChip(icon: ImageVector, label: String, primary: Boolean = false, onClick: () -> Unit) {
    Row(
        Modifier.clip(RoundedCornerShape(10.dp))
            .background(if (primary) JointoPurple else HomeColors.navSel)
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(16.dp), tint = if (primary) Color.White else JointoPurple)
        Spacer(Modifier.width(6.dp))
        Text(label, color = if (primary) Color.White else JointoPurple, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Any exception from the AWT toolkit or clipboard is discarded by runCatching, so callers get no
 * signal that the copy failed. The null owner means no callback is made when another program
 * replaces the clipboard contents.
 */
private fun copyToClipboard(text: String) {
    runCatching {
        java.awt.Toolkit.getDefaultToolkit().systemClipboard
            .setContents(java.awt.datatransfer.StringSelection(text), null)
    }
}
