package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The path-mode panel over the canvas while [EditorState.pathEdit] is open: the shape kind, the
 * gait and pace of a puppet, the turns and direction of a round shape, the duration (suggested
 * or set by hand), easing, turning, the end size of an object, looping on a closed shape, the
 * hint for drawing the chosen kind, and Apply / Cancel. Nothing is shown without a path edit.
 */
@Composable
fun PathPanel(st: EditorState, modifier: Modifier = Modifier) {
    val pe = st.pathEdit ?: return
    // The shape is not Compose state; reading rev recomposes the panel after every shape edit.
    pe.rev
    val s = pe.shape
    val cs = MaterialTheme.colorScheme
    Column(
        modifier.fillMaxWidth().background(cs.surface).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("Hareket yolu"), fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = cs.onSurface)
            Spacer(Modifier.weight(1f))
            TextButton(onClick = { st.cancelPathMode() }) { Text(tr("Vazgeç")) }
            Button(onClick = { st.applyPathEdit() }, enabled = pe.hasPath) { Text(tr("Uygula")) }
        }
        PathPanelRow(tr("Biçim")) {
            PathKind.entries.forEach { k -> SmallChip(k.label, pe.kind == k) { st.setPathKind(k) } }
        }
        if (pe.isPuppet) {
            PathPanelRow(tr("Hareket")) {
                PathGait.entries.forEach { g ->
                    SmallChip("${g.emoji} ${g.label}", pe.gait == g) { pe.gait = g; pe.frames = 0; pe.touch() }
                }
            }
        }
        PathPanelRow(tr("Hız")) {
            PathPace.entries.forEach { p -> SmallChip(p.label, pe.pace == p) { pe.pace = p; pe.frames = 0; pe.touch() } }
        }
        if (s.kind.round) {
            PathPanelRow(tr("Tur")) {
                SmallChip(tr("Yarım tur"), s.deg == 180f) { s.deg = 180f; pe.frames = 0; pe.touch() }
                SmallChip(tr("Tam tur"), s.deg == 360f) { s.deg = 360f; pe.frames = 0; pe.touch() }
                val custom = s.deg != 180f && s.deg != 360f
                // Turns are shown to two decimals at most: 1.25 stays, 2.0 reads 2.
                val t = ((s.turns * 100f).roundToInt() / 100f).let { if (it % 1f == 0f) it.toInt().toString() else it.toString() }
                SmallChip(if (custom) trf("%s tur · %d°", t, s.deg.roundToInt()) else tr("Özel"), custom) {
                    if (!custom) { s.turns = 1.5f; pe.frames = 0; pe.touch() }
                }
                // A quarter turn per step, within the 0.25..10 turns the shape allows.
                SmallChip(tr("Azalt"), false) { s.turns = s.turns - 0.25f; pe.frames = 0; pe.touch() }
                SmallChip(tr("Artır"), false) { s.turns = s.turns + 0.25f; pe.frames = 0; pe.touch() }
            }
            PathPanelRow(tr("Yön")) {
                SmallChip(tr("Saat yönü"), s.cw) { s.cw = true; pe.touch() }
                SmallChip(tr("Ters yön"), !s.cw) { s.cw = false; pe.touch() }
            }
        }
        PathPanelRow(tr("Süre")) {
            val n = st.pathFrames()
            Text(
                trf("%s · %d kare", if (pe.frames > 0) tr("Süre") else tr("otomatik"), n),
                fontSize = 11.sp, color = cs.onSurface,
            )
            // A step is a fifth of a second; the count stays within what applyPathEdit accepts.
            val step = (st.project.fps / 5).coerceAtLeast(1)
            SmallChip(tr("Azalt"), false) { pe.frames = (n - step).coerceIn(2, 600); pe.touch() }
            SmallChip(tr("Artır"), false) { pe.frames = (n + step).coerceIn(2, 600); pe.touch() }
            if (pe.frames > 0) SmallChip(tr("Otomatik yap"), false) { pe.frames = 0; pe.touch() }
        }
        PathPanelRow(tr("Hızlanma")) {
            SmallChip(tr("Yumuşak başla-dur"), pe.smooth) { pe.smooth = !pe.smooth }
            // Turning along the path needs a tangent to follow: any puppet path, or a round shape
            // for an object; a puppet off the tangent can face its way instead.
            if (pe.turnTangent && (pe.isPuppet || s.kind.round)) {
                SmallChip(tr("Yola göre döndür"), pe.turn) { pe.turn = !pe.turn }
            } else if (pe.isPuppet) {
                SmallChip(tr("Yöne dön"), pe.face) { pe.face = !pe.face }
            }
            if (s.closed) SmallChip(tr("Döngülü"), pe.loop) { pe.loop = !pe.loop }
        }
        if (!pe.isPuppet) {
            PathPanelRow(tr("Bitişte boyut")) {
                Text("${(pe.scale * 100f).roundToInt()}%", fontSize = 11.sp, color = cs.onSurface)
                // Ten percent per step, kept between 10% and 500%.
                SmallChip(tr("Küçült"), false) { pe.scale = (pe.scale - 0.1f).coerceIn(0.1f, 5f) }
                SmallChip(tr("Büyüt"), false) { pe.scale = (pe.scale + 0.1f).coerceIn(0.1f, 5f) }
                if (abs(pe.scale - 1f) > 0.001f) SmallChip("100%", false) { pe.scale = 1f }
            }
        }
        if (s.closed && pe.loop) HintText(tr("Sonda başa döner, dikiş görünmez"))
        HintText(pathHint(pe.kind))
    }
}

/** One labelled row of the path panel: a caption, then its chips side by side. */
@Composable
private fun PathPanelRow(label: String, content: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            label, Modifier.width(92.dp), fontSize = 11.sp, maxLines = 1,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        content()
    }
}
