/*
 * Timeline helpers for frame dragging: a timecode formatter, a label chooser for the current drag
 * gesture, a trash drop area and a header wrapper that builds hover text. The shared FrameDragUi
 * ties them together: TrashZone writes its window bounds into trashWin and reads overTrash to
 * switch its look, and dragInfo reads the same object to choose its text.
 */
package com.dorviren.jointo

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Turns seconds into minutes:seconds:frames at the given rate; fps below 1 counts as 1. Example:
 * t=2.5, fps=24 gives totalF=60, then 60/24=2 seconds, 0 minutes, 60%24=12 frames, so "00:02:12".
 */
fun timecode(t: Float, fps: Int): String {
    val totalF = (t * max(fps, 1)).roundToInt()
    val f = fps.coerceAtLeast(1)
    return "%02d:%02d:%02d".format(totalF / f / 60, (totalF / f) % 60, totalF % f)
}

/** Sürükleme/bırakma sırasına göre dinamik etiket: ne yapılacağını söyler. */
internal fun dragInfo(state: EditorState, drag: FrameDragUi?): String? {
    // No label when no drag exists or it is not active.
    if (drag == null || !drag.active) return null
    val ro = drag.reorder
    // Branch order sets priority: dropping on trash wins over duplicate, duplicate over plain
    // move, then duration holds, then marquee selection.
    return when {
        ro != null && drag.overTrash ->
            if (ro.frames.size > 1) trf("Bırak: %d kare silinir", ro.frames.size)
            else tr("Bırak: kare silinir")
        ro != null && ro.dup ->
            tr("Bırakınca çoğaltılır · Esc: vazgeç")
        ro != null ->
            tr("Bırakınca taşınır · Alt: çoğalt · Esc: vazgeç")
        drag.holdSet.isNotEmpty() -> {
            // The count prefix shows only when more than one frame is held, e.g. three frames give
            // "3 kare seçili · " before the hint.
            val n = if (drag.holdSet.size > 1) trf("%d kare seçili", drag.holdSet.size) + " · " else ""
            n + tr("Süre: sağa uzat, sola kısalt · Esc: vazgeç")
        }
        // Marquee counts the editor's current frame selection, not a set stored on the drag.
        drag.marquee != null ->
            trf("%d kare seçili", state.frameSel.size)
        else -> null
    }
}

/**
 * Kare sürüklenirken görünen silme alanı. Konumunu [drag]'e bildirir; üzerine
 * gelindiğinde ([FrameDragUi.overTrash]) kırmızılaşır ve kaç karenin silineceğini yazar.
 */
@Composable
fun TrashZone(drag: FrameDragUi, n: Int) {
    val on = drag.overTrash
    val bg by animateColorAsState(
        if (on) Danger else Color(0xFFFFEEF3), tween(120), label = "trash",
    )
    // Keyed on drag, so trashWin is cleared when the zone leaves composition or a new drag object
    // replaces the old one, and no stale bounds remain.
    DisposableEffect(drag) {
        onDispose { drag.trashWin = null }
    }
    // Bounds are taken before clip and padding, so trashWin covers the whole 40dp row.
    Row(
        Modifier
            .fillMaxWidth()
            .height(40.dp)
            .onGloballyPositioned { drag.trashWin = it.boundsInWindow() }
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .border(1.5.dp, Danger.copy(alpha = if (on) 1f else 0.55f), RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Default.Delete, null,
            Modifier.size(18.dp),
            tint = if (on) Color.White else Danger,
        )
        Spacer(Modifier.width(8.dp))
        // Uses the count form of the message only when n exceeds 1, otherwise the single-frame
        // text.
        val copy = if (on) {
            if (n > 1) trf("Bırak: %d kare silinir", n) else tr("Bırak: kare silinir")
        } else {
            tr("Silmek için buraya sürükle")
        }
        Text(
            copy,
            color = if (on) Color.White else Danger,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            fontSize = 12.sp, fontWeight = FontWeight.ExtraBold,
        )
    }
}

@Composable
fun Header(
    state: EditorState,
    span: Float,
    zoomT: Float,
    hoverOf: () -> Pair<String, Float>?,
    lanes: List<Lane>,
    tAt: (Float) -> Float,
    drag: FrameDragUi,
    framesHit: () -> Int,
    onZoom: (Float) -> Unit,
) {
    // The label is null without a hover, empty when the hover name is empty or there are no lanes,
    // otherwise "name · timecode · hits" with time clamped to 0..span.
    TimelineHeader(state, span, zoomT, hoverOf, { hh: Pair<String, Float>? ->
        val h = hh ?: return@TimelineHeader null
        val t = tAt(h.second).coerceIn(0f, span)
        val hits = framesHit()
        if (h.first.isEmpty() || lanes.isEmpty()) "" else "${h.first} · ${timecode(t, state.project.fps)} · $hits"
    }, drag, onZoom)
}
