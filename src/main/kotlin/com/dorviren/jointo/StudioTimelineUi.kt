/*
 * Builds the timeline panel for an editor state. It reads the project, theme and density, keeps
 * remembered caches and UI state holders, and passes them all to StudioTimelineBody inside a
 * full-width surface box. An effect runs while a frame drag is active and for a short tail
 * afterwards, setting drag.clock on each frame and mirroring drag.active into state.timelineBusy.
 * When StudioDebug.tlPerf is on, it logs draw and frame-gap statistics after the loop and then
 * clears them.
 */
package com.dorviren.jointo

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.runtime.withFrameNanos

@Composable
fun StudioTimeline(
    state: EditorState,
    ui: DeskUi,
    modifier: Modifier = Modifier,
) {
    val prj = state.project
    val cs = MaterialTheme.colorScheme
    // Kare sayacı ile zamanlama revizyonu tek bir değerde birleştirilir.
    val tick = state.tick + state.timingRev * 7919
    val density = LocalDensity.current.density
    // The scope is tied to this composition and handed to the body, so coroutines launched there
    // are cancelled when the timeline leaves.
    val scope = rememberCoroutineScope()
    val measurer = rememberTextMeasurer()
    val waves = remember { WaveCache() }
    val thumbs = remember { ThumbCache() }
    val drag = remember { FrameDragUi() }
    val expandedState = remember { mutableStateOf<Set<Int>>(emptySet()) } // genişleyen katmanlar
    // Yatay yakınlaşma; başlangıç değeri JOINTO_DESK_TLZOOM ortam değişkeninden (1..12), yoksa 1.
    val zoomState = remember {
        mutableFloatStateOf(
            System.getenv("JOINTO_DESK_TLZOOM")?.toFloatOrNull()?.coerceIn(1f, 12f) ?: 1f
        )
    }
    val hoverState = remember { mutableStateOf<Pair<String, Float>?>(null) }     // imleç altındaki öğe
    val menuState = remember { mutableStateOf<MenuReq?>(null) }      // sağ tık menüsü
    val rootCoordsState = remember { mutableStateOf<LayoutCoordinates?>(null) } // ekran ofseti için
    val laneDragState = remember { mutableStateOf<Pair<String, Float>?>(null) }  // şerit sürükleme durumu
    val hs = rememberScrollState()
    val vs = rememberScrollState()

    // Eksen uzunluğu projenin bitişini izler (en az 0.5); değişimler yumuşak canlandırılır.
    val span = state.projectEnd.coerceAtLeast(0.5f)
    // The body gets both the target span and this animated State, so it can lay out against the
    // final length while drawing the animated one.
    val spanAnim = animateFloatAsState(
        targetValue = span,
        animationSpec = tween(durationMillis = 140),
        label = "span",
    )
    // Converts the dp pad to pixels, so a 10 dp pad at density 2 gives 20 px.
    val axisPad = AxisPadDp.value * density

    // Keyed on state and drag, so cancelDragOnDispose runs when either changes or when the
    // timeline leaves composition.
    DisposableEffect(state, drag) {
        cancelDragOnDispose(state, drag)
    }

    // Sürükleme sırasında ve bıraktıktan sonraki 260 ms boyunca her karede saati ilerlet;
    // ölçüm modunda ekran-kare aralıklarını da kaydet.
    LaunchedEffect(drag.active) {
        // The effect restarts whenever drag.active flips, which cancels the previous loop.
        state.timelineBusy = drag.active
        var pump = true
        // The deadline is fixed when the effect restarts, so after release the loop runs for about
        // 260 ms more.
        var endAt = System.nanoTime() + 260_000_000L
        var last = 0L
        while (pump) {
            // While dragging, the deadline is ignored; the loop stops only once the drag has ended
            // and the deadline has passed.
            if (!drag.active && System.nanoTime() >= endAt) pump = false else {
            // Suspends until the next frame, so there is one iteration per displayed frame.
            withFrameNanos { t ->
                if (com.dorviren.jointo.StudioDebug.tlPerf && drag.active && last != 0L) {
                    // The first frame is skipped because last is still 0, so the number of gaps is
                    // one less than the number of measured frames.
                    drag.frameGaps.add(t - last)
                }
                last = t
                drag.clock = t
            }
            }
        }
        // Runs only after the loop ends, once the release tail has finished.
        if (com.dorviren.jointo.StudioDebug.tlPerf && drag.drawNs.isNotEmpty()) {
            fun frameStats(l: List<Long>): String {
                val s = l.sorted()
                // The p95 index is floor(size × 0.95) capped at size − 1: 20 samples give index
                // 19, and 10 give index 9.
                return "ort %.2f ms, p95 %.2f ms, en çok %.2f ms".format(
                    s.average() / 1e6, s[((s.size * 0.95).toInt()).coerceAtMost(s.size - 1)] / 1e6, s.last() / 1e6
                )
            }
            com.dorviren.jointo.StudioDebug.log(
                "TLPERF ${prj.frames.size} kare: şerit çizimi (${drag.drawNs.size}) ${frameStats(drag.drawNs)}; " +
                    "ekran karesi aralığı (${drag.frameGaps.size}) ${if (drag.frameGaps.isEmpty()) "-" else frameStats(drag.frameGaps)}"
            )
            // Clearing both lists makes the next drag measure from scratch.
            drag.drawNs.clear(); drag.frameGaps.clear()
        }
    }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .background(cs.surface)
            .onGloballyPositioned { rootCoordsState.value = it } // ekran ofseti için
            .onAnyPress { state.timelineFocus = true }, // herhangi bir basışta zaman çizelgesi odak alır
    ) {
        // Eksen, araç çubuğu, başlıklar ve şeritler
        StudioTimelineBody(
            prj, axisPad, density, drag, span, state, hs, tick, thumbs, cs, expandedState, zoomState, spanAnim,
            scope, hoverState, vs, measurer, ui, laneDragState, menuState, waves, rootCoordsState,
        )
    }
}
