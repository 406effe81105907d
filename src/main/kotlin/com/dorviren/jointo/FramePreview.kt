package com.dorviren.jointo

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlin.math.roundToInt

private val TabularNums = TextStyle(
    fontFeatureSettings = "tnum",
)

/** Floating cursor badge. root-absolute placement: the chip can leave the track
    vertically into the drop zone, so it can't be offset from the track Box. */
@Composable
fun DragBadge(drag: FrameDragUi, root: () -> LayoutCoordinates?) {
    val b = drag.badge ?: return
    Text(
        b.first, color = Color(0xFFFFFFFF), fontWeight = FontWeight.ExtraBold, fontSize = 11.sp, style = TabularNums,
        softWrap = false, maxLines = 1,
        modifier = Modifier
            .layout { measurable, _ ->
                val p = measurable.measure(Constraints())
                // Unbounded constraints let the single-line badge take its natural size.
                layout(p.width, p.height) {
                    // The badge position is root-absolute: shift it by where this node sits in the root.
                    val r = root()
                    val here = coordinates
                    val at = if (r != null && r.isAttached && here != null) {
                        b.second - r.localPositionOf(here, Offset.Zero)
                    } else b.second
                    p.placeRelative(at.x.roundToInt(), at.y.roundToInt())
                }
            }
            .shadow(6.dp, RoundedCornerShape(8.dp))
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFF231C3A))
            .padding(horizontal = 9.dp, vertical = 5.dp),
    )
}

/** Frame-hover preview card. Renders the frame under the pointer after a short
    delay and only re-renders when the hovered frame, its rev or the tick
    changes — not on every pointer move. */
@Composable
internal fun FramePreview(
    state: EditorState, drag: FrameDragUi, geoS: State<TlGeo>,
    hs: ScrollState, root: () -> LayoutCoordinates?, framesH: Dp, density: Float,
) {
    val p = state.project
    if (p.keyMode) return
    // Not over a dialog/modal/slide-over (they sit above the track) …
    if (MusicNav.screen != null || DocNav.editor != null || SpeechNav.open || PdfMerge.open) return
    val hp = drag.hoverPos
    // Previews show only for an idle grab-cursor hover, never during a drag.
    val frameIdx = if (hp == null || drag.active || drag.cursor != TlCursor.GRAB) null else {
        val t = geoS.value.t(hp.x) + 1e-4f
        p.frameAt(t).takeIf { it in p.frames.indices }
    }
    var shown by remember { mutableStateOf<Pair<Int, ImageBitmap>?>(null) }
    val frame = frameIdx?.let { p.frames.getOrNull(it) }
    // LaunchedEffect, not composition side effects: re-keys (and debounces)
    // exactly when the previewed frame, its content rev, or a repaint changes.
    // The same frame at the same rev is a no-op, so hovering never re-renders.
    androidx.compose.runtime.LaunchedEffect(frame, frame?.rev, state.tick) {
        if (frame == null) { shown = null; return@LaunchedEffect }
        // A different frame clears the card and waits 400 ms first. A re-key during that wait
        // cancels this effect, so sweeping across frames renders nothing. A new rev or tick on the
        // same frame re-renders at once.
        if (shown?.first != frameIdx) { shown = null; kotlinx.coroutines.delay(400) }
        // The index is looked up again after the delay. If the frame is no longer in the list, the
        // old card stays as it is.
        val i = p.frames.indexOf(frame)
        if (i >= 0) {
            val h = (150 * density).roundToInt()
            // Height is fixed at 150dp, and width follows the project aspect up to 280dp. At
            // density 2 with 1920×1080, w = 300·1920/1080 ≈ 533 and hh ≈ 300. With 3000×500, w is
            // capped at 560 and hh = 93. coerceAtLeast(1) guards against zero sizes.
            val w = minOf((h * p.width).toFloat().div(p.height.coerceAtLeast(1)).roundToInt(), (280 * density).roundToInt())
            val hh = (w * p.height).toFloat().div(p.width.coerceAtLeast(1)).roundToInt()
            shown = i to Renderer.bitmap(p, i, w, hh, RenderOpts()).asImageBitmap()
        }
    }
    val sh = shown ?: return
    // The frame may have been removed since it was rendered.
    val fr = p.frames.getOrNull(sh.first) ?: return
    val laneCoords = drag.laneCoords
    if (laneCoords == null || !laneCoords.isAttached) return
    // root-absolute x of the hovered frame's block center, from ITS lane —
    // escaping the scroll-clipping track Box by construction.
    val starts = p.frameStarts()
    val fps = p.fps.coerceAtLeast(1)
    // frameStarts() is indexed at sh.first + 1, so it needs one more entry than frames. cx is the
    // pixel midpoint between the block's start and end times.
    val cx = (geoS.value.x(starts[sh.first] / fps.toFloat()) +
        geoS.value.x(starts[sh.first + 1] / fps.toFloat())) / 2f
    val anchor = toRoot(root(), laneCoords.localToWindow(Offset(cx, 0f)))
    val img = sh.second
    val wDp = (img.width / density).dp
    Popup(
        offset = IntOffset(
            (anchor.x - img.width / 2f - 8 * density).roundToInt().coerceAtLeast(0),
            (anchor.y - img.height - 44 * density).roundToInt(),
        ),
        properties = PopupProperties(focusable = false),
    ) {
        Surface(
            shape = RoundedCornerShape(8.dp), color = JPanel,
            border = BorderStroke(1.dp, JBdr), shadowElevation = 8.dp,
        ) {
            Column(Modifier.padding(3.dp)) {
                Image(
                    img, null, filterQuality = FilterQuality.Medium,
                    modifier = Modifier.size(wDp, (img.height / density).dp),
                )
                Text("${sh.first + 1} / ${p.frames.size} · rev ${fr.rev}",
                    color = JInk2, fontSize = 9.sp, style = TabularNums,
                    modifier = Modifier.padding(start = 5.dp, bottom = 3.dp))
            }
        }
    }
}
