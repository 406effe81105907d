/*
 * Shows a modal that lets a phone or tablet join this computer as a drawing pad. DeskPadPanel
 * reads a PadHost's address and status. The address feeds a remembered QR bitmap on the left, and
 * the status drives the connection row on the right plus an effect that closes the panel once a
 * device connects. The only write back to the host is the disconnect button, and closing always
 * goes through the caller's onDismiss.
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
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.icons.filled.TabletAndroid
import com.dorviren.jointo.icons.filled.Wifi
import com.dorviren.jointo.icons.filled.WifiOff
import kotlinx.coroutines.delay

@Composable
fun DeskPadPanel(
    host: PadHost,
    onDismiss: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val address = host.address
    // Keyed on the URL, so the bitmap is rebuilt only when that string changes. It is null when
    // there is no address yet or when the address has an empty hosts list. For example, an address
    // with zero hosts yields null here, which routes to the Wi-Fi warning below.
    val qr = remember(address?.url) {
        address?.takeIf { it.hosts.isNotEmpty() }?.let { PadAddress.qr(it.url) }
    }
    // İlk bağlantıda paneli kısa bir gecikmeyle kendiliğinden kapat;
    // beklerken açık kalır.
    var early by remember { mutableStateOf(host.connected) }
    // early holds the connected flag seen on the previous run, so dismissal fires only on a
    // false-to-true edge. Opened while already connected, early starts true and the panel stays
    // open. Opened while waiting, early is false, and the first Connected status passes the check.
    LaunchedEffect(host.status) {
        if (host.connected && !early) {
            // A status change during this wait makes LaunchedEffect cancel the run. That skips
            // both onDismiss and the update of early, and the next run checks the new status from
            // the same starting point.
            delay(800)
            onDismiss()
        }
        // Updated after the check so that further status changes while still connected do not
        // dismiss again. A disconnect sets it back to false, so a later reconnect closes the panel
        // if it is still showing.
        early = host.connected
    }
    DeskModal(
        title = tr("Telefonu tablet yap"),
        icon = Icons.Default.TabletAndroid,
        width = 900.dp,
        height = 560.dp,
        onDismiss = onDismiss,
    ) {
        // The QR box has a fixed 340dp size. The text column's weight(1f) takes whatever remains
        // of the 900dp modal after the 32dp side paddings and the 28dp gap.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 32.dp, end = 32.dp, bottom = 28.dp),
            horizontalArrangement = Arrangement.spacedBy(28.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(340.dp)
                    .shadow(16.dp, RoundedCornerShape(26.dp),
                        ambientColor = JointoPurple,
                        spotColor = JointoPurple.copy(alpha = 0.30f))
                    .clip(RoundedCornerShape(26.dp))
                    .background(Color.White)
                    .border(1.dp, cs.outline, RoundedCornerShape(26.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // Branch order matters here. A non-null qr already implies a non-null address with
                // hosts. So the second branch means an address with no hosts, and the spinner
                // covers the case where the host has no address at all.
                when {
                    // FilterQuality.None keeps the module edges of the small QR bitmap sharp when
                    // it is scaled up to fill the box, instead of blurring them.
                    qr != null -> Image(
                        bitmap = qr, contentDescription = null,
                        modifier = Modifier.fillMaxSize().padding(26.dp),
                        filterQuality = FilterQuality.None,
                    )
                    address != null -> Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.padding(20.dp),
                    ) {
                        Icon(Icons.Default.WifiOff, null, tint = JointoPink)
                        Spacer(Modifier.width(8.dp))
                        Text(tr("Bu bilgisayar bir Wi-Fi ağına bağlı değil"),
                            color = JointoPink, fontSize = 15.sp,
                            fontWeight = FontWeight.Bold)
                    }
                    else -> CircularProgressIndicator(color = JointoPurple)
                }
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                Text(
                    tr("Telefonunda ya da tabletinde çiz, burada anında görünsün."),
                    fontWeight = FontWeight.Bold, fontSize = 17.sp, lineHeight = 22.sp,
                )
                // Binding the status to s lets the Connected branch read the device name through a
                // smart cast. Every other status, whatever it is, falls to the waiting pill.
                when (val s = host.status) {
                    is PadHost.Status.Connected -> Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Icon(Icons.Default.CheckCircle, null, tint = JointoTealDeep)
                        Text(trf("%s bağlandı", s.name), color = JointoTealDeep,
                            fontWeight = FontWeight.Bold, fontSize = 15.sp)
                        // This only asks the host to disconnect and leaves the panel open. The
                        // effect above then sees the new status and resets its connected flag.
                        TonalButton(tr("Bağlantıyı kes"), icon = Icons.Default.Close) {
                            host.disconnect()
                        }
                    }
                    else -> Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .height(40.dp)
                            .clip(CircleShape)
                            .background(Color.White)
                            .padding(horizontal = 14.dp),
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(14.dp),
                            strokeWidth = 2.dp, color = cs.onSurfaceVariant,
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(tr("Telefon bekleniyor…"), color = cs.onSurfaceVariant,
                            fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    }
                }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(18.dp))
                        .background(Color.White)
                        .padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Steps are numbered from the list index plus one, so the three entries show
                    // badges 1 to 3 in list order.
                    listOf(
                        tr("Telefonunda ya da tabletinde Jointo'yu aç"),
                        tr("Ana sayfadaki QR düğmesine dokun ya da kamerayla bu kodu okut"),
                        tr("Çizmeye başla: her çizgi anında burada belirir"),
                    ).forEachIndexed { i, step ->
                        Row(verticalAlignment = Alignment.Top) {
                            Box(
                                Modifier
                                    .size(26.dp)
                                    .clip(CircleShape)
                                    .background(primaryGradient),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text("${i + 1}", color = Color.White, fontSize = 13.sp,
                                    fontWeight = FontWeight.ExtraBold)
                            }
                            Spacer(Modifier.width(10.dp))
                            Text(step, fontSize = 14.sp, modifier = Modifier.padding(top = 3.dp))
                        }
                    }
                }
                // This footer is shown in every state and does not depend on the address or the
                // status.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Wifi, null, modifier = Modifier.size(16.dp),
                        tint = cs.onSurfaceVariant)
                    Spacer(Modifier.width(6.dp))
                    Text(
                        tr("Telefon ve bilgisayar aynı Wi-Fi ağında olmalı"),
                        color = cs.onSurfaceVariant,
                        fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}
