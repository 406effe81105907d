/*
 * Builds the automation editor for either the master output or one track, chosen by st.autoTrack
 * where null means master. From that choice it resolves the target list, the selected target
 * (falling back to the first one) and the lane holding that target's points. Selector chips only
 * write st.autoTrack or st.autoParam, while template and delete chips edit the project through
 * st.change. The weighted area below passes the resolved values to automationPanelCanvas.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp

// Automation panel: the track and target selectors, the preset chips and the lane area.
@Composable
fun AutomationPanel(st: MusicEditorState) {
    // The value is discarded, so reading st.rev only makes this composable read that property; if
    // it is Compose state, each change to it recomposes the panel.
    st.rev
    val p = st.project
    val master = st.autoTrack == null
    val track = st.autoTrack?.let { p.track(it) }
    val targets = if (master) MusicAuto.MASTER else MusicAuto.TRACK
    // A stored parameter key that is not a target for the current owner, for example a track-only
    // key after switching to master, falls back to targets[0].
    val tg = MusicAuto.target(st.autoParam, master) ?: targets[0]
    // A track id that no longer resolves gives a null track and an empty lane list, so lane is
    // null.
    val lanes = if (master) p.masterAuto else track?.auto ?: emptyList()
    val lane = lanes.firstOrNull { it.target == tg.key }
    val tm = rememberTextMeasurer()

    Column(Modifier.fillMaxSize()) {
        // Hangi ses?
        Row(
            Modifier.fillMaxWidth().height(36.dp).horizontalScroll(rememberScrollState()).padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Chip(td("Ana çıkış"), master, onClick = { st.autoTrack = null })
            p.tracks.forEach { t ->
                Chip(t.name, st.autoTrack == t.id, onClick = { st.autoTrack = t.id })
            }
        }
        // Hangi parametre?
        Row(
            Modifier.fillMaxWidth().height(36.dp).horizontalScroll(rememberScrollState()).padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            targets.forEach { x ->
                val dot = if (lanes.any { it.target == x.key && it.points.isNotEmpty() }) " •" else ""
                Chip(td(x.label) + dot, tg.key == x.key, onClick = { st.autoParam = x.key })
            }
            Sep()
            // Sablonlar
            val base = if (p.loopOn) p.loopStartBar else kotlin.math.floor(st.playhead / p.barSec)
            val end = if (p.loopOn) p.loopEndBar else base + 4
            listOf(
                "riser" to td("Yükseliş (riser)"),
                "filter_sweep_down" to td("Süzgeç inişi"),
                "fade_in" to td("Belirerek gir"),
                "fade_out" to td("Kısarak çık"),
                "bass_cut" to td("Drop öncesi bas kesme"),
                "gap" to td("Drop öncesi sessizlik")
            ).forEach { (k, l) ->
                if (k == "bass_cut" && master) return@forEach // bas yalniz seste
                Chip(l, false, onClick = {
                    runCatching {
                        st.change(l) { MusicOps.autoShape(it, st.autoTrack, k, base, end) }
                    }.onSuccess {
                        // Bars are shown one-based, so base 4 and end 8 read as 5–9.
                        st.message = "$l · " + tdf("ölçü %s–%s", fmtB(base + 1), fmtB(end + 1))
                    }
                })
            }
            // The delete chip appears only when a lane exists for the selected target.
            if (lane != null) {
                Chip(td("Şeridi sil"), false, onClick = {
                    st.change(td("Otomasyonu sil")) { MusicOps.deleteAutoPoints(it, st.autoTrack, tg.key) }
                    st.message = td("Otomasyonu sil")
                })
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(MusicUi.line))
        // Seritler
        BoxWithConstraints(
            Modifier.weight(1f).fillMaxWidth().background(MusicUi.laneA).clipToBounds()
        ) {
            automationPanelCanvas(st, tg, master, p, track, lane, tm)
        }
    }
}
