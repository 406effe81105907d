package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * A mixer card's volume fader, pan slider and mute / solo toggles. Every edit goes through
 * [MusicOps.setTrack], as the MCP `music_set_track` does; a drag is one undo step.
 */
@Composable
internal fun MixCardTrackControls(st: MusicEditorState, track: MTrack) {
    // Read here, inside the lazy item, so a drag or an undo redraws the controls; the track is
    // looked up again because undo replaces the project.
    st.rev
    val t = st.project.track(track.id) ?: return
    val col = MusicUi.c(t.color)
    fun set(o: JSONObject) { st.project.track(t.id)?.let { MusicOps.setTrack(it, o) } }
    fun toggle(o: JSONObject) { st.change(td("Karıştırıcı")) { p -> p.track(t.id)?.let { MusicOps.setTrack(it, o) } } }
    Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        MFader(gainToPos(t.gain), 96.dp, col,
            onStart = { st.beginGesture() }, onEnd = { st.endGesture(td("Karıştırıcı")) },
            onChange = { x -> set(JSONObject().put("gain", posToGain(x).toDouble())); st.live() })
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(dbText(t.gain), color = Studio.text, fontSize = 11.sp)
            // Pan -1..1 sits on the slider's 0..1.
            MSlider((t.pan + 1f) / 2f, Modifier.width(140.dp), col,
                onStart = { st.beginGesture() }, onEnd = { st.endGesture(td("Karıştırıcı")) },
                onChange = { x -> set(JSONObject().put("pan", (x * 2f - 1f).toDouble())); st.live() })
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                MToggle("M", t.mute, MusicUi.rec) { toggle(JSONObject().put("mute", !t.mute)) }
                MToggle("S", t.solo, Color(0xFFFFB020)) { toggle(JSONObject().put("solo", !t.solo)) }
            }
        }
    }
}
