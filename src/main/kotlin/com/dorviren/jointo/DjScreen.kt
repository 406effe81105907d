/*
 * Builds the DJ screen around one DjScreenState that every panel reads and writes. A frame loop
 * increments st.frame, which makes the panels that read it redraw. When live, the screen starts
 * the audio output for the engine and runs the library scan on the IO dispatcher. The deck panels
 * sit in two columns on either side of the mixer, the library fills the lower part, and a toast
 * row is drawn last so it lies above the rest.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The DJ screen of [engine] and [library]: the top bar, the decks (two, or four with Pro and the
 * four-deck preference) around the mixer, the library below and the toast over everything.
 * With [live] the engine plays through [DjAudio] and an empty library is scanned on entry;
 * without it (screenshots) the screen only draws the engine's state.
 */
@Composable
fun DjScreen(engine: DjEngine, library: DjLibrary, onClose: () -> Unit, live: Boolean = true) {
    // The state is rebuilt only when the engine or library instance changes; other recompositions
    // keep it.
    val st = remember(engine, library) { DjScreenState(engine, library) }
    val scope = rememberCoroutineScope()
    // The frame clock: deck positions, meters and the library progress are read on every frame.
    LaunchedEffect(st) { while (true) withFrameNanos { st.frame++ } }
    if (live) {
        // DjAudio.start runs once per engine, and the dispose handler is empty.
        DisposableEffect(engine) { DjAudio.start(engine); onDispose { } }
        // The scan is keyed on library and runs off the main thread on Dispatchers.IO.
        LaunchedEffect(library) { withContext(Dispatchers.IO) { DjScreenScanLambda(library).invoke(this) } }
    }
    Box(Modifier.fillMaxSize().background(DjUi.bg)) {
        Column(Modifier.fillMaxSize()) {
            DjTopBar(st, onClose, scope)
            Column(
                Modifier.fillMaxWidth().weight(1.5f).padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // With four decks the left column holds decks 0 and 1 and the right column holds 2
                // and 3, pairing (0,2) on top and (1,3) below; otherwise it is deck 0 left and
                // deck 1 right.
                val rows = if (st.visible == 4) listOf(0 to 2, 1 to 3) else listOf(0 to 1)
                Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        rows.forEach { (left, _) -> DjDeckPanel(st, left, scope, Modifier.fillMaxWidth().weight(1f)) }
                    }
                    // The mixer widens from 240 to 360 dp for four strips.
                    DjMixer(st, scope, Modifier.width(if (st.visible == 4) 360.dp else 240.dp).fillMaxHeight())
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        rows.forEach { (_, right) -> DjDeckPanel(st, right, scope, Modifier.fillMaxWidth().weight(1f)) }
                    }
                }
            }
            DjLibraryPanel(st, scope, Modifier.fillMaxWidth().weight(1f).padding(horizontal = 8.dp).padding(bottom = 8.dp))
        }
        val t = st.toast.text
        if (t != null) {
            Row(
                Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp).clip(RoundedCornerShape(10.dp))
                    .background(
                        when {
                            // A locked toast takes the accent colour even when it also failed;
                            // failure otherwise gets the rec colour.
                            st.toast.locked -> DjUi.accent
                            !st.toast.ok -> DjUi.rec
                            else -> DjUi.panel2
                        },
                    ).padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A busy toast is prefixed with an ellipsis; white text is used only on the
                // failure background.
                Text(
                    (if (st.toast.busy) "… " else "") + t,
                    color = if (st.toast.ok || st.toast.locked) DjUi.ink else Color.White, fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
