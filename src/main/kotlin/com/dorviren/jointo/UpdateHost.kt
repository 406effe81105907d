/*
 * Shows the updater's interface as separate Compose layers that read Updater's shared fields
 * (phase, available, progress, dialogOpen, notesOpen, bannerDismissed, lastResult) and whose
 * buttons write those flags back, so every sheet opens and closes by flipping Updater state. The
 * only local state is the restart confirmation. Both restart buttons go through one lambda that
 * checks for a collaboration session before calling Updater.restartAndInstall with onQuit. Because
 * each layer is its own if, several can show at once, such as the release notes over the updates
 * window.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

/**
 * The updater's screens over the app: the "update ready" banner, the window that a manual check
 * opens ([Updater.dialogOpen]), the release notes ([Updater.notesOpen]) and the notice of a failed
 * earlier install ([Updater.lastResult]). [onQuit] closes the app; the ready installer then starts
 * from [Updater.onQuit]. With an open collaboration session a restart asks first.
 */
@Composable
fun UpdateHost(onQuit: () -> Unit) {
    // Set only by restart while Collab.session is non-null; kept per composition, not in Updater.
    var confirmRestart by remember { mutableStateOf(false) }
    // Shared by the banner and the READY button in the window; with a session it only opens the
    // confirmation sheet below.
    val restart = {
        if (Collab.session != null) confirmRestart = true
        else Updater.restartAndInstall(onQuit)
    }
    // Non-null only when an update is known and the phase is READY, so the banner stays hidden
    // during checking, downloading and verifying.
    val ready = Updater.available?.takeIf { Updater.phase == Updater.Phase.READY }

    // Banner: a ready update, until it is dismissed or the window shows the same thing.
    if (ready != null && !Updater.bannerDismissed && !Updater.dialogOpen) {
        val cs = MaterialTheme.colorScheme
        Box(Modifier.fillMaxSize().padding(16.dp), Alignment.BottomEnd) {
            Column(
                Modifier.width(360.dp).clip(RoundedCornerShape(16.dp)).background(cs.surface)
                    .border(1.dp, HomeColors.cardLine, RoundedCornerShape(16.dp)).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(trf("Jointo %s hazır", ready.version), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(tr("Jointo kapanırken kurulur; istersen şimdi yeniden başlatabilirsin."),
                    color = cs.onSurfaceVariant, fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    GradientButton(tr("Yeniden başlat ve güncelle"), compact = true, onClick = restart)
                    TonalButton(tr("Yenilikler…")) { Updater.notesOpen = true }
                    // Only sets bannerDismissed; the updates window can still show the ready
                    // update.
                    TonalButton(tr("Sonra")) { Updater.bannerDismissed = true }
                }
            }
        }
    }

    if (Updater.dialogOpen) {
        val cs = MaterialTheme.colorScheme
        val m = Updater.available
        // Dismissing clears dialogOpen, which lets the banner show again if the update is still
        // ready and the banner was not dismissed.
        JSheet(tr("Güncellemeler"), onDismiss = { Updater.dialogOpen = false }) {
            when (Updater.phase) {
                // IDLE shares the checking text and the indeterminate bar.
                Updater.Phase.IDLE, Updater.Phase.CHECKING -> {
                    Text(tr("Denetleniyor…"), fontSize = 14.sp)
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
                Updater.Phase.UP_TO_DATE ->
                    Text(trf("Jointo güncel (%s).", Updater.currentVersion), fontSize = 14.sp)
                Updater.Phase.DOWNLOADING -> {
                    // The percentage is truncated, e.g. a progress of 0.425 gives 42.5 and shows
                    // "42%". A null update shows an empty version.
                    Text(trf("Jointo %s indiriliyor… %s", m?.version ?: "", "${(Updater.progress * 100).toInt()}%"), fontSize = 14.sp)
                    LinearProgressIndicator(progress = { Updater.progress }, modifier = Modifier.fillMaxWidth())
                }
                Updater.Phase.VERIFYING -> {
                    Text(tr("Doğrulanıyor…"), fontSize = 14.sp)
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
                Updater.Phase.READY -> {
                    Text(trf("Jointo %s hazır", m?.version ?: ""), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    // An unpackaged run downloads and verifies, but never installs.
                    if (Updater.installability() == Updater.Installability.DEV) {
                        Text(tr("Geliştirme derlemesi: güncelleme indirildi, kurulum kapalı."), color = cs.onSurfaceVariant, fontSize = 13.sp)
                    } else {
                        Text(tr("Jointo kapanırken kurulur; istersen şimdi yeniden başlatabilirsin."), color = cs.onSurfaceVariant, fontSize = 13.sp)
                        GradientButton(tr("Yeniden başlat ve güncelle"), Modifier.fillMaxWidth(), onClick = restart)
                    }
                }
                Updater.Phase.MOVE_APP ->
                    Text(trf("Jointo %s çıktı. Otomatik güncelleme için Jointo'yu Uygulamalar klasörüne taşı.", m?.version ?: ""), fontSize = 14.sp)
                // A null Updater.error falls back to a generic message; the button gives a manual
                // route through the download page.
                Updater.Phase.ERROR -> {
                    Text(Updater.error ?: tr("Güncelleme indirilemedi. Daha sonra yeniden dene."), fontSize = 14.sp)
                    TonalButton(tr("İndirme sayfası")) { Shell.openUrl(AboutInfo.site) }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Notes and skipping are offered only with a known update in READY or MOVE_APP,
                // and skip uses the version that m holds at composition.
                if (m != null && Updater.phase in setOf(Updater.Phase.READY, Updater.Phase.MOVE_APP)) {
                    TonalButton(tr("Yenilikler…")) { Updater.notesOpen = true }
                    // Skipping also closes the window.
                    TonalButton(tr("Bu sürümü atla")) { Updater.skip(m.version); Updater.dialogOpen = false }
                }
                TonalButton(tr("Sonra")) { Updater.dialogOpen = false }
            }
        }
    }

    if (Updater.notesOpen) {
        val m = Updater.available
        JSheet(tr("Yenilikler"), m?.version, onDismiss = { Updater.notesOpen = false }) {
            // A missing update and missing notes both give an empty list, so the placeholder shows
            // and forEach draws nothing.
            val notes = m?.notes.orEmpty()
            if (notes.isEmpty()) Text(tr("Bu sürüm için yenilik listesi yok."), fontSize = 13.sp)
            notes.forEach { Text("• $it", fontSize = 13.sp, lineHeight = 18.sp) }
        }
    }

    // A failed earlier install: named once, with its log.
    Updater.lastResult?.takeIf { !it.ok }?.let { r ->
        JSheet(tr("Güncellemeler"), onDismiss = { Updater.lastResult = null }) {
            // The error text takes precedence over the log path; with both null the message ends
            // after its colon. Dismissing the sheet clears lastResult.
            Text(trf("Jointo %s kurulamadı. Ayrıntılar: %s", r.version, r.error ?: r.log ?: ""), fontSize = 13.sp, lineHeight = 18.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The log button appears only when a log path is known.
                r.log?.let { log -> TonalButton(tr("Günlüğü göster")) { Shell.reveal(File(log)) } }
                TonalButton(tr("İndirme sayfası")) { Shell.openUrl(AboutInfo.site) }
            }
        }
    }

    // Dismissing and Sonra both clear the flag without restarting.
    if (confirmRestart) {
        JSheet(tr("Yeniden başlat ve güncelle"), onDismiss = { confirmRestart = false }) {
            Text(tr("Ortak çalışma oturumu açık. Yeniden başlatınca oturumdan ayrılacaksın."), fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                GradientButton(tr("Yine de yeniden başlat"), compact = true) {
                    confirmRestart = false
                    // The flag is cleared first, then the same restart runs that the lambda would
                    // start without a session.
                    Updater.restartAndInstall(onQuit)
                }
                TonalButton(tr("Sonra")) { confirmRestart = false }
            }
        }
    }
}
