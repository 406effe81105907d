/*
 * Builds the editor's phone tab, with two parts. The top part controls the Wi-Fi bridge: while
 * `MusicBridge` is not running it shows a connect chip. Once running it shows the reachable
 * addresses with the port, the pairing token and the connected device. The bottom part lists
 * `MusicCloud.sessions` with a refresh chip and an import chip per session. A successful import
 * opens the project in the editor; a failure goes to `st.message`. Refresh and import run in this
 * composable's coroutine scope.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The editor's phone tab: the Wi-Fi bridge to the phone's sound studio ([bridgeSheetStart], a
 * pairing key, the live phone) and the sessions the phone put in the cloud
 * ([phoneSessionsRefresh], [phoneSessionsImport]).
 */
@Composable
fun MusicPhonePanel(st: MusicEditorState) {
    val scope = rememberCoroutineScope()
    // Refreshes once on first composition, and only when the cloud is available. The refresh chip
    // below calls it without that check.
    LaunchedEffect(Unit) { if (MusicCloud.available) phoneSessionsRefresh() }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(td("Telefon"), color = MusicUi.ink, fontWeight = FontWeight.Bold, fontSize = 14.sp)
        Text(td("Telefondaki Ses Stüdyosu ile padleri burada çal, oturumları aktar."), color = MusicUi.muted, fontSize = 12.sp)
        if (!MusicBridge.running) {
            JChip(td("Telefonu bağla"), false) {
                // A new pairing token is made only when `bridgeSheetStart` reports success;
                // otherwise the bridge's last error becomes the editor message.
                if (bridgeSheetStart()) MusicBridge.newToken() else st.message = MusicBridge.lastError
            }
        } else {
            Text(td("Telefon ve bilgisayar aynı Wi-Fi ağında olmalı"), color = MusicUi.muted, fontSize = 11.sp)
            // The loopback address is left out, and each remaining host is shown as host:port.
            Text(MusicBridge.hosts.filter { it != "127.0.0.1" }.joinToString { "$it:${MusicBridge.port}" }, color = MusicUi.ink, fontSize = 12.sp)
            // The token line appears only while a token is set.
            MusicBridge.shownToken?.let { Text(it, color = MusicUi.ink, fontSize = 12.sp) }
            // Shows the connected device's name, or a waiting text until one connects.
            Text(MusicBridge.liveDevice ?: td("Telefon bekleniyor…"), color = MusicUi.muted, fontSize = 12.sp)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(td("Telefondan gelenler"), color = MusicUi.ink, fontWeight = FontWeight.Bold, fontSize = 13.sp)
            JChip(td("Yenile"), false) { scope.launch { phoneSessionsRefresh() } }
        }
        // Shows the cloud error, when there is one, above the session list.
        MusicCloud.error?.let { Text(it, color = MusicUi.rec, fontSize = 12.sp) }
        MusicCloud.sessions.forEach { s ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(s.name, Modifier.weight(1f), color = MusicUi.ink, fontSize = 12.sp, maxLines = 1)
                JChip(td("İçe al"), false) {
                    scope.launch {
                        // The import runs on the IO dispatcher and returns a `Result`. Its
                        // handlers run back on the scope's dispatcher, where the editor is opened
                        // or the failure text, with an empty detail when the exception has no
                        // message, is shown.
                        withContext(Dispatchers.IO) { phoneSessionsImport(s) }
                            .onSuccess { MusicNav.open(it) }
                            .onFailure { st.message = td("İçe alınamadı") + ": " + (it.message ?: "") }
                    }
                }
            }
        }
    }
}
