/*
 * Renders one row of a lazy library list, built from the entry at the given index. The row is
 * highlighted when the entry fits the optional reference track. It shows columns for title,
 * artist, tempo, key, duration and extension, then one small button per visible deck. Each button
 * hands the state, deck index, entry and coroutine scope to deckClick.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope

/**
 * Holds what every row needs, so the list can call invoke for each index without passing these
 * values again.
 */
internal class DjScreenLibraryItem(
    val items: List<DjLibrary.Entry>,
    val track: DjTrack?,
    val state: DjScreenState,
    val coroutineScope: CoroutineScope,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, or the list access throws.
        val en = items[index]
        // Entries whose key and tempo fit the reference track get highlighted
        val match = track != null && en.info != null &&
                DjAnalysis.compatible(track.info.key, en.key) &&
                DjLibrary.tempoClose(track.info.bpm, en.bpm)
        Row(
            Modifier.fillMaxWidth().height(26.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(if (match) DjUi.ok.copy(alpha = 0.08f) else Color.Transparent)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(Modifier.weight(3f), verticalAlignment = Alignment.CenterVertically) {
                // The dot and the spacer are the same width, so titles line up whether or not a
                // row matches.
                if (match) Box(
                    Modifier.size(6.dp).clip(CircleShape).background(DjUi.ok)
                ) else Spacer(Modifier.width(6.dp))
                Spacer(Modifier.width(6.dp))
                Text(
                    en.title, color = if (en.failed) DjUi.muted else DjUi.ink, fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1
                )
            }
            // The weights 3, 2, 0.8, 0.9, 0.7 and 0.9 split the width left after the fixed-size
            // deck buttons.
            Cell(en.artist.ifEmpty { "—" }, 2f, DjUi.muted)
            // A positive tempo shows one decimal, so 127.96 becomes "128.0". Otherwise a failed
            // entry shows "!" and any other shows "…".
            Cell(
                if (en.bpm > 0.0) "%.1f".format(en.bpm) else if (en.failed) "!" else "…",
                0.8f, DjUi.ink, true
            )
            // A negative key shows "…" in place of the Camelot code and key name.
            Cell(
                if (en.key >= 0) DjAnalysis.camelot(en.key) + "  " + DjAnalysis.keyName(en.key) else "…", 0.9f,
                DjUi.camelotColor(en.key)
            )
            // Seconds are truncated before the split, so 185.7 becomes 185 and shows as "3:05".
            Cell(
                if (en.seconds > 0.0) "%d:%02d".format(
                    en.seconds.toInt() / 60,
                    en.seconds.toInt() % 60
                ) else "—",
                0.7f, DjUi.muted, true
            )
            Cell(en.ext.uppercase(), 0.9f, DjUi.muted)
            // d indexes deckColors, so state.visible must not exceed its size.
            repeat(state.visible) { d ->
                val onClick = remember(state, d, en, coroutineScope) { { deckClick(state, d, en, coroutineScope) } }
                Box(
                    Modifier.padding(start = 4.dp).size(width = 26.dp, height = 20.dp)
                        .clip(RoundedCornerShape(5.dp))
                        .background(DjUi.deckColors[d].copy(alpha = 0.2f)).clickable(onClick = onClick),
                    contentAlignment = Alignment.Center
                ) {
                    Text(deckName(d), color = DjUi.deckColors[d], fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
