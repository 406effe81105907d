/*
 * Builds the music home page. It has a top bar (back, open a package, new project), one card per
 * `MusicMode`, the notice banner, a line for package errors and the list of saved projects. On
 * first composition it installs `OpenLoadedProject` as `MusicBridge.onLiveSession`. Projects come
 * from `MusicStore`, keep only those whose company `Companies.visible` accepts, and are sorted by
 * `modified`, newest first. Clicking a project row opens it through `MusicNav.open`. A package
 * import runs in this composable's coroutine scope and reports failure into the local `toast`
 * state. The quick song sheet is drawn over the page while `MusicModes.quickOpen` is set.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * The music home: the five ways in ([MusicMode]), a new project, and the saved projects, newest
 * first. A project opens in the editor; the quick song mode opens its sheet over this page.
 */
@Composable
fun MusicHomeScreen() {
    // A phone's live session opens its project from here.
    LaunchedEffect(Unit) { MusicBridge.onLiveSession = OpenLoadedProject }
    // The list is remembered with `MusicNav.screen` as its key. It is re-read from the store only
    // when that value changes, for example on return to "home", and not on every recomposition.
    val projects = remember(MusicNav.screen) {
        MusicStore.list().filter { Companies.visible(it.company) }.sortedByDescending { it.modified }
    }
    // Holds the last package error. It lives only while this screen stays in composition.
    var toast by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().background(MusicUi.bg)) {
        Row(
            Modifier.fillMaxWidth().height(54.dp).background(MusicUi.panel).padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The back arrow closes the music overlay through `MusicNav.close`.
            IconButton(onClick = { MusicNav.close() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, td("Ana sayfa")) }
            Text(td("Müzik stüdyosu"), color = MusicUi.ink, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.weight(1f))
            TonalButton(td("Proje paketi…")) {
                // The dialog runs inside the click handler. A cancel returns null and nothing is
                // launched. Only the import itself runs in a coroutine, and any failure text, with
                // an empty detail when the exception has no message, goes to `toast`.
                FileDialogs.open(td("Proje paketi seç"), listOf("jointomusic"))?.let { f ->
                    scope.launch { musicHomeOpenPackage(f).onFailure { toast = td("Paket açılamadı") + ": " + (it.message ?: "") } }
                }
            }
            // A new project is started by `MusicEntry.newProject`.
            GradientButton(td("Yeni müzik projesi"), icon = Icons.Default.Add, compact = true) { MusicEntry.newProject() }
        }
        Row(Modifier.fillMaxWidth().padding(14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each mode gets an equal-weight card, so the cards share the row width evenly. A
            // click passes the mode to `MusicModes.open`.
            MusicMode.entries.forEach { m ->
                Column(
                    Modifier.weight(1f).clip(RoundedCornerShape(14.dp)).background(MusicUi.panel)
                        .clickable { MusicModes.open(m) }.padding(12.dp),
                ) {
                    Text(td(m.label), color = MusicUi.ink, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    Text(td(m.hint), color = MusicUi.muted, fontSize = 11.sp)
                }
            }
        }
        // Draws nothing when `MusicInbox` has no notice.
        MusicNoticeBanner()
        toast?.let { Text(it, color = MusicUi.rec, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 14.dp)) }
        Text(td("Projeler"), color = MusicUi.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 14.dp))
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 14.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Keying rows by project id keeps each row's identity when the list is re-sorted after
            // an edit.
            items(projects, key = { it.id }) { p ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(MusicUi.panel)
                        .clickable { MusicNav.open(p) }.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A blank name is shown as the untitled label, but the stored name is left
                    // blank.
                    Text(p.name.ifBlank { td("Adsız") }, color = MusicUi.ink, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    // BPM is printed with no decimals, so 120.0 shows as "120", next to the track
                    // count.
                    Text(tdf("%d kanal · %s BPM", p.tracks.size, fmt("%.0f", p.bpm)), color = MusicUi.muted, fontSize = 12.sp)
                    Spacer(Modifier.width(8.dp))
                }
            }
        }
    }
    // Placed after the `Column`, so the sheet draws on top of the page. Dismissing it only clears
    // the flag.
    if (MusicModes.quickOpen) MusicQuickSheet { MusicModes.quickOpen = false }
}
