/*
 * Collects the settings for a new live session and starts it: nickname, connection mode and class
 * mode. These settings live in remembered state until the start button runs
 * collabStartSheetStartTask through io{} in a coroutine. While busy is set, the button is disabled
 * and dismissing is ignored. On success, the sheet closes and sets CollabUi.inviteOpen, so the
 * invite sheet with the code follows. On failure, the error stays in this sheet.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Studio › "Birlikte çalış…": starts a live session on the open project ([collabStartSheetStartTask])
 * with a nickname, the way guests connect ([CollabMode]) and, for a teacher, class mode. Once it
 * runs, the invite sheet shows the code.
 */
@Composable
fun CollabStartSheet(state: EditorState, onDismiss: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val nick = remember { mutableStateOf(CollabIdentity.nick) }
    // Signed-out users start on same-network only. The internet option can still be selected; its
    // text says an account is needed.
    val mode = remember { mutableStateOf(if (Cloud.signedIn) CollabMode.AUTO else CollabMode.LAN) }
    val cls = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    JSheet(tr("Birlikte çalış"), tr("Bu projeyi başkalarıyla aynı anda düzenle. Değişiklikler herkeste canlı görünür."),
        onDismiss = { if (!busy.value) onDismiss() }) {
        // Nicknames are cut to 40 characters as they are typed.
        MiniField(nick.value, { nick.value = it.take(40) }, Modifier.fillMaxWidth(), label = tr("Görünen adın"))
        SheetLabel(tr("Bağlantı"))
        // Each entry pairs a mode with its title and description. The first entry's description
        // depends on whether the user is signed in.
        listOf(
            CollabMode.AUTO to (tr("Aynı ağ") + " + " + tr("İnternet") to
                if (Cloud.signedIn) tr("Aynı ağdakiler doğrudan, diğerleri internet üzerinden katılır.")
                else tr("Aynı ağdakiler katılabilir. İnternet üzerinden davet için hesabına giriş yap.")),
            CollabMode.LAN to (tr("Aynı ağ") to tr("Yalnızca aynı Wi-Fi ağındakiler katılır; veriler bu ağdan çıkmaz.")),
            CollabMode.REMOTE to (tr("İnternet") to tr("Herkes internet üzerinden katılır (hesap gerekir).")),
        ).forEach { (m, t) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(mode.value == m, { mode.value = m })
                Column {
                    Text(t.first, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Text(t.second, color = cs.onSurfaceVariant, fontSize = 12.sp)
                }
            }
        }
        ToggleRow(tr("Sınıf kipi (öğretmen)"), cls.value, { cls.value = it },
            desc = tr("Katılanlar öğrenci olur: kare / katman atayabilir, herkesi kilitleyebilir, ekranını gösterebilirsin."))
        if (error.value.isNotEmpty()) Text(error.value, color = cs.error, fontSize = 13.sp)
        GradientButton(if (busy.value) tr("Başlatılıyor…") else tr("Oturumu başlat"), Modifier.fillMaxWidth(),
            enabled = !busy.value && nick.value.isNotBlank()) {
            busy.value = true; error.value = ""
            scope.launch {
                // The session opens on the EDT, so the start waits off it.
                val r = io { collabStartSheetStartTask(state, mode, cls, nick).getOrThrow() }
                // Cleared before branching, so a failed start enables the button again.
                busy.value = false
                // Success closes this sheet and raises CollabUi.inviteOpen, so the invite sheet
                // follows; failure keeps this sheet open with the message.
                r.onSuccess { onDismiss(); CollabUi.inviteOpen = true }.onFailure { error.value = msg(it) }
            }
        }
    }
}
