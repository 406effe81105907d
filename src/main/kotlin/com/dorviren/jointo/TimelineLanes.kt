/*
 * Helpers for the editor's timeline lanes. They map a lane to the tracks it shows, convert between
 * time and x through shared TlGeo state, and find the key nearest a pointer. They also turn
 * gestures into EditorState calls: effect reordering, payload drops, long presses and menus.
 * Geometry is read from State holders only when a call runs, so each call sees the current value
 * rather than one captured earlier. The ghost helpers place and scale a dragged frame relative to
 * the grab point stored in ReorderUi.
 */
package com.dorviren.jointo

import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.dorviren.jointo.icons.filled.route
import kotlin.math.abs
import kotlin.math.roundToInt

private val PathCol = 0xFFC4B5FDL  // yol izi satırı

/**
 * The lane id joins "pth" with the path id, and the title shows the name of the path's target; the
 * height is fixed at 30 dp.
 */
fun pathLane(state: EditorState, m: MotionPath, indent: Boolean) =
    Lane("pth${m.id}", LaneKind.PathL(m.id),
         trf("Yol · %s", state.pathTargetName(m.target)),
         Icons.Default.route, Color(PathCol), 30.dp, indent)

// Bir lane hangi parçalara ait (timeline rendering için)
fun tracksOf(project: Project, lane: Lane): List<Track> = when (val k = lane.kind) {
    // Any lane kind not listed here, such as Frames or PathL, gets an empty list, so keyNear
    // returns null on it.
    LaneKind.Camera -> project.tracks.filter { it.isCamera }
    is LaneKind.LayerL -> project.tracks.filter { it.layer == k.id }
    is LaneKind.Bone -> project.tracks.filter { it.isBone && it.bone == k.b }
    is LaneKind.Puppet -> {
        // A set makes each membership test in the filter below constant-time.
        val bones = bonesOf(project, k.g).toSet()
        // A bone track with a negative bone index is matched by its rootBone instead, so such
        // tracks still show under their puppet.
        project.tracks.filter { it.isBone && (if (it.bone >= 0) it.bone in bones else it.rootBone in bones) }
    }
    else -> emptyList()
}

fun xAt(geoS: State<TlGeo>, t: Float) = geoS.value.x(t)
fun tAt(geoS: State<TlGeo>, x: Float) = geoS.value.t(x)

/**
 * The 1e-4 nudge means a time sitting on a frame boundary, or a hair below it through float
 * rounding, is handed to frameAt as lying past that boundary.
 */
fun seekTo(state: EditorState, project: Project, t: Float) =
    state.seek(project.frameAt(t + 1e-4f))

// Verilen x'e 12 dp içinde en yakın anahtar.
fun keyNear(
    density: Float, project: Project, geoS: State<TlGeo>, lane: Lane, x: Float
): Pair<Track, Key>? {
    var best: Pair<Track, Key>? = null
    // The threshold is in pixels: at density 2 it is 24 px. A key replaces the best only when
    // strictly closer, so on a tie the first key found wins.
    var bd = 12f * density
    for (tr in tracksOf(project, lane)) for (k in tr.keys) {
        val d = abs(xAt(geoS, k.t) - x); if (d < bd) { bd = d; best = tr to k }
    }
    return best
}

// Yatay kaydırma: ham delta'yı doğrudan uygula.
private fun ScrollState.scrollBy(dx: Float) {
    this.dispatchRawDelta(dx)
}

private fun State<(Float) -> Float>.tAtFloat(x: Float) = this.value(x)

// Yakınlaştırma değişince zoomT'yi güncelle.
private fun MutableFloatState.zoomChanged(zoom: Float) {
    this.floatValue = zoom
}

// Efekt şeridini sürükleyerek sırala: sürerken kaymayı laneDrag'da tut,
// bırakınca hedef indekse taşı.
private fun onFxDrag(
    fxId: String, project: Project, state: EditorState, fxLaneH: Float,
    laneDrag: MutableState<Pair<String, Float>?>, dy: Float, done: Boolean
) {
    if (done) {
        laneDrag.value = null
        val from = project.fx.indexOfFirst { it.id == fxId }
        // The target index is the start index plus the lanes moved, rounded: dy = 1.6 × fxLaneH
        // moves an effect from index 2 to index 4. If the effect is gone, nothing moves, but the
        // drag state is still cleared.
        if (from >= 0) state.moveFxOrderTo(fxId, from + (dy / fxLaneH).roundToInt())
    } else laneDrag.value = fxId to dy
}

// Satır başlığı menüsü: zaman konumu olmadan istek aç.
private fun openLaneMenu(lane: Lane, menu: MutableState<MenuReq?>, at: Offset) {
    menu.value = MenuReq(lane, null, at)
}

// Kare sürüklemenin viewport'unu ölç.
internal fun updateViewport(drag: FrameDragUi, coordinates: LayoutCoordinates) {
    drag.viewport = coordinates.boundsInWindow()
}

// Bırakılan veriyi zamana yerleştir; motion verisi altındaki kukla şeridine
// (yoksa seçili kuklaya) gider.
internal fun dropPayloadAt(
    lanesS: State<List<Lane>>, density: Float, state: EditorState, tAtS: State<(Float) -> Float>,
    p: String, local: Offset
): Boolean {
    // The loop adds lane heights (dp × density) from the top to find the lane under the drop y.
    // pup stays null past the last lane, on a non-puppet lane, or when the puppet index is
    // negative.
    var acc = 0f; var pup: Int? = null
    for (l in lanesS.value) {
        val h = l.height.value * density
        if (local.y >= acc && local.y < acc + h) { pup = (l.kind as? LaneKind.Puppet)?.g?.takeIf { it >= 0 }; break }
        acc += h
    }
    // Only payloads starting with "motion" get a puppet target; every other payload passes null.
    return state.dropPayload(p, tAtS.tAtFloat(local.x), puppet = if (p.startsWith("motion")) (pup ?: state.selectedPuppet) else null)
}

private fun onLaneHover(hover: MutableState<Pair<String, Float>?>, value: Pair<String, Float>?) {
    hover.value = value
}

// Şerit sağ-tık/uzun bas: kare şeridinde seçili olmayan kareyi önce seç, sonra menüyü aç.
private fun laneLongPress(
    lane: Lane, project: Project, tAtS: State<(Float) -> Float>, state: EditorState,
    menu: MutableState<MenuReq?>, x: Float, at: Offset
) {
    if (lane.kind == LaneKind.Frames) {
        // This uses the same nudge as seekTo, so the pressed frame matches the one a seek at that
        // x would pick.
        val fi = project.frameAt(tAtS.tAtFloat(x) + 1e-4f)
        // A frame that is already in the selection leaves the selection unchanged.
        if (fi !in state.frameSel) state.clickFrame(fi, false, false)
    }
    // Unlike openLaneMenu, this request keeps x, so LaneMenu can resolve it to a time or a key.
    menu.value = MenuReq(lane, x, at)
}

private fun Density.toIntOffset(at: Offset) = IntOffset(at.x.roundToInt(), at.y.roundToInt())

// Açılır menü içeriği: şerit menüsünü zaman ve anahtar çözücüleriyle çiz.
@Composable internal fun ColumnScope.laneMenuContent(
    state: EditorState, ui: DeskUi, m: MenuReq, geoS: State<TlGeo>, density: Float,
    project: Project, menu: MutableState<MenuReq?>
) {
    // remember is keyed on the State object, not its value, so the lambda is built once yet still
    // reads the current geometry on every call.
    val tAtFn = remember(geoS) { { x: Float -> tAt(geoS, x) } }
    val keyNearFn = remember(density, project, geoS) {
        { lane: Lane, x: Float -> keyNear(density, project, geoS, lane, x) }
    }
    val dismiss = remember { { menu.value = null } }
    LaneMenu(state, ui, m, tAtFn, keyNearFn, dismiss)
}

// Hayalet kareyi imlecin kök koordinatına, tutma noktasına göre 14 dp yukarıda yerleştir.
private fun ghostOffset(
    root: () -> LayoutCoordinates, drag: FrameDragUi, ro: ReorderUi, density: Float, d: Density
): IntOffset {
    val o = toRoot(root(), drag.pointerWin)
    // Example: pointer at root (200, 300), grab (20, 10), density 2 puts the ghost's top-left at
    // (180, 262).
    return IntOffset((o.x - ro.grab.x).roundToInt(), (o.y - ro.grab.y - 14 * density).roundToInt())
}

// Çöpe sürüklenirken hayaleti küçült, değilse hafif büyüt; tutma noktasından ölçekle.
private fun ghostGraphicsLayer(trash: Boolean, ro: ReorderUi, scope: GraphicsLayerScope) {
    val sc = if (trash) 0.8f else 1.06f
    scope.scaleX = sc; scope.scaleY = sc
    // The pivot x is the grab point as a fraction of the ghost width, and the pivot y is the
    // bottom edge. coerceAtLeast(1f) keeps the division finite when ghostW is zero or negative.
    scope.transformOrigin = TransformOrigin(ro.grab.x / ro.ghostW.coerceAtLeast(1f), 1f)
}
