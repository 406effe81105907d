/*
 * Draws the mixer view of a music editor: a master strip with left and right level bars, then one
 * card per project track. Each card shows the track's name and hands its main controls to
 * MixCardTrackControls. It also offers a sidechain menu whose choices go through st.change, while
 * the sidechain amount and release sliders write straight into st.project and call st.live. Reads
 * of st.rev tie the view to project revisions. Each edit in this file looks the track up again by
 * id rather than through the captured track object.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.PopupProperties
import kotlin.math.roundToInt

@Composable
fun MixCards(st: MusicEditorState) {
    // The value is unused; the read alone ties the cards to st.rev, so an undo's new project shows.
    st.rev
    // p is read once per composition; the lambdas below fetch st.project, or the project passed to
    // st.change, anew, so they act on whichever project is current when they run.
    val p = st.project
    // Level pair for the master meter, first for the left bar and second for the right, each read
    // as a fraction of the bar width; it starts at silence and lives only while this composable
    // stays in the composition.
    var lu by remember { mutableStateOf(0.0 to 0.0) }
    Column {
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 6.dp).fillMaxWidth()
                .clip(RoundedCornerShape(12.dp)).background(Studio.panel)
                .border(1.dp, Studio.inset, RoundedCornerShape(12.dp))
                .padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                td("Master"),
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.width(52.dp)
            )
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                // Index 0 is labelled L and index 1 R; the two bars share the row equally through
                // weight(1f).
                listOf(lu.first, lu.second).forEachIndexed { i, v ->
                    Text(
                        if (i == 0) "L" else "R",
                        color = Studio.textFaint,
                        fontSize = 9.sp,
                        modifier = Modifier.width(14.dp).padding(horizontal = 6.dp)
                    )
                    Box(Modifier.weight(1f).height(8.dp).clip(RoundedCornerShape(3.dp)).background(Studio.inset)) {
                        // fillMaxWidth takes the level as a fraction, so a value of 0.25 fills a
                        // quarter of the bar from its left edge.
                        Box(Modifier.fillMaxWidth(v.toFloat()).fillMaxHeight().background(Studio.green).align(Alignment.CenterStart))
                    }
                }
            }
        }
        LazyColumn {
            // The value is unused; read here, the read ties the card list to st.rev, so an added or
            // undone track shows.
            st.rev
            // Cards are placed by list index without keys, so each card's remembered open flag
            // belongs to its slot in the list.
            items(p.tracks) { t ->
                var open by remember { mutableStateOf(false) }
                // Snapshot of the track's sidechain for drawing; a null sidechain means the card
                // shows only the label and menu, with no amount or release sliders.
                val sidechain = t.sidechain
                Column(
                    Modifier.padding(bottom = 10.dp).clip(RoundedCornerShape(14.dp)).background(Studio.panel)
                        .border(1.dp, Studio.inset, RoundedCornerShape(14.dp))
                        .padding(horizontal = 10.dp, vertical = 8.dp)
                ) {
                    Text(
                        t.name, color = Studio.text, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                    MixCardTrackControls(st, t)
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.padding(top = 6.dp).clip(RoundedCornerShape(10.dp))
                            .background(Studio.inset).clickable { open = true }
                            .padding(horizontal = 8.dp, vertical = 5.dp)
                    ) {
                        Text(
                            if (sidechain == null || sidechain.source == null) {
                                td("Sidechain") + ": –"
                            } else {
                                // The source is stored as a track id; if no track with that id
                                // exists in the project, the label falls back to ?.
                                td("Sidechain") + ": " + (p.track(sidechain.source!!)
                                    ?.name
                                    ?: "?")
                            }, color = Studio.textMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(start = 4.dp)
                        )
                    }
                    // The menu closes through onDismissRequest, and each item also clears open
                    // before acting, so the menu does not stay up after a pick.
                    DropdownMenu(
                        expanded = open, onDismissRequest = { open = false },
                        properties = PopupProperties(focusable = true)
                    ) {
                        // Clearing goes through st.change under the Sidechain label and edits the
                        // project handed to the lambda, looked up by id; a track with no sidechain
                        // object is left as it is.
                        DropdownMenuItem(
                            text = { Text(td("Sidechain aus")) },
                            onClick = {
                                open = false; st.change(td("Sidechain")) {
                                it.track(
                                    t.id
                                )?.sidechain?.source = null
                            }
                            })
                        // The card's own track is filtered out, so a track is never offered as its
                        // own sidechain source.
                        p.tracks.filter { it.id != t.id }.forEach { o ->
                            DropdownMenuItem(
                                text = { Text(o.name) },
                                onClick = {
                                    open = false; st.change(td("Sidechain")) {
                                    // Choosing a source keeps an existing positive amount; only an
                                    // amount of zero or less is raised to 0.6, so a new link
                                    // starts with the amount slider at 60.
                                    it.track(
                                        t.id
                                    )?.sidechain?.let { sc -> sc.source = o.id; if (sc.amount <= 0f) sc.amount = 0.6f }
                                }; st.message = td("Sidechain") + ": " + o.name
                                })
                        }
                    }
                    // The amount and release rows appear only when a sidechain exists and has a
                    // source, the same condition under which the label shows a name instead of a
                    // dash.
                    if (sidechain != null) {
                        if (sidechain.source != null) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The amount is shown as a whole percent: 0.6 gives Regel 60 and
                                // 0.337 gives Regel 34.
                                Text(
                                    "Regel " + (sidechain.amount * 100).roundToInt(),
                                    color = Studio.textFaint,
                                    fontSize = 9.sp,
                                    modifier = Modifier.width(42.dp).padding(start = 8.dp)
                                )
                                // The Slider's default range is 0..1, so it takes the amount
                                // directly; drags write into st.project and call st.live, rather
                                // than going through st.change as the menu does.
                                Slider(sidechain.amount, { x ->
                                    st.project.track(t.id)?.sidechain?.amount = x; st.live()
                                },
                                    modifier = Modifier.weight(1f).height(20.dp),
                                    colors = SliderDefaults.colors(
                                        thumbColor = Color.White,
                                        activeTrackColor = Studio.violet,
                                        inactiveTrackColor = Studio.inset
                                    )
                                )
                            }
                            // A release of 0.51 puts the thumb at (0.51 - 0.02) / 0.98 = 0.5, and
                            // dragging it back to 0.5 writes 0.02 + 0.5 * 0.98 = 0.51.
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    td("Fast"),
                                    color = Studio.textFaint,
                                    fontSize = 9.sp,
                                    modifier = Modifier.width(42.dp).padding(start = 8.dp)
                                )
                                // Slider position 0..1 maps to a release time of 0.02..1.0.
                                Slider(
                                    (sidechain.release - 0.02f) / 0.98f,
                                    { x ->
                                        st.project.track(t.id)?.sidechain?.release = 0.02f + x * 0.98f; st.live()
                                    },
                                    modifier = Modifier.weight(1f).height(20.dp),
                                    colors = SliderDefaults.colors(
                                        thumbColor = Color.White,
                                        activeTrackColor = Studio.violet,
                                        inactiveTrackColor = Studio.inset
                                    )
                                )
                                // Fast and Slow sit at the two ends of the release slider: the
                                // left end gives the shortest time, 0.02, and the right end the
                                // longest, 1.0.
                                Text(td("Slow"), color = Studio.textFaint, fontSize = 9.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}
