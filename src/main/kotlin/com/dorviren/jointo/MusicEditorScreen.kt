/*
 * Lays out the music editor for one song and wires it to the shared MusicPlayer and MusicBridge.
 * On entry the player is given the project and the screen takes key focus, so keys reach
 * MusicKeyHandler without a click first. While the player plays, a loop copies its position into
 * st.playhead; a message is cleared 2.5 s after it appears; leaving stops the pads and releases
 * the bridge callbacks. The screen itself holds little state: the tab, the open sheet, the
 * selected track and the message all live in st, and each button writes to st, which the layout
 * reads back on the next recomposition.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * The music editor of [st]'s project: transport and undo in the top bar, the tracks on the left,
 * the clip timeline beside them and the tab's panel (pads, notes, instrument, mixer, automation)
 * below it; keys go through
 * [MusicKeyHandler]; the export sheet opens on [MusicEditorState.sheet] "export".
 */
@Composable
fun MusicEditorScreen(st: MusicEditorState) {
    // Requested in the first effect below; without focus the key handler receives nothing.
    val focus = remember { FocusRequester() }
    // The set of held keys outlives recompositions and is shared with the handler so repeats and
    // releases can be matched.
    val held = remember { HashSet<Key>() }
    // The player follows the open project, and the playhead follows the player while it plays.
    LaunchedEffect(st) { MusicPlayer.setProject(st.project); focus.requestFocus() }
    // Keyed on playing, so starting playback starts the loop and stopping cancels it; 33 ms gives
    // about 30 playhead updates a second.
    LaunchedEffect(st, MusicPlayer.playing) {
        while (MusicPlayer.playing) { st.playhead = MusicPlayer.positionSec().toFloat(); delay(33) }
    }
    // Keyed on the message, so a new message restarts the timer: a message set 2 s after another
    // still shows for its own 2.5 s.
    LaunchedEffect(st.message) { if (st.message != null) { delay(2500); st.message = null } }
    // Leaving the screen, or switching to another song, stops any pads still sounding.
    DisposableEffect(st) { onDispose { MusicPlayer.stopPads() } }
    // A phone's take and tempo reach this song; its live session opens another project in place of it.
    DisposableEffect(st) {
        // A take for this song is committed here; a take for another project is committed to that
        // project by its id.
        MusicBridge.onRecorded = { pr, hits -> if (pr.id == st.project.id) st.commitLive(hits) else MusicLive.commit(pr.id, hits) }
        // The phone's tempo goes through st.change like any other edit, labelled "Tempo".
        MusicBridge.onTempo = { bpm -> st.change(td("Tempo")) { MusicOps.setTempo(it, bpm) } }
        // Opening the live project happens only when it is not the song already shown.
        MusicBridge.onLiveSession = { lp -> if (lp.id != st.project.id) OpenLoadedProject(lp) }
        MusicBridgeDisposer()
    }
    // Reading rev here makes this screen recompose whenever an edit bumps it, even though project
    // stays the same object.
    st.rev
    val p = st.project
    // The keys are what the when below matches; "rec" is added only in musician mode, and any key
    // it does not know shows the notes panel.
    val tabs = listOf("pads" to td("Padler"), "notes" to td("Notalar"), "clip" to td("Enstrüman"), "mixer" to td("Karıştırıcı"), "fx" to td("Efektler"),
        "auto" to td("Otomasyon"), "phone" to td("Telefon")) +
        (if (st.mode == MusicMode.MUSICIAN.key) listOf("rec" to mx("Müzisyen")) else emptyList())
    // The key handler is remembered per song, so recompositions do not replace it.
    Column(
        Modifier.fillMaxSize().background(MusicUi.bg).focusRequester(focus).focusable()
            .onKeyEvent(remember(st) { MusicKeyHandler(st, held) }),
    ) {
        Row(
            Modifier.fillMaxWidth().height(54.dp).background(MusicUi.panel).padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            IconButton(onClick = { MusicNav.openHome() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, td("Müzik stüdyosu")) }
            Text(p.name.ifBlank { td("Adsız") }, color = MusicUi.ink, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
            // Tempo is shown rounded to a whole number.
            Text(tdf("%s BPM", fmt("%.0f", p.bpm)), color = MusicUi.muted, fontSize = 12.sp)
            Spacer(Modifier.weight(1f))
            IconButton(onClick = { togglePlay(st) }) {
                Icon(if (MusicPlayer.playing) Icons.Default.Pause else Icons.Default.PlayArrow, td("Çal"))
            }
            IconButton(onClick = { toggleRec(st) }) {
                Icon(Icons.Default.FiberManualRecord, td("Kayıt"), tint = if (MusicPlayer.recording) MusicUi.rec else MusicUi.muted)
            }
            Text(fmt("%.1f sn", st.playhead.toDouble()), color = MusicUi.muted, fontSize = 12.sp)
            IconButton(onClick = { st.undo() }, enabled = st.canUndo) { Icon(Icons.AutoMirrored.Filled.Undo, td("Geri al")) }
            IconButton(onClick = { st.redo() }, enabled = st.canRedo) { Icon(Icons.AutoMirrored.Filled.Redo, td("Yinele")) }
            // Both buttons only set st.sheet; the sheets themselves are drawn after the layout
            // below.
            TonalButton(td("Filme / animasyona ekle")) { st.sheet = "addto" }
            GradientButton(td("Dışa aktar"), icon = Icons.Default.IosShare, compact = true) { st.sheet = "export" }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            tabs.forEach { (k, l) -> JChip(l, st.tab == k) { st.tab = k } }
        }
        Row(Modifier.weight(1f).fillMaxWidth()) {
            // Tracks
            Column(
                Modifier.width(200.dp).fillMaxHeight().background(MusicUi.panel).verticalScroll(rememberScrollState()).padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // A tap makes the track the selection, the effects target and the automation track
                // at the same time.
                p.tracks.forEach { t ->
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                            .background(if (st.selTrack == t.id) MusicUi.sel.copy(alpha = 0.15f) else MusicUi.laneA)
                            .clickable { st.selTrack = t.id; st.fxTarget = t.id; st.autoTrack = t.id }.padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(Modifier.width(6.dp).height(18.dp).background(MusicUi.c(t.color)))
                        Spacer(Modifier.width(6.dp))
                        Text(t.name, color = MusicUi.ink, fontSize = 12.sp, maxLines = 1)
                    }
                }
                // The new track is selected from the value st.change returns; if adding fails, the
                // error text becomes the toast, which clears itself after 2.5 s.
                JChip(td("Kanal ekle"), false) {
                    runCatching { st.change(td("Kanal ekle")) { MusicOps.addTrack(it) } }
                        .onSuccess { st.selTrack = it.id }
                        .onFailure { st.message = it.message }
                }
            }
            Column(Modifier.weight(1f).fillMaxHeight()) {
                // The arrangement: ruler, sections and one lane per track, above the tab's panel.
                MusicTimeline(st, Modifier.fillMaxWidth().height((24 + 44 * p.tracks.size.coerceIn(2, 4)).dp))
                Box(Modifier.fillMaxWidth().height(1.dp).background(MusicUi.line))
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    when (st.tab) {
                        "pads" -> PadGrid(st, Modifier.fillMaxSize())
                        // InstrumentPanel and MixCards scroll themselves.
                        "clip" -> InstrumentPanel(st)
                        "fx" -> Column(Modifier.verticalScroll(rememberScrollState()).padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // On the effects tab MixCards receives a card wrapper (its title
                            // coloured when the card is on, its body in a row); the mixer tab uses
                            // it without one.
                            MixCards(st) { title, on, body ->
                                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(MusicUi.panel).padding(10.dp)) {
                                    Text(title, color = if (on) MusicUi.sel else MusicUi.ink, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { body() }
                                }
                            }
                        }
                        "phone" -> MusicPhonePanel(st)
                        "mixer" -> MixCards(st)
                        "auto" -> AutomationPanel(st)
                        "rec" -> MusicianPanel(rememberMusicianState(st), Modifier.fillMaxSize())
                        else -> NotesPanel(st)
                    }
                    // Drawn last in the box, so the toast sits over whichever panel is showing.
                    MusicToast(st, Modifier.align(Alignment.BottomCenter).padding(12.dp))
                }
            }
        }
    }
    // Only one sheet can be open because st.sheet holds a single value; dismissing either sets it
    // back to null.
    if (st.sheet == "export") MusicExportSheet(st) { st.sheet = null }
    if (st.sheet == "addto") MusicAddToSheet(st) { st.sheet = null }
}
