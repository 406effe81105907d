/*
 * Picks the notes clip the Notes tab edits and draws either an empty state or an editor for it.
 * rollTarget resolves the clip, and NotesPanel writes its id back into rollClip so the same clip
 * stays open on later recompositions. With no clip, the panel offers buttons that create an
 * instrument track with a clip. Drum instruments get a step grid and all other instruments get a
 * piano roll. Track creation must pass both feature checks before it changes the project, selects
 * the results and switches to the notes tab.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Notes clip to edit: the roll clip, else the selected clip, else the first notes clip of the selected track.
fun MusicEditorState.rollTarget(): Pair<MTrack, MClip>? {
    // A stale roll clip id, or one that now points to a non-notes clip, falls through to the later
    // checks.
    rollClip?.let { project.clip(it)?.let { p -> if (p.second.kind == ClipKind.NOTES) return p } }
    selected()?.let { if (it.second.kind == ClipKind.NOTES) return it }
    // A null result drives the empty state in NotesPanel.
    val t = selTrack?.let { project.track(it) } ?: return null
    val c = t.clips.firstOrNull { it.kind == ClipKind.NOTES } ?: return null
    return t to c
}

// ═══════════════════════════════ NOTES TAB ═════════════════════════════════
@Composable
fun NotesPanel(st: MusicEditorState) {
    // Read the revision so the panel recomposes after edits.
    st.rev
    val target = st.rollTarget()
    if (target == null) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(td("Nota klibi yok"), color = MusicUi.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(td("Bir çalgı kanalında boş yere çift tıkla ya da aşağıdan klip ekle."), color = MusicUi.muted, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                TonalButton(td("Synth kanalı + klip")) { newInstrumentWithClip(st, MusicInstrumentSpec.synth("pluck")) }
                TonalButton(td("Davul kanalı + desen")) { newInstrumentWithClip(st, MusicInstrumentSpec.drums("909")) }
                TonalButton(td("Piyano kanalı + klip")) { newInstrumentWithClip(st, MusicInstrumentSpec.sf2(0)) }
            }
        }
        return
    }
    val (t, c) = target
    // After this, rollTarget's first branch wins, so changing the selection does not swap the
    // edited clip while this clip remains a notes clip.
    st.rollClip = c.id
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        NotesToolbar(st, t, c)
        Box(Modifier.fillMaxWidth().height(1.dp).background(MusicUi.line))
        // weight(1f) gives the editor all the height left under the toolbar and the divider.
        if (MusicInstrumentSpec.isDrums(t.instrument)) StepGrid(st, t, c, Modifier.weight(1f).fillMaxWidth())
        else PianoRoll(st, t, c, Modifier.weight(1f).fillMaxWidth())
    }
}

// Shows the locked-feature message when the feature is not allowed.
fun MusicEditorState.proOk(f: MusicFeature, ok: Boolean = MusicPro.allowed(f)): Boolean {
    // The result is ok either way; message is only set when the check fails.
    if (!ok) message = MusicPro.lockedText(f); return ok
}

fun newInstrumentWithClip(st: MusicEditorState, inst: JSONObject) {
    // The first failing check sets the message and returns before the project is touched.
    if (!st.proOk(MusicFeature.UNLIMITED_TRACKS, MusicPro.canAddTrack(st.project))) return
    if (!st.proOk(MusicFeature.SOUND_LIBRARY, MusicPro.instrumentAllowed(inst))) return
    val r = st.change(td("Çalgı kanalı")) { p -> newInstrumentWithClip(inst, st, p) }
    // r.first is the new track and r.second its clip; pointing rollClip at the clip makes the
    // notes tab open it directly.
    st.selTrack = r.first.id; st.selClip = r.second.id; st.rollClip = r.second.id
    st.tab = "notes"; st.message = td("Çalgı kanalı") + ": " + r.first.name
}
