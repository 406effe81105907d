/*
 * Builds one horizontally scrollable row of controls for editing a note clip on a track, all
 * driven by the shared MusicEditorState. Grid chips write st.grid directly. Most edit chips build
 * a small JSON operation and pass it to notesToolbarEdit. Scale lock and deletion go through
 * st.change with an undo label and then set st.message. Quantize and swing read st.grid at click
 * time, so they follow whichever grid chip was last chosen.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import kotlin.math.abs

// Scrollable toolbar for a note clip: clip info, grid choice, note edits, chord/arp menus,
// scale lock and deletion of the selected notes.
@Composable
fun NotesToolbar(st: MusicEditorState, t: MTrack, c: MClip) {
    val p = st.project
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(10.dp).clip(CircleShape).background(MusicUi.c(t.color)))
        Text(
            c.name.ifBlank { td("Nota klibi") },
            color = MusicUi.ink,
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1
        )
        Text(
            "\u00b7 " + MusicInstrumentSpec.label(t.instrument),
            color = MusicUi.muted,
            fontSize = 11.sp,
            maxLines = 1
        )
        Spacer(Modifier.width(6.dp))
        Text(td("Izgara"), color = MusicUi.muted, fontSize = 11.sp)
        // The grid steps are 1, 1/2, 1/4, 1/8 and 1/6. A chip shows as selected when st.grid is
        // within 1e-9 of its value, so a computed value such as 1.0/6 still highlights the 1/6
        // chip.
        listOf(1.0, 0.5, 0.25, 0.125, 0.16666666666666666).forEach { g ->
            Chip(MusicNotes.gridLabel(g), abs(st.grid - g) < 1e-09) { st.grid = g }
        }
        Sep()
        Chip(td("Nicemle"), false) {
            // The quantize step is the label of the current grid, so with grid 0.25 this sends
            // gridLabel(0.25).
            notesToolbarEdit(st, c, td("Nicemle"), JSONObject().put("quantize", MusicNotes.gridLabel(st.grid)))
        }
        Chip(td("Swing"), false) {
            // The swing grid is capped at 0.5. With grid 1.0 it sends gridLabel(0.5), while with
            // grid 0.125 it sends gridLabel(0.125).
            notesToolbarEdit(
                st, c, td("Swing"),
                JSONObject().put("swing", 0.5)
                    .put("swing_grid", MusicNotes.gridLabel(minOf(st.grid, 0.5)))
            )
        }
        Chip(td("\u0130nsan dokunu\u015fu"), false) {
            // The seed comes from the clock at each press, so repeated presses can give different
            // results. Since nanoTime may be negative, the seed lies between -999 and 999.
            notesToolbarEdit(
                st, c, td("\u0130nsan dokunu\u015fu"),
                JSONObject().put("humanize", 0.5).put("seed", System.nanoTime() % 1000)
            )
        }
        Chip("\u221212", false) {
            notesToolbarEdit(st, c, td("Perde aktar"), JSONObject().put("transpose", -12))
        }
        Chip("\u22121", false) {
            notesToolbarEdit(st, c, td("Perde aktar"), JSONObject().put("transpose", -1))
        }
        Chip("+1", false) {
            notesToolbarEdit(st, c, td("Perde aktar"), JSONObject().put("transpose", 1))
        }
        Chip("+12", false) {
            notesToolbarEdit(st, c, td("Perde aktar"), JSONObject().put("transpose", 12))
        }
        Chip(td("Legato"), false) {
            notesToolbarEdit(st, c, td("Legato"), JSONObject().put("legato", true))
        }
        Chip(td("Diziye \u00e7ek"), false) {
            notesToolbarEdit(st, c, td("Diziye \u00e7ek"), JSONObject().put("to_scale", true))
        }
        Chip(td("Tekrarla"), false) { notesToolbarRepeat(p, c, st) }
        Sep()
        ChordMenu(st, c)
        ArpMenu(st, c)
        Sep()
        Chip(
            if (p.scaleLock) td("Dizi kilidi a\u00e7\u0131k") else td("Dizi kilidi"),
            p.scaleLock
        ) {
            // The message reads st.project afresh rather than the p captured at composition, so it
            // shows the lock state after the toggle.
            st.change(td("Dizi kilidi")) { toggleScaleLock(it) }
            st.message = if (st.project.scaleLock) td("Dizi kilidi a\u00e7\u0131k")
            else td("Dizi kilidi kapal\u0131")
        }
        // The delete chip appears only while notes are selected, and its label carries the count.
        if (st.selNotes.isNotEmpty()) {
            Chip(tdf("%d notay\u0131 sil", st.selNotes.size), false) {
                // The selection is copied to a list before the change runs, because st.selNotes is
                // cleared right after the deletion.
                val idx = st.selNotes.toList()
                st.change(td("Notalar\u0131 sil")) { deleteSelNotes(c, idx, it) }
                st.selNotes = emptySet()
                st.message = td("Notalar\u0131 sil")
            }
        }
    }
}
