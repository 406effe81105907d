/*
 * Builds timeline status text and label-row UI pieces. infoText describes the hovered lane item
 * first, and otherwise describes the current selection. LabelRow wraps LabelRowContent in a
 * delayed tooltip and hands it remembered tap and coordinate state along with the latest reorder
 * callback. waitForUpOrConsumed is a small pointer-wait helper, and secStep picks the ruler's
 * seconds spacing from the zoom.
 */
package com.dorviren.jointo

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * hover.first is a lane id and hover.second a position that tAt turns into seconds. Each branch
 * returns as soon as it has text. If the hovered item's lookup yields null, the let ends and
 * control falls through to the selection checks below.
 */
fun infoText(
    s: EditorState, dur: Float, hover: Pair<String, Float>?, lanes: List<Lane>,
    tAt: (Float) -> Float, framesHit: () -> Int = { 1 },
): String? {
    val project = s.project
    if (hover != null) {
        lanes.firstOrNull { it.id == hover.first }?.let { lane ->
            val t = tAt(hover.second)
            when (val k = lane.kind) {
                is LaneKind.Fx ->
                    s.fx(k.id)?.let { f ->
                        return "${lane.label} · ${infoTextRange(f.start, f.end)}" +
                            "  ·  " + tr("Kenarları sürükle: kırp · Shift: yapışmadan · Alt: çoğalt")
                    }
                is LaneKind.LightL ->
                    s.light(k.id)?.let { l ->
                        return "${lane.label} · ${infoTextRange(l.start, minOf(l.end, dur))}" +
                            "  ·  " + tr("Kenarları sürükle: kırp · Shift: yapışmadan · Alt: çoğalt")
                    }
                is LaneKind.Clip -> project.clips.getOrNull(k.i)?.let { c ->
                    return "${c.name.ifEmpty { tr("Ses") }} · " +
                        infoTextRange(c.start, c.start + c.duration)
                }
                is LaneKind.PathL -> s.pathById(k.id)?.let { p ->
                    return "${lane.label} · ${trf("%.1f sn", p.seconds(project.fps))}  ·  " +
                        tr("Sağ kenarı sürükle: süre · gövdeyi sürükle: başlangıç · sağ tık: düzenle")
                }
                // Frame-lane text depends on which part of the strip framesHit reports. The
                // default lambda reports 1, which lands in the else branch as a frame-body hit.
                LaneKind.Frames -> {
                    // framesHit: 0 boşluk, 2 sağ kenar, 3 kareler arası, 4 son
                    return when (val kind = framesHit()) {
                        0 -> tr("Boşluktan sürükle: kement ile seç")
                        3 -> tr("Araya boş kare ekle")
                        4 -> tr("Sona boş kare ekle")
                        else -> {
                            // t is nudged slightly forward so a time sitting exactly on a frame
                            // boundary is looked up just past it.
                            val fi = project.frameAt(t + 0.0001f)
                            val f = project.frames[fi]
                            "${trf("Kare %d", fi + 1)} · ${holdBadge(f.hold, project.fps)}" +
                                "  ·  " + (
                                    if (kind == 2)
                                        tr("Sağ kenarı sürükle: süre · çift tık: 1×")
                                    else tr("Sürükle: sırala · Alt+sürükle: çoğalt · çöpe bırak: sil")
                                    )
                        }
                    }
                }
                // A hint lane returns null at once, so hovering it also suppresses the selection
                // fallback below.
                LaneKind.Hint -> return null
                LaneKind.Camera, is LaneKind.LayerL, is LaneKind.Bone ->
                    return "${lane.label} · ${trf("%.2f sn", t)}  ·  " +
                        tr("Shift+tık: anahtar ekle · Shift+sürükle: kement")
                else -> return "${lane.label} · ${trf("%.2f sn", t)}"
            }
        }
    }
    // The order of these checks sets the priority: a multi-frame selection (only outside key
    // mode), then selected fx, light, clip, and finally music.
    if (!project.keyMode && s.frameSel.size > 1) return trf("%d kare seçili", s.frameSel.size)
    s.fx(s.selFx)?.let { fx ->
        return "${s.fxLabel(fx)} · ${infoTextRange(fx.start, fx.end)}"
    }
    // As in the hover text, the light's end is clamped to dur so the shown range never runs past
    // the timeline.
    s.light(s.selLight)?.let { l ->
        return "${s.lightLabel(l)} · ${infoTextRange(l.start, minOf(l.end, dur))}"
    }
    s.selectedClip?.let { c ->
        return "${c.name.ifEmpty { tr("Ses") }} · ${infoTextRange(c.start, c.start + c.duration)}"
    }
    // Both the flag and an actual music track are needed, and the range spans the whole duration
    // from 0 to dur.
    if (s.selectedMusic && project.music != null) {
        return "${Audio.label(project) ?: tr("Müzik")} · ${infoTextRange(0f, dur)}"
    }
    return null
}

// ─── Etiket kolonu satırı (sürükle-bırak sıralama + tooltip) ───────

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun LabelRow(
    state: EditorState, lane: Lane, odd: Boolean, sel: Boolean,
    expanded: Set<Int>, dragDy: Float,
    onReorder: ((deltaPx: Float, commit: Boolean) -> Unit)?,
    onTap: () -> Unit, onDouble: () -> Unit, onMenu: (Offset) -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    // Holds the row's layout coordinates, filled later by LabelRowContent; null until then.
    val coords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Son tıklama zamanı (çift-tık algısı)
    val lastTap = remember { mutableStateOf(0L) }
    // Pointer-handling code that outlives a recomposition reads the newest onReorder through this,
    // without being restarted.
    val reorder = rememberUpdatedState(onReorder)
    // Any nonzero drag offset marks the row as lifted, including small negative moves upward.
    val lifted = dragDy != 0f
    TooltipArea(
        tooltip = {
            Box(
                Modifier.clip(RoundedCornerShape(7.dp))
                    .background(if (cs.surface.luminance() < .5f) cs.scrim.copy(.92f) else Color(0xFE, 0xF3, 0xC7).copy(.92f))
                    .padding(horizontal = 10.dp, vertical = 6.dp)
            ) { Text(tr("Basılı tut ve sürükle, bırak: sırala"), color = cs.onSurface, fontSize = 11.sp) }
        }, delayMillis = 900,
    ) {
        LabelRowContent(
            lane, lifted, dragDy, cs, sel, odd, onMenu, onReorder, reorder,
            onDouble, onTap, coords, lastTap, state, expanded,
        )
    }
}

/**
 * Returns true once every pointer is up, or false as soon as any change has been consumed by
 * another handler. Release is checked first, so an event that is both released and consumed counts
 * as up.
 */
private suspend fun AwaitPointerEventScope.waitForUpOrConsumed(): Boolean {
    while (true) {
        val e = awaitPointerEvent()
        if (e.changes.all { !it.pressed }) return true
        if (e.changes.any { it.isConsumed }) return false
    }
}

/**
 * Picks the smallest step whose on-screen spacing is at least 70 px. At 100 px/s, 0.25 s gives 25
 * px and 0.5 s gives 50 px, so the result is 1 s at 100 px. Below about 1.17 px/s no step reaches
 * 70 px and the result falls back to 60.
 */
fun secStep(pxPerSec: Float): Float =
    floatArrayOf(0.25f, 0.5f, 1f, 2f, 5f, 10f, 30f, 60f).firstOrNull { it * pxPerSec >= 70f } ?: 60f
