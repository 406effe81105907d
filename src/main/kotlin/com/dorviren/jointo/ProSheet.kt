/*
 * Renders the upgrade sheet: animated puppet previews, a fixed benefit list, store and legal
 * links, and a middle section chosen from Pro.active and Cloud.user. When Pro is active the middle
 * shows a thank-you banner. Otherwise it explains that purchase happens on the phone, and
 * signed-out users also get a status line and a sign-in button. Any signed-in user gets
 * ProStatusCheck, which keeps its own remembered busy flag and result text so taps cannot start
 * overlapping refreshes. All links go through ProLink, which passes the URL to Shell.openUrl.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.icons.filled.PhoneAndroid
import com.dorviren.jointo.icons.filled.Sync
import com.dorviren.jointo.icons.filled.WorkspacePremium
import kotlinx.coroutines.launch

// ── Pro status checker ──────────

@Composable
fun ProStatusCheck(modifier: Modifier = Modifier) {
    // This scope is tied to the checker's place in composition, so a refresh still running is
    // cancelled if the checker is removed.
    val scope = rememberCoroutineScope()
    val cs = MaterialTheme.colorScheme
    // While busy is true, taps are ignored and the label changes. A null result hides the message
    // box entirely.
    var busy by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<String?>(null) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TonalButton(
            if (busy) tr("Kontrol ediliyor…") else tr("Pro durumunu kontrol et"),
            Modifier.fillMaxWidth(),
            Icons.Default.Sync,
        ) {
            // A tap during a running check does nothing, so at most one refresh from this checker
            // is in flight at a time.
            if (busy) return@TonalButton
            // When signed out there is nothing to refresh, so the status text is shown right away
            // and no coroutine is launched.
            if (Cloud.user == null) { result = Pro.statusText(null); return@TonalButton }
            // Clearing result hides the previous message while the new check runs, so stale text
            // never sits next to the checking label.
            busy = true; result = null
            scope.launch {
                try {
                    // result is only set after this call returns. If it throws, result stays null
                    // and the finally block still resets busy.
                    Cloud.refreshPro(true)
                    result = Pro.statusText(null)
                } finally {
                    // Without finally, a failed or cancelled refresh would leave busy true,
                    // keeping the button stuck on its checking label and ignoring every later tap.
                    busy = false
                }
            }
        }
        // Colours are chosen from Pro.active as read at composition time: a teal tint and
        // deep-teal text when active, a faint purple tint and normal text otherwise.
        result?.let {
            Text(
                it,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background((if (Pro.active) JointoTeal else JointoPurple).copy(alpha = 0.10f))
                    .padding(12.dp),
                color = if (Pro.active) JointoTealDeep else cs.onSurface,
                fontSize = 13.sp, lineHeight = 19.sp,
            )
        }
    }
}

@Composable
fun ProBadge(modifier: Modifier = Modifier) {
    // The caller's modifier comes first in the chain, so any size or offset the caller sets
    // applies before the clip, gradient and inner padding.
    Text(
        "PRO",
        modifier = modifier.clip(RoundedCornerShape(7.dp))
            .background(primaryGradient)
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 0.8.sp,
    )
}

/**
 * The LaunchedEffect is keyed on Unit, so the refresh runs once each time the sheet enters
 * composition, not on every recomposition. onDismiss is only handed to JSheet; nothing in this
 * body closes the sheet itself.
 */
@Composable
fun ProSheet(onAccount: () -> Unit = {}, onDismiss: () -> Unit) {
    val cs = MaterialTheme.colorScheme

    // Refresh the Pro status when the sheet opens.
    LaunchedEffect(Unit) { Cloud.refreshPro(true) }
    JSheet("Jointo Pro", tr("Tüm kuklalar, müzikler ve filigransız videolar."), onDismiss = onDismiss) {
        Box(
            modifier = Modifier.fillMaxWidth().height(170.dp).clip(RoundedCornerShape(24.dp)).background(heroGradient),
            contentAlignment = Alignment.TopStart,
        ) {
            // The negative spacing overlaps neighbouring previews. Three 128dp previews with two
            // -18dp gaps give a row 348dp wide, centred in the 170dp-high box.
            Row(
                modifier = Modifier.align(Alignment.Center),
                horizontalArrangement = Arrangement.spacedBy((-18).dp),
                verticalAlignment = Alignment.Top,
            ) {
                listOf(
                    PuppetKind.BEAR to Motion.DANCE,
                    PuppetKind.DINO to Motion.CHEER,
                    PuppetKind.FROG to Motion.JUMP,
                ).forEach { (k, m) -> MotionPreview(k, m, Modifier.size(128.dp), 220) }
            }
        }
        // This banner and the purchase hint below test opposite values of Pro.active, so exactly
        // one of them is shown.
        if (Pro.active) {
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                    .background(JointoTeal.copy(alpha = 0.12f)).padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.WorkspacePremium, null, tint = JointoTealDeep)
                Spacer(Modifier.width(10.dp))
                Text(tr("Pro açık. Teşekkürler, Jointo'yu sen büyütüyorsun!"), color = JointoTealDeep, fontWeight = FontWeight.Bold)
            }
        }
        // The benefit list is the same for every user, whether or not Pro is active.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            listOf(
                tr("4 yeni keçe kukla: Pofuduk, Vırak, Yıldız ve Dino"),
                tr("Tüm müzikler: Macera, Uzay rüyası, Parti…"),
                tr("Filigransız GIF ve MP4"),
                tr("1080p video dışa aktarma"),
                tr("Reklam yok, hiçbir zaman"),
            ).forEach { b ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier.size(24.dp).clip(CircleShape).background(primaryGradient),
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Default.Check, null, Modifier.size(15.dp), tint = Color.White) }
                    Spacer(Modifier.width(10.dp))
                    Text(b, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        if (!Pro.active) {
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))
                    .background(JointoPurple.copy(alpha = 0.08f)).padding(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Icon(Icons.Default.PhoneAndroid, null, Modifier.size(26.dp), tint = cs.primary)
                Spacer(Modifier.width(12.dp))
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(tr("Pro telefondan alınır"), fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                    Text(tr("Jointo Pro'yu telefonundan al, aynı hesapla giriş yapınca burada da açılır."),
                        color = cs.onSurfaceVariant, fontSize = 13.sp, lineHeight = 19.sp)
                }
            }
            // Sign-in is offered only to users who are signed out and not Pro. Tapping it calls
            // onAccount without dismissing the sheet.
            if (Cloud.user == null) {
                Text(Pro.statusText(null), color = cs.onSurfaceVariant, fontSize = 13.sp)
                GradientButton(tr("Giriş yap"), Modifier.fillMaxWidth(), Icons.Default.WorkspacePremium) { onAccount() }
            }
        }
        // Signed-in users get the checker whether Pro is active or not. Signed-out users see the
        // status text from the branch above instead.
        if (Cloud.user != null) {
            ProStatusCheck(Modifier.fillMaxWidth())
        }
        // Subscription management and legal links.
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            SheetLabel(tr("Aboneliğini yönet"))
            Text(
                tr("Abonelik, telefonda satın aldığın mağaza hesabı üzerinden yenilenir ve oradan iptal edilir."),
                color = cs.onSurfaceVariant, fontSize = 12.sp, lineHeight = 17.sp,
            )
            // Both store links are always shown, whatever device the sheet runs on, because
            // cancellation happens through the store account used for the purchase.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top,
            ) {
                ProLink(tr("App Store'da yönet"), "https://apps.apple.com/account/subscriptions")
                ProLink(tr("Google Play'de yönet"), "https://play.google.com/store/account/subscriptions")
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.Top,
        ) {
            ProLink(tr("Kullanım Koşulları"), "https://www.apple.com/legal/internet-services/itunes/dev/stdeula/")
            // The privacy link path includes I18n.lang.code, so it follows the language active
            // when the sheet is composed.
            ProLink(tr("Gizlilik Politikası"), "https://app.example/${I18n.lang.code}/privacy")
        }
    }
}

/**
 * clickable is placed before padding, so the 4dp padding falls inside the tap area and enlarges
 * the touch target around the small text.
 */
@Composable private fun ProLink(label: String, url: String) {
    Text(
        label,
        modifier = Modifier.clickable { Shell.openUrl(url) }.padding(4.dp),
        color = MaterialTheme.colorScheme.primary,
        fontSize = 12.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
    )
}
