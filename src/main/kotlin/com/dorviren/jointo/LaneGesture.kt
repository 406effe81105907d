/*
 * Runs one primary-button press on a timeline lane, from first down to release. laneGesture
 * chooses a mode from the lane kind and where the press lands: move or resize a block edge, retime
 * a path, drag or toggle keys, draw a lasso, or seek only. It records the starting values and then
 * loops on pointer events with a 16 ms timeout, calling applyDrag after each horizontal move and
 * on edge-scroll ticks. applyDrag always works from those starting values plus the total offset
 * from the press, so repeated calls do not accumulate drift. The FrameDragUi, cursor and marquee
 * states are shared with the timeline UI and are reset in the finally block. After release, a
 * press that never passed the move threshold is handled as a click: seek, add a key, discard an
 * unused copy, or drop the undo step.
 */
package com.dorviren.jointo

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.isAltPressed
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.layout.LayoutCoordinates
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Hat içi birincil-tuş jesti:
 *  - Effect/Light/takip klip bloğu: tut-sürükle=taşı, kenar=boyut (Alt+taşı=çoğalt)
 *  - Yol bloğu: taşı/boyutla = retime; tık = bloğun başına seek
 *  - Bone/Layer key üstü: tut-sürükle = seç+taşı (shift/cmd=seçime ekle-çıkar, boş+shift=lasso);
 *    boş tıkla = playhead
 *  - Puppet: tıkla=seçim+seek; ses klibi: taşı
 */
internal suspend fun AwaitPointerEventScope.laneGesture(
    laneS: State<Lane>, spanS: State<Float>,
    state: EditorState, geoS: State<TlGeo>, drag: FrameDragUi, lastTap: LastTap,
    keyNearS: State<(Lane, Float) -> Pair<Track, Key>?>, seekTo: (Float) -> Unit,
    tracksOfS: State<(Lane) -> List<Track>>,
    coords: MutableState<LayoutCoordinates?>,
    cursor: MutableState<TlCursor>,
    keyMarquee: MutableState<Pair<Float, Float>?>,
) {
    val down = awaitFirstDown()
    val lane = laneS.value; val span = spanS.value
    // Returns before anything is consumed or laneDrag is set, so nothing needs cleaning up.
    if (currentEvent.buttons.isSecondaryPressed) return   // sağ tık: bu jest işlemez
    if (lane.kind == LaneKind.Frames) {
        framesGesture(state, down, currentEvent.keyboardModifiers, geoS, drag, lastTap)
        return
    }
    state.clearFrameSel()   // diğer bantta tık = frame seçimini bırak
    val p = state.project
    val geo = geoS.value
    val sx = down.position.x
    val px: (Float) -> Float = { t -> geo.x(t) }
    val mods = currentEvent.keyboardModifiers
    val alt = mods.isAltPressed
    val shift0 = mods.isShiftPressed
    val cmd = mods.isCtrlPressed || mods.isMetaPressed
    // laneDrag is set before any early exit can happen and is cleared only in the finally block
    // below.
    down.consume()
    drag.laneDrag = true
    // Modes: -1 means seek only, 0/1/2 mean body/start edge/end edge of a block, -2 means the key
    // was toggled, 3 means a key drag and 4 means a lasso.
    var mode = -1
    var moved = false; var began = false; var s0 = 0f; var e0 = 0f; var applied = false
    var fxId: String? = null; var lightId: String? = null
    var clip: AudioClip? = null
    var follow: CamFollow? = null; var pathId: String? = null
    var pf0 = 0; var pl0 = 0; var dupOf: Any? = null
    var keys: KeysDrag? = null; var anchorKey: Key? = null
    // Taken before this press changes keySel, so a lasso adds to the selection that existed before
    // the gesture.
    val keyBase = state.keySel   // lasso ekleme tabanı
    // Alt-sürükle ÇOĞALTIR; hareketsiz bırakılırsa kopya geri atılır
    val kind = lane.kind
    if (kind is LaneKind.Fx) {
        val fx = state.fx(kind.id)
        if (fx != null) {
            val x0 = px(fx.start.coerceAtLeast(0f))
            // Gives the hit box a width of at least 10 dp so very short blocks can still be
            // grabbed. For example, a block from 1.00 to 1.02 s at 100 px/s is 2 px wide and is
            // widened to 10·density.
            val x1 = max(x0 + 10f * density, px(fx.end.coerceAtMost(span)))
            val hit = clipHit(sx, x0, x1, density)
            if (hit >= 0) {
                mode = hit; s0 = fx.start
                // Only an end-edge drag clamps e0 to span, where the visible edge is drawn. A move
                // keeps the real end so the length is preserved: with end 12 and span 10 the block
                // stays 12 − start long.
                e0 = if (mode == 2) fx.end.coerceAtMost(span) else fx.end
                // Alt on the body drags a fresh copy; dupOf remembers the original so the copy can
                // be removed if the pointer never moves.
                if (alt && mode == 0) { fxId = state.cloneFxForDrag(kind.id); dupOf = kind.id }
                else { state.selectFx(kind.id); studioEditBegan(state); began = true; fxId = kind.id }
            }
        }
    } else if (kind is LaneKind.LightL) {
        val light = state.light(kind.id)
        if (light != null) {
            val x0 = px(light.start.coerceAtLeast(0f))
            val x1 = max(x0 + 10f * density, px(light.end.coerceAtMost(span)))
            val hit = clipHit(sx, x0, x1, density)
            if (hit >= 0) {
                mode = hit; s0 = light.start; e0 = light.end.coerceAtMost(span)
                if (alt && mode == 0) { lightId = state.cloneLightForDrag(kind.id); dupOf = kind.id }
                else { state.selectLight(kind.id); studioEditBegan(state); began = true; lightId = kind.id }
            }
        }
    } else if (kind is LaneKind.Follow) {
        val fw = p.camFollow.getOrNull(kind.i)
        if (fw != null) {
            val x0 = px(fw.st.coerceAtLeast(0f))
            val x1 = max(x0 + 10f * density, px(fw.en.coerceAtMost(span)))
            val hit = clipHit(sx, x0, x1, density)
            if (hit >= 0) {
                mode = hit; s0 = fw.st
                e0 = if (mode == 2) fw.en.coerceAtMost(span) else fw.en
                follow = fw
                state.tool = Tool.CAMERA   // takip klibine dokununca kamera aracı açılır
                studioEditBegan(state); began = true
            }
        }
    } else if (kind is LaneKind.PathL) {
        val path = state.pathById(kind.id)
        if (path != null) {
            val bt = state.pathBlockTimes(path)
            val x0 = px(bt[0].coerceAtLeast(0f))
            val x1 = max(x0 + 10f * density, px(bt[1]))
            val hit = clipHit(sx, x0, x1, density)
            // The path is selected even when the press misses its block; in that case mode stays
            // -1 and the press only seeks.
            state.selPath = path.id
            if (hit >= 0) {
                mode = hit; pathId = path.id; pf0 = path.from; pl0 = path.len
                state.beginPathRetime(path.id)
                drag.lockPps = geo.pps   // retime boyunca hat ölçeği kilitli
            }
        }
    } else if (kind is LaneKind.Clip) {
        val c = p.clips.getOrNull(kind.i)
        if (c != null) {
            // The hit window is padded by 4 dp on each side, and the duration is floored at 0.1 s
            // so a zero-length clip is still grabbable. Audio clips only ever get mode 0, so they
            // cannot be resized.
            if (sx >= px(c.start) - 4 * density && sx <= px(c.start + max(c.duration, 0.1f)) + 4 * density) {
                mode = 0; s0 = c.start; e0 = c.start + max(c.duration, 0.1f)
                if (alt) { clip = state.cloneClipForDrag(c); dupOf = c }
                else { state.selectClip(c); studioEditBegan(state); began = true; clip = c }
            }
        }
    } else if (kind is LaneKind.Puppet) {
        // Mode stays -1, so the call at 143 seeks, snapping to a nearby key.
        if (kind.g >= 0) state.selectPuppet(kind.g)
    } else if (kind == LaneKind.Music) state.selectMusic(true)
    else if (kind != LaneKind.Frames && kind != LaneKind.Hint) {
        // Bone / Layer şeridi: key AL→sürükle (taşı) / Shift+sürükle boşluk (lasso)
        val kn = keyNearS.value(lane, sx)
        // Mode -2 makes all later moves do nothing; the toggle is the whole action.
        if (kn != null && (shift0 || cmd)) { state.toggleKeySel(kn); mode = -2 }
        else if (kn != null) {
            // If the pressed key already belongs to a multi-key selection, the selection is kept
            // so the whole group moves. Otherwise the selection is replaced by this key alone.
            // Membership is checked by reference.
            if (!(state.keySel.size > 1 && state.keySel.any { it.second === kn.second }))
                state.keySel = listOf(kn)
            state.selectedKey = kn; anchorKey = kn.second
            keys = KeysDrag(state, state.keySel); mode = 3
            seekTo(kn.second.t)
        } else if (shift0) mode = 4
        else { state.selectedKey = null; state.keySel = emptyList() }
    }
    // Applies the press position at once with dt = 0, so a click seeks immediately.
    if (mode == -1) applyDrag(
        sx, geo, p, state, span, lane, mode, seekTo, s0, e0, fxId, lightId,
        px, follow, pathId, pf0, pl0, clip, tracksOfS, keys, anchorKey, keyBase,
        drag, coords, cursor, keyMarquee, sx, shift0,
    )
    // Olay yokken 16 ms'de bir kenar kaydırması; hareket başladıysa sürükleme yeniden uygulanır
    var lastWin = coords.value?.takeIf { it.isAttached }?.localToWindow(down.position)
    // Passed negated to ClipSnap and refreshed from Shift on every move.
    var free = shift0
    try {
    // The timeout lets the loop tick while the pointer is still, which edge scrolling needs.
    var o = withTimeoutOrNull(16L) { awaitPointerEvent() }
    while (true) {
        if (o == null) {
            val w = lastWin; val cc = coords.value?.takeIf { it.isAttached }
            // Edge scrolling only runs after the move threshold is crossed and never in toggle
            // mode; the drag is re-applied only when edgeScroll returns true.
            if (w != null && cc != null && moved && mode != -2
                && drag.edgeScroll(w.x, density))
                applyDrag(sx, geo, p, state, span, lane, mode, seekTo, s0, e0, fxId,
                    lightId, px, follow, pathId, pf0, pl0, clip, tracksOfS, keys, anchorKey,
                    keyBase, drag, coords, cursor, keyMarquee,
                    cc.windowToLocal(w).x, free)
        } else {
            val ev = o
            val ch = ev.changes.firstOrNull { it.id == down.id }
            // The loop ends when the pressed pointer is lifted or disappears from the event.
            if (ch == null || !ch.pressed) break
            // Vertical-only motion does not re-apply the drag.
            if (ch.position.x != ch.previousPosition.x) {
                // moved latches once the pointer has gone more than 3 dp from the press. applied
                // is set on any horizontal change, however small.
                moved = moved || abs(ch.position.x - sx) > 3f * density
                applied = true
                free = ev.keyboardModifiers.isShiftPressed
                lastWin = coords.value?.takeIf { it.isAttached }?.localToWindow(ch.position)
                applyDrag(sx, geo, p, state, span, lane, mode, seekTo, s0, e0, fxId, lightId,
                    px, follow, pathId, pf0, pl0, clip, tracksOfS, keys, anchorKey, keyBase, drag, coords, cursor, keyMarquee, ch.position.x, free)
            }
            // Every change is consumed, including vertical ones, so outer containers do not act on
            // this drag.
            ch.consume()
        }
        o = withTimeoutOrNull(16L) { awaitPointerEvent() }
    }
    } finally {   // İptalde (gesto fırlatırken) rozet/imleç/kilit sıkışmasın
        drag.badge = null; keyMarquee.value = null; cursor.value = TlCursor.DEFAULT; drag.laneDrag = false
        if (pathId != null) { state.endPathRetime(); drag.lockPps = null }
    }
    // Runs after endPathRetime; a click on a path block seeks to its first frame instead of
    // retiming it.
    if (pathId != null && !moved)
        state.pathById(pathId)?.let { state.seek(it.blockFrom) }  // tık: bloğun başladığı kare
    // commit runs even without movement.
    keys?.commit()
    if (mode == 4 && !moved) {         // shift+boş tık: playhead + key ekle
        val t = when {
            kind == LaneKind.Camera -> -100000 to null
            kind is LaneKind.LayerL -> 0 to kind.id
            kind is LaneKind.Bone -> kind.b to null
            else -> null
        }
        // Seeks to the time of the key that addKeyAt returns, not to the raw time under the
        // pointer.
        if (t != null) seekTo(state.addKeyAt(t.first, t.second, geo.t(sx)).second.t)
    }
    if (dupOf != null && !moved) {     // tık-bırak: kullanılmayan kopyayı at
        // An AudioClip is the clip that was cloned; a String is the id of a cloned fx or light,
        // and fxId tells which of the two it was.
        when (val o = dupOf) {
            is AudioClip -> {
                clip?.let { state.project.clips.remove(it) }; state.selectClip(o)
            }
            is String -> {
                if (fxId != null) { state.project.fx.removeAll { it.id == fxId }; state.selectFx(o) }
                else { state.project.scene.lights.removeAll { it.id == lightId }; state.selectLight(o) }
            }
        }
        // Drops the undo step that was opened along with the copy.
        state.dropUndoStep()
    }
    // applied excludes the case where the pointer moved slightly without crossing the threshold,
    // since that move may already have changed the block.
    if (began && !moved && !applied) state.dropUndoStep()   // tık seçimi: gereksiz geri-al adımı yok
    // Mode 0..2 covers fx, light, follow, path and clip edits; only light edits call touchAll.
    if (mode in 0..2) { if (lightId != null) state.touchAll() else state.bump() }
}

private fun badgeAt(drag: FrameDragUi, coords: MutableState<LayoutCoordinates?>,
                    text: String, x: Float) {
    val c = coords.value?.takeIf { it.isAttached } ?: return
    drag.badge = Triple(text, c.localToWindow(Offset(x, 0f)), false)
}

private fun rangeText(a: Float, b: Float) =
    trf("%.2f sn", a) + " – " + trf("%.2f sn", b)

private fun AwaitPointerEventScope.applyDrag(
    sx: Float, geo: TlGeo, p: Project, state: EditorState, span: Float,
    lane: Lane, mode: Int, seekTo: (Float) -> Unit, s0: Float, e0: Float, fxId: String?, lightId: String?,
    px: (Float) -> Float, follow: CamFollow?, pathId: String?, pf0: Int, pl0: Int,
    clip: AudioClip?, tracksOfS: State<(Lane) -> List<Track>>, keys: KeysDrag?, anchorKey: Key?,
    keyBase: List<Pair<Track, Key>>, drag: FrameDragUi,
    coords: MutableState<LayoutCoordinates?>,
    cursor: MutableState<TlCursor>,
    keyMarquee: MutableState<Pair<Float, Float>?>, x: Float, free: Boolean,
) {
    // Offset in seconds from the press; pps is floored at 0.01 to avoid dividing by zero. For
    // example, 50 px at 100 px/s gives 0.5 s.
    val dt = (x - sx) / max(geo.pps, 0.01f)
    // The snap distance is 8 dp expressed in seconds: at density 2 and 100 px/s that is 0.16 s.
    // Beats are supplied only when studioSnap is on.
    val sn = ClipSnap(p.fps, state.time, 8f * density / max(geo.pps, 0.01f), !free,
        if (BeatSync.studioSnap) BeatSync.projectBeats(p, span) else floatArrayOf())
    when {
        lane.kind is LaneKind.Fx || lane.kind is LaneKind.LightL -> {
            // A press that missed the block keeps scrubbing the playhead as the pointer moves.
            if (mode < 0) { seekTo(geo.t(x)); return }
            val (ns, ne) = clipDragRange(mode, s0, e0, dt, sn)
            if (fxId != null) updateFx(state, fxId) { it.start = ns; it.end = ne }
            if (lightId != null) updateLight(state, lightId) { it.start = ns; it.end = if (ne >= span - 0.001f) 999f else ne }
            badgeAt(drag, coords, when (mode) {
                1 -> trf("%.2f sn", ns); 2 -> trf("%.2f sn", ne); else -> rangeText(ns, ne) },
                px(when (mode) { 1 -> ns; 2 -> ne.coerceAtMost(span); else -> (ns + ne.coerceAtMost(span)) / 2f }))
            cursor.value = if (mode == 0) TlCursor.GRABBING else TlCursor.RESIZE_H
        }
        lane.kind is LaneKind.Follow -> {
            if (mode < 0 || follow == null) { seekTo(geo.t(x)); return }
            val (ns, ne) = clipDragRange(mode, s0, e0, dt, sn)
            // The start is floored at 0 and the end is kept at least 0.1 s after the start.
            follow.st = ns.coerceAtLeast(0f)
            follow.en = max(ne, follow.st + 0.1f)
            state.touchAll()
            badgeAt(drag, coords, when (mode) {
                1 -> trf("%.2f sn", ns); 2 -> trf("%.2f sn", ne); else -> rangeText(ns, ne) },
                px(when (mode) { 1 -> ns; 2 -> ne.coerceAtMost(span); else -> (ns + ne.coerceAtMost(span)) / 2f }))
            cursor.value = if (mode == 0) TlCursor.GRABBING else TlCursor.RESIZE_H
        }
        lane.kind is LaneKind.PathL -> {
            if (mode < 0 || pathId == null) { seekTo(geo.t(x)); return }
            // Rounded to whole frames: 0.5 s at 24 fps gives 12.
            val df = (dt * p.fps).roundToInt()
            val path = state.pathById(pathId)
            val minLen = 2 + if (path?.app == true) 1 else 0   // app'li bloğun min uzunluğu 3
            val (nf, nl) = when (mode) {
                1 -> {
                    // The start cannot go below 0 or leave fewer than minLen frames. With pf0 =
                    // 10, pl0 = 20 and minLen 2, f lies in 0..28.
                    val f = (pf0 + df).coerceIn(0, pf0 + pl0 - minLen)  // sıfır/negatif AŞILMAZ
                    f to (pf0 + pl0 - f)          // bitiş sabit
                }
                // The length is bounded between minLen and 600 frames.
                2 -> pf0 to (pl0 + df).coerceIn(minLen, 600)
                else -> (pf0 + df).coerceAtLeast(0) to pl0
            }
            state.retimePath(pathId, nf, nl)
            // Reread after the retime so the badge shows the stored values.
            val path2 = state.pathById(pathId)
            if (path2 != null) {
                val bt = state.pathBlockTimes(path2)
                // The frame count excludes the extra frame of an app block.
                val n = path2.len - (if (path2.app) 1 else 0)
                val info = trf("%.1f sn", path2.seconds(p.fps)) + " · " + trf("%d kare", n)
                badgeAt(drag, coords, info,
                    px(when (mode) { 1 -> bt[0]; 2 -> bt[1]; else -> (bt[0] + bt[1]) / 2f }))
            }
            cursor.value = if (mode == 0) TlCursor.GRABBING else TlCursor.RESIZE_H
        }
        lane.kind is LaneKind.Clip -> {
            if (clip == null) { seekTo(geo.t(x)); return } else {
                // Audio clips always move as a whole; ne is used only for the badge.
                val (ns, ne) = clipDragRange(0, s0, e0, dt, sn)
                state.updateClip(clip, ns)
                badgeAt(drag, coords, rangeText(ns, ne), px((ns + ne) / 2f))
                cursor.value = TlCursor.GRABBING
            }
        }
        lane.kind is LaneKind.Puppet -> {
            // yakın key'e seek, yoksa serbest seek
            val near = tracksOfS.value(lane).flatMap { it.keys }
                .minByOrNull { abs(px(it.t) - x) }
            // Snaps to the nearest key within 10 dp; otherwise seeks to the exact time under the
            // pointer.
            if (near != null && abs(px(near.t) - x) < 10f * density) seekTo(near.t)
            else seekTo(geo.t(x))
        }
        lane.kind == LaneKind.Frames || lane.kind == LaneKind.Music
            || lane.kind == LaneKind.Hint -> seekTo(geo.t(x))
        mode == -2 -> Unit   // shift/cmd tık zaten toggle etti
        // dt is the total offset from the press, not the step since the previous event.
        mode == 3 -> { keys?.dragBy(dt); anchorKey?.let { seekTo(it.t); badgeAt(drag, coords, trf("%.2f sn", it.t), px(it.t)) } }
        mode == 4 -> {
            // seçim kutusu: önceki seçim + kutudaki key'ler
            val a = min(sx, x); val b = max(sx, x)
            keyMarquee.value = a to b
            val inBox = tracksOfS.value(lane).flatMap { tr ->
                tr.keys.filter { px(it.t) in a..b }.map { tr to it }
            }
            // Deduplicated by key identity; the first occurrence wins, so keys from keyBase keep
            // their original track pairing.
            state.keySel = (keyBase + inBox).distinctBy { System.identityHashCode(it.second) }
            state.selectedKey = state.keySel.lastOrNull()
        }
        else -> seekTo(geo.t(x))   // gövdeye tık = playhead
    }
}
