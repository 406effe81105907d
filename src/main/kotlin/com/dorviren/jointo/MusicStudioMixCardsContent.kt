/*
 * Shows a mixer panel with a live processor load readout, the current buffer latency and chips
 * that pick 2, 4, 8 or 16 buffer blocks. A polling effect copies MusicPlayer.cpu into local state
 * every 600 ms so the readout can update. Tapping a chip calls setBufferBlocks and writes the
 * resulting latency to the editor state's message.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

@Composable
internal fun MixCardsContent(st: MusicEditorState) {
    val cpu = remember { mutableStateOf(0f) }
    // Keyed on Unit, so the loop starts once when the panel enters composition and is cancelled
    // when it leaves.
    LaunchedEffect(Unit) { while (true) { cpu.value = MusicPlayer.cpu; delay(600) } }
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        // The load is a fraction; for example, 0.734 shows as 73 and uses the rec colour because
        // it is above 0.7.
        Text(td("İşlemci") + ": %" + ((cpu.value * 100).roundToInt()),
            color = if (cpu.value > 0.7f) MusicUi.rec else MusicUi.ink,
            fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Text(tdf("Ara bellek %s ms", fmt("%.0f", MusicPlayer.bufferMs)),
            color = MusicUi.muted, fontSize = 11.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            for (b in listOf(2, 4, 8, 16)) {
                // A chip is marked selected only when its count equals MusicPlayer.lineBlocks.
                Chip(b.toString(), MusicPlayer.lineBlocks == b) {
                    MusicPlayer.setBufferBlocks(b)
                    // Buffer latency in ms: b blocks of 256 frames at 48000 Hz
                    st.message = tdf("Ara bellek %s ms", fmt("%.0f", b * MusicPlayer.BLOCK * 1000.0 / MUSIC_SR))
                }
            }
        }
    }
}
