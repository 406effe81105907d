/*
 * Builds the pairing sheet that lets a phone or tablet connect to this computer, driven entirely
 * by the state of the given PadHost. The host's address decides the top area: a QR code for the
 * address URL, a Wi-Fi warning when the address has no hosts, or a spinner while no address exists
 * yet. The host's status picks between a connected row with a disconnect button and a waiting row.
 * A launched effect watches the status and calls onDismiss shortly after a new connection appears,
 * followed by fixed numbered steps and a same-network note.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.icons.filled.Wifi
import com.dorviren.jointo.icons.filled.WifiOff
import kotlinx.coroutines.delay

/** "Telefonu tablet yap" paneli. Bilgisayarın adresi için QR kodu ya da Wi-Fi
 * uyarısını, bağlantı durumunu ve adımları gösterir; telefon bağlanınca kapanır. */
@Composable
fun PadHostSheet(host: PadHost, onDismiss: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val addr = host.address
    // The QR bitmap is rebuilt only when the address URL changes. It stays null when there is no
    // address yet or the address lists no hosts, which routes the layout below to the warning or
    // spinner branch.
    val qr = remember(addr?.url) {
        if (addr == null || !addr.hosts.isNotEmpty()) null else PadAddress.qr(addr.url)
    }
    // Seeded with the current connection state, so opening the sheet while a phone is already
    // connected does not close it at once.
    var wasConnected by remember { mutableStateOf(host.connected) }
    LaunchedEffect(host.status) {
        // Closes only on a false-to-true transition. A status change during the 800 ms delay
        // restarts the effect and cancels the pending close. The new run then checks the condition
        // again, because wasConnected was not updated yet.
        if (host.connected && !wasConnected) { delay(800); onDismiss() }
        wasConnected = host.connected
    }
    JSheet(tr("Telefonu tablet yap"), tr("Telefonunda ya da tabletinde çiz, burada anında görünsün."), onDismiss) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Branch order matters. A usable QR wins; an address without hosts shows the warning;
            // a null address shows the spinner.
            when {
                qr != null -> Box(
                    Modifier.size(288.dp).clip(RoundedCornerShape(22.dp)).background(Color.White)
                        .border(1.dp, cs.outline, RoundedCornerShape(22.dp)).padding(14.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // With no filtering, the QR modules stay hard-edged when scaled. The 260 dp
                    // image plus 14 dp padding on each side fills the 288 dp box exactly.
                    Image(qr, null, Modifier.size(260.dp), filterQuality = FilterQuality.None)
                }
                // The 288 dp height matches the QR box, so the status and steps below do not jump
                // when the top area switches branches.
                addr != null -> Row(Modifier.height(288.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.WifiOff, null, tint = JointoPink)
                    Spacer(Modifier.width(8.dp))
                    Text(tr("Bu bilgisayar bir Wi-Fi ağına bağlı değil"), color = JointoPink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
                else -> Box(Modifier.size(288.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = JointoPurple)
                }
            }

            // Only the Connected status shows a device name and a disconnect action. Every other
            // status falls through to the waiting indicator.
            when (val st = host.status) {
                is PadHost.Status.Connected -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.CheckCircle, null, tint = JointoTealDeep)
                        Spacer(Modifier.width(8.dp))
                        Text(trf("%s bağlandı", st.name), color = JointoTealDeep, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                    // Disconnecting changes host.status, which restarts the effect above. That run
                    // stores wasConnected as false, so a later reconnection can close the sheet
                    // again.
                    TonalButton(tr("Bağlantıyı kes"), icon = Icons.Default.Close, onClick = { host.disconnect() })
                }
                else -> Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = cs.onSurfaceVariant)
                    Spacer(Modifier.width(8.dp))
                    Text(tr("Telefon bekleniyor…"), color = cs.onSurfaceVariant, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }

            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                listOf(
                    tr("Telefonunda ya da tabletinde Jointo'yu aç"),
                    tr("Ana sayfadaki QR düğmesine dokun ya da kamerayla bu kodu okut"),
                    tr("Çizmeye başla: her çizgi anında burada belirir"),
                ).forEachIndexed { i, step ->
                    Row(verticalAlignment = Alignment.Top) {
                        Box(
                            Modifier.size(24.dp).clip(CircleShape).background(primaryGradient),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("${i + 1}", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
                        }
                        Spacer(Modifier.width(10.dp))
                        // The 2 dp top padding lines the step text up with the 24 dp circular
                        // badge beside it.
                        Text(step, fontSize = 14.sp, modifier = Modifier.padding(top = 2.dp))
                    }
                }
            }
            // Shown in every address and status state, as a standing reminder under the steps.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Wifi, null, Modifier.size(16.dp), tint = cs.onSurfaceVariant)
                Spacer(Modifier.width(6.dp))
                Text(tr("Telefon ve bilgisayar aynı Wi-Fi ağında olmalı"), color = cs.onSurfaceVariant, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
