/*
 * Builds the key-animation timeline panel: a top bar for play, mode, record, key-all and duration,
 * then a time readout with ease chips for the selected key, then a ruler and one track canvas per
 * row. The row list comes from the project's camera, layer and bone tracks and is remembered. Each
 * row holds a lambda that looks up its track, so a canvas reads the current track list whenever it
 * draws. Every control acts through EditorState: playing, record, keyAll, duration, setEase,
 * setBezier and deleteKey.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import com.dorviren.jointo.icons.filled.FiberManualRecord
import com.dorviren.jointo.icons.filled.Flag
import com.dorviren.jointo.icons.filled.Pause

@Composable
fun KeyTimeline(state: EditorState, modifier: Modifier) {
    // tick is read once and used both as a key for the remembered rows and as an argument to every
    // TrackCanvas, so a new tick rebuilds the rows and redraws the canvases.
    val p = state.project; val cs = MaterialTheme.colorScheme; val tick = state.tick
    // Open state of the duration dropdown; every choice and a dismiss set it back to false.
    var durMenu by remember { mutableStateOf(false) }
    // The raw density factor is passed down to each TrackCanvas as a plain Float.
    val density = LocalDensity.current.density

    // Satırlar yalnız tick ya da kemik/katman sayısı değişince yeniden kurulur.
    val rows = remember(tick, p.rig.bones.size, p.layers.size) {
        // The track lookups are stored as lambdas, so each row finds its track when it is drawn.
        // Adding or removing a track therefore does not need a rebuild of the list, only a change
        // of bone or layer count or of tick.
        buildList {
            // The camera row only appears while at least one camera track exists. It is
            // highlighted when the camera tool is active.
            if (p.tracks.any { it.isCamera })
                // The lookup takes the first camera track, so with several camera tracks only the
                // first one shows in this row.
                add(KRow(tr("Kamera"), JointoPink, state.tool == Tool.CAMERA, { p.tracks.firstOrNull { tr2 -> tr2.isCamera } }))
            // A layer with no track is skipped, so layer rows appear only for layers that already
            // have a track; the row is highlighted when it is the current layer and the transform
            // tool is active.
            p.layers.forEachIndexed { li, ly ->
                if (!p.tracks.any { it.layer == ly.id }) return@forEachIndexed
                add(KRow("▣ " + ly.name, JointoTeal, li == state.layerIndex && state.tool == Tool.TRANSFORM,
                        { p.tracks.firstOrNull { tr2 -> tr2.layer == ly.id } }))
            }
            // Every bone gets a row whether or not it has a track, so its lookup may return null;
            // a root bone (parent < 0) first gets an extra root-track row that is never
            // highlighted. For example, bones 0 (parent -1) and 1 (parent 0) give the rows root of
            // 0, bone 0, bone 1.
            p.rig.bones.forEachIndexed { b, bn ->
                if (bn.parent < 0) {
                    val rt = Track.rootTrack(b)
                    add(KRow(KeyAnim.boneName(p, rt), JointoPurple, false,
                            { p.tracks.firstOrNull { tr2 -> tr2.isBone && tr2.bone == rt } }))
                }
                // Highlighted only for the bone that is currently selected.
                add(KRow(KeyAnim.boneName(p, b), JointoPurple, b == state.selectedBone,
                        { p.tracks.firstOrNull { tr2 -> tr2.isBone && tr2.bone == b } }))
            }
        }
    }

    Column(modifier.fillMaxWidth().background(cs.surface)
        .padding(top = 4.dp, bottom = 6.dp)) {
        // Üst satır: oynat · kip · kayıt · tümü-anahtarla · süre
        Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The gradient play button flips state.playing; its icon and description follow the
            // same flag.
            Box(Modifier.size(44.dp).shadow(8.dp, CircleShape, ambientColor = JointoPurple, spotColor = JointoPurple)
                .clip(CircleShape).background(primaryGradient)
                .clickable { state.playing = !state.playing }, contentAlignment = Alignment.Center) {
                Icon(if (state.playing) Icons.Default.Pause else Icons.Default.PlayArrow,
                    contentDescription = if (state.playing) tr("Duraklat") else tr("Oynat"), tint = Color.White)
            }
            Spacer(Modifier.width(8.dp))
            ModeSwitch(state)
            Spacer(Modifier.weight(1f))
            // Toggles recording; while it is on, this icon and the time readout below both turn
            // the same red.
            IconButton(onClick = { state.record = !state.record }) {
                Icon(Icons.Default.FiberManualRecord,
                    contentDescription = tr("Kayıt"), tint = if (state.record) Color(0xFFE84677) else cs.onSurfaceVariant)
            }
            // Keys everything at once through state.keyAll.
            IconButton(onClick = { state.keyAll() }) { Icon(Icons.Default.Flag, contentDescription = tr("Tümü anahtarla")) }
            Box {
                IconButton(onClick = { durMenu = true }) { Icon(Icons.Default.Lock, contentDescription = tr("Süre")) }
                DropdownMenu(expanded = durMenu, onDismissRequest = { durMenu = false }) {
                    // Fixed lengths go through the duration setter, which clamps the value, does
                    // nothing if it is unchanged, and otherwise takes one undo step and rebakes
                    // the frames.
                    listOf(3f, 5f, 10f, 15f).forEach { s ->
                        DropdownMenuItem(text = { Text("${s.toInt()}s") }, onClick = { state.duration = s; durMenu = false })
                    }
                    // Offered only when the project has audio; a length that is not above 0 is
                    // ignored and the menu just closes.
                    p.audio?.let {
                        DropdownMenuItem(text = { Text(tr("Sesi sığdır")) },
                            onClick = { AudioHub.durationSecs(it.path).takeIf { d -> d > 0f }?.let { d -> state.duration = d }; durMenu = false })
                    }
                    // After KeyAnim.applyBodySpring changes the project over the current duration,
                    // state.keys is reloaded from KeyAnim.flat before the commit, so the committed
                    // state holds the new keys.
                    DropdownMenuItem(text = { Text(tr("Uyumlu kak (süreye göre)")) },
                        onClick = { KeyAnim.applyBodySpring(p, state.duration); state.keys = KeyAnim.flat(p); state.commit(tr("Süre")) ; durMenu = false })
                }
            }
        }
        // sel pairs the selected key's track with the key itself; it is read once for this whole
        // pass.
        val sel = state.selectedKey
        // Zaman göstergesi + seçili anahtarın yumuşatma çipleri
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp).height(36.dp), verticalAlignment = Alignment.CenterVertically) {
            // Current time has two decimals and the total has none. For example, 1.234 and 5 show
            // as "1.23 sn / 5 sn".
            Text(trf("%.2f sn", state.time) + " / " + trf("%.0f sn", p.duration),
                color = if (state.record) Color(0xFFE84677) else cs.onSurface, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.width(10.dp))
            // With a key selected the row shows ease chips and a delete button; without one it
            // shows a hint that depends on the record flag.
            if (sel != null) {
                // The chips take the remaining width through weight and scroll sideways when they
                // don't fit.
                Row(Modifier.weight(1f).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                    // This menu state lives only while a key is selected, so it closes whenever
                    // the selection is cleared.
                    var curveOpen by remember { mutableStateOf(false) }
                    // One chip for each Ease value; the chip that matches the key's ease is filled
                    // purple with white text.
                    Ease.entries.forEach { e ->
                        val on = sel.second.ease == e
                        Box {
                            Text(e.label, color = if (on) Color.White else cs.onSurface, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                                modifier = Modifier.clip(RoundedCornerShape(9.dp)).background(if (on) JointoPurple else cs.surfaceVariant)
                                    .clickable {
                                        // Bezier çipi eğri menüsünü açar; diğerleri yumuşatmayı doğrudan ayarlar.
                                        if (e == Ease.BEZIER) {
                                            // An existing bezier key keeps its curve, and only a
                                            // non-bezier key is switched, seeded with the key's
                                            // stored curve or the default. Tapping the chip again
                                            // just reopens the menu.
                                            if (!on) state.setBezier(bz = sel.second.bz ?: EaseMath.BEZIER_DEFAULT, openEditor = true)
                                            curveOpen = true
                                        } else state.setEase(e)
                                    }
                                    .padding(horizontal = 9.dp, vertical = 6.dp))
                            // Only the bezier chip hosts the curve menu, inside its own Box so the
                            // menu anchors to that chip.
                            if (e == Ease.BEZIER) {
                                DropdownMenu(expanded = curveOpen, onDismissRequest = { curveOpen = false }) {
                                    // The selected key's stored curve, or null when it has none.
                                    val bz = sel.second.bz
                                    // A preset is checked when both the preset and bz are null, or
                                    // when bz equals the preset's values converted to Float
                                    // element by element.
                                    EaseMath.CURVE_PRESETS.forEach { (name, pc) ->
                                        val sameCurve = if (pc == null) bz == null else bz?.contentEquals(FloatArray(pc.size) { i -> pc[i].toFloat() }) == true
                                        // A preset with no values sets IN_OUT; any other preset
                                        // becomes the key's bezier curve and opens the editor.
                                        DropdownMenuItem(
                                            leadingIcon = { if (sameCurve) Icon(Icons.Default.Check, "") },
                                            text = { Text(if (name == "bezier") "● " + tr("özel eğri") else name) },
                                            onClick = {
                                                if (pc == null) state.setEase(Ease.IN_OUT)
                                                else state.setBezier(pc.map { it.toFloat() }.toFloatArray(), openEditor = true)
                                            },
                                        )
                                    }
                                    // Clearing the curve falls back to IN_OUT, the same result as
                                    // picking the preset with a null curve.
                                    DropdownMenuItem(text = { Text(tr("seti çıkar")) }, onClick = { state.setEase(Ease.IN_OUT) })
                                }
                            }
                        }
                    }
                }
                // The delete button sits outside the scrolling chip row, so it stays visible
                // however many chips there are.
                IconButton(onClick = { state.deleteKey() }, Modifier.size(36.dp)) { Icon(Icons.Default.Close, tr("Sil")) }
            } else Text(
                if (state.record) tr("Kayıt açık: oynatma çubuğunu taşı, kuklaya poz ver.")
                else tr("Kayıt kapalı: poz anahtar yazmaz."),
                color = cs.onSurfaceVariant, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Cetvel + satırlar
        TrackCanvas(state, Modifier.fillMaxWidth().height(24.dp), null, density, tick)
        // No rows means no camera track, no layer with a track and no bones, so a hint is shown in
        // place of the list.
        if (rows.isEmpty()) {
            Text(
                tr("Kukla ekle ya da Dönüştür / Kamera aracıyla bir şeyi hareket ettir; anahtarlar burada görünür."),
                modifier = Modifier.padding(16.dp), color = cs.onSurfaceVariant, fontSize = 13.sp
            )
        } else {
            // The fixed 150 dp height holds about five and a half of the 27 dp rows; any more rows
            // scroll.
            Column(Modifier.fillMaxWidth().height(150.dp).verticalScroll(rememberScrollState())) {
                // Even rows get a tinted background and odd rows stay transparent, so adjacent
                // rows are easy to tell apart.
                rows.forEachIndexed { i, r ->
                    TrackCanvas(state, Modifier.fillMaxWidth().height(27.dp).background(
                        if (i % 2 == 0) cs.surfaceVariant.copy(alpha = 0.55f) else Color.Transparent), r, density, tick)
                }
            }
        }
    }
}
