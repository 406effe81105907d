/*
 * Effect and light editing for an EditorState. Every change goes through studioEdit, which merges
 * repeated edits of one field into a single undo step, or through studioAction, which takes one
 * undo snapshot per discrete action; both then call bump(). Canvas dragging needs three calls in
 * order. beginFxDrag picks a handle with fxGrabAt and stores the grab and pointer offset in
 * FxDrag, dragFx applies the move, rotate or resize, and endFxDrag releases the grab and
 * gestureActive. For screen-fixed effects, touches are first mapped through the camera matrix and
 * handle tolerances grow with camera zoom.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.Matrix
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin

/** Etki ve ışık düzenleme yardımcıları. */

/** Spot ışığın döndürme tutacının yarıçap üzerindeki konumu (oran). */
const val SPOT_ROT_AT = 0.75f

/** Slider/metin düzenlemesi: aynı alan üst üste düzenlenirken yalnız BAŞTA
 * anlık-görüntü alınır; başka bir alana geçilince ya da 0,9 sn sonra yeni adım açılır.
 * Düğmeler için [studioAction]. */
fun EditorState.studioEdit(key: String, block: () -> Unit) {
    val now = System.currentTimeMillis()
    // The gap is measured from the last edit, not the first, because editAt is updated on every
    // call. For example, edits at 0, 500 and 1200 ms on one key take a single snapshot, since each
    // gap is at most 900 ms.
    if (editKey != key || now - editAt > 900L) pushUndo()
    editKey = key; editAt = now
    block()
    bump()
}

/** Ayrık eylem (düğme/seçim): her zaman ÖNCEDEN anlık-görüntü al. */
fun EditorState.studioAction(block: () -> Unit) {
    // Clearing editKey forces the next studioEdit to open a new undo step, even on the same key
    // within 900 ms.
    pushUndo(); editKey = null
    block()
    bump()
}

/**
 * The end is at least one frame long, so an empty 30 fps timeline gives 1/30 s. The clamps in
 * addEffect need this value to be positive.
 */
val EditorState.projectEnd: Float get() = project.timelineSeconds.coerceAtLeast(1f / project.fps)

/**
 * A null id returns null without searching, and the first element with a matching id wins.
 */
fun EditorState.fx(id: String?): Effect? = id?.let { i -> project.fx.firstOrNull { it.id == i } }
fun EditorState.light(id: String?): Light? = id?.let { i -> project.scene.lights.firstOrNull { it.id == i } }

fun EditorState.fxLabel(e: Effect): String {
    val base = e.preset?.label ?: e.kind
    // Effects are grouped by kind, even when the base label comes from the preset.
    val same = project.fx.filter { it.kind == e.kind }.map { it.id }
    return numbered(base, same, e.id)
}

fun EditorState.lightLabel(l: Light): String {
    val base = if (l.spot) tr("Spot ışık") else tr("Nokta ışık")
    val same = project.scene.lights.filter { it.spot == l.spot }.map { it.id }
    return numbered(base, same, l.id)
}

/**
 * An item that is alone in its group gets no number; otherwise the number is its 1-based list
 * position. For example, the second of three point lights gets suffix 2. Numbers shift when items
 * are reordered or deleted, and an unknown id falls back to the base label.
 */
private fun numbered(base: String, ids: List<String>, id: String): String {
    if (ids.size < 2) return base
    val n = ids.indexOf(id)
    return if (n < 0) base else "$base ${n + 1}"
}

fun EditorState.addEffect(k: FxKind) {
    val end0 = projectEnd
    // With end0=10 and time=9, the span is 9..10. With time=9.9, en-s is 0.1, so the span is moved
    // back to 7..10.
    var s = time.coerceIn(0f, end0)
    var en = (s + 3f).coerceAtMost(end0)
    if (en - s < 0.25f) { s = max(0f, end0 - 3f); en = end0 }
    // Burst, shake and flash get shorter spans of 1 s or 0.6 s, capped at the project end but
    // never shorter than 0.25 s.
    if (k == FxKind.BURST) en = (s + 1f).coerceAtMost(end0).coerceAtLeast(s + 0.25f)
    if (k == FxKind.SHAKE || k == FxKind.FLASH) en = (s + 0.6f).coerceAtMost(end0).coerceAtLeast(s + 0.25f)
    val e = Effect.create(k, s, en)
    studioAction {
        project.fx.add(e)
        // The optional sound clip joins the same undo step as the effect.
        Sfx.autoClipFor(k, s)?.let { project.clips.add(it) }   // varsayılan etki sesi (isteğe bağlı)
    }
    selFx = e.id; selLight = null
    message = trf("%s eklendi", k.label)
}

fun EditorState.deleteFx(id: String) {
    val e = fx(id) ?: return
    studioAction { project.fx.remove(e) }
    if (selFx == id) selFx = null
}

fun EditorState.duplicateFx(id: String) {
    val src = fx(id) ?: return
    // The copy gets a new id, and its seed comes from that id, so its randomness differs from the
    // source. It is also nudged 0.05 to the right, capped at 1.
    val c = src.copyEffect(); c.id = Effect.newId(); c.seed = c.id.hashCode(); c.x = (c.x + 0.05f).coerceAtMost(1f)
    // The copy is inserted directly after its source in the list.
    studioAction { project.fx.add(project.fx.indexOf(src) + 1, c) }
    selFx = c.id
}

fun EditorState.moveFxOrder(id: String, dir: Int) {
    val idx = project.fx.indexOfFirst { it.id == id }; val j = idx + dir
    // An unknown id or a target index outside the list returns before any undo snapshot is taken.
    if (idx < 0 || j < 0 || j >= project.fx.size) return
    studioAction { java.util.Collections.swap(project.fx, idx, j) }
}

fun EditorState.editFx(id: String, field: String, f: (Effect) -> Unit) {
    val e = fx(id) ?: return
    // The key contains both id and field, so different fields or items never share an undo step.
    studioEdit("fx:$id:$field") { f(e) }
}

fun EditorState.addLight(spot: Boolean) {
    val l = Light(
        Light.newId(),
        if (spot) "spot" else "point",
        if (spot) 0.7f else 0.5f,
        if (spot) 0.08f else 0.3f,
        if (spot) 0.6f else 0.35f,
        if (spot) 0xFFFFF1C9.toInt() else 0xFFFFE2A8.toInt(),
        1f, if (spot) 110f else 90f, 50f, 0f, 999f,
    )
    studioAction { project.scene.lights.add(l) }
    selLight = l.id; selFx = null
    message = if (spot) tr("Spot ışık eklendi") else tr("Nokta ışık eklendi")
}

fun EditorState.deleteLight(id: String) {
    val l = light(id) ?: return
    studioAction { project.scene.lights.remove(l) }
    if (selLight == id) selLight = null
}

fun EditorState.editLight(id: String, field: String, f: (Light) -> Unit) {
    val l = light(id) ?: return
    studioEdit("li:$id:$field") { f(l) }
}

/**
 * Discrete choices use studioAction, while slider values use studioEdit and are clamped to 0..1.
 */
fun EditorState.setMood(m: Mood) = studioAction { project.scene.mood = m.key }
fun EditorState.setMoodStrength(v: Float) = studioEdit("mood:strength") { project.scene.strength = v.coerceIn(0f, 1f) }
fun EditorState.setVignette(v: Float) = studioEdit("vignette") { project.scene.vignette = v.coerceIn(0f, 1f) }
fun EditorState.setShadows(on: Boolean) = studioAction { project.scene.shadows = on }
fun EditorState.setBreath(on: Boolean) = studioAction { project.idleBreath = on }

// ===== Hazır hareket: poz listesi uygulama =====
fun EditorState.applyPoseList(make: (Float, Float) -> List<Pose>, replace: Boolean) {
    // Without a movable puppet, only a message is set and no undo step is taken.
    if (!canMove) {
        message = tr("Hazır hareketler için önce bir kukla ekle"); return
    }
    pushUndo(); editKey = null
    // motionPuppet is clamped into the puppet index range.
    val g = motionPuppet.coerceIn(0, project.rig.puppets.size - 1)
    val (s, gh) = Templates.motionScale(project, project.rig.puppets[g])
    frameIndex = Templates.applyPoses(project, frameIndex, make(s, gh), replace, g)
    if (project.keyMode) { KeyAnim.tracksFromFrames(project); KeyAnim.bake(project) }   // anahtar-poz izlerini güncelle
    // Playback starts so the applied motion is shown at once.
    touchAll(); playing = true
}

// ===== Tuval etkileşimleri =====

/** Yön tutacı olan etki mi (parçacık preset'i). */
private val Effect.hasDirection: Boolean get() = preset?.particles ?: false

/** Ekran-sabit etkiler için kamera matrisinin tersi (ekran→dünya). */
fun EditorState.screenFxMatrix(e: Effect?): Matrix? {
    // Returns null when the effect is not screen-fixed, when there is no camera at this time, or
    // when the camera matrix cannot be inverted.
    if (e == null || !e.screen) return null
    val cam = CameraFollow.cameraAt(project, time) ?: return null
    val inv = Matrix()
    return if (Renderer.cameraMatrix(project, cam).invert(inv)) inv else null
}

/** Dokunma noktasını seçili etkinin uzayına çevirir. DÖNÜŞ: (x, y, ölçek) —
 * ölçek = kamera yakınlığı (0.1..8); ekran-sabit etkide tutaç eşikleri bununla çarpılır. */
private fun EditorState.fxLocal(x: Float, y: Float): Triple<Float, Float, Float> {
    val e = fx(selFx)
    if (e != null && e.screen) {
        val cam = CameraFollow.cameraAt(project, time) ?: return Triple(x, y, 1f)
        val m = Renderer.cameraMatrix(project, cam)
        val pt = floatArrayOf(x, y); m.mapPoints(pt)
        // The third camera value is treated as zoom, defaulting to 1, and is clamped to 0.1..8.
        val z = if (cam.size > 2) cam[2] else 1f
        return Triple(pt[0], pt[1], z.coerceIn(0.1f, 8f))
    }
    return Triple(x, y, 1f)
}

/** Verilen noktada seçili etki/ışığın hangi tutacı var (durumu değiştirmeden). */
fun EditorState.fxGrabAt(x0: Float, y0: Float, tol0: Float, arrow0: Float): FxGrab {
    // Handles are tested in priority order: rotate, resize corner, center move, then area body. An
    // effect is checked first, and a light only when no effect is selected.
    val W = project.width; val H = project.height
    val (x, y, k) = fxLocal(x0, y0)
    // For example, tol0=20 at zoom 2 gives tol=40.
    val tol = tol0 * k; val arrow = arrow0 * k     // ekran-sabit: tutaç eşikleri kamera ölçeğiyle büyür
    val e = fx(selFx)
    if (e != null) {
        val full = e.preset?.fullFrame == true
        val cx = e.x * W; val cy = e.y * H
        val a = Effects.area(e, W.toFloat(), H.toFloat())
        if (e.hasDirection) {
            val r = Math.toRadians(e.angle.toDouble())
            val rcx = cx + (cos(r) * arrow).toFloat(); val rcy = cy + (sin(r) * arrow).toFloat()
            // The rotation handle sits `arrow` pixels from the center along e.angle.
            if (hypot((x - rcx).toDouble(), (y - rcy).toDouble()).toFloat() < tol * 1.6f) return FxGrab.ROTATE
        }
        // Full-frame presets have no resize corner and no area body. The corner used is (a[2],
        // a[3]), the maximum edge of the area.
        if (!full && hypot((x - a[2]).toDouble(), (y - a[3]).toDouble()).toFloat() < tol * 1.4f) return FxGrab.RESIZE
        if (hypot((x - cx).toDouble(), (y - cy).toDouble()).toFloat() < tol * 1.8f) return FxGrab.MOVE
        if (!full && x in (a[0] - tol)..(a[2] + tol) && y in (a[1] - tol)..(a[3] + tol)) return FxGrab.AREA
        return FxGrab.NONE
    }
    val l = light(selLight)
    if (l != null) {
        val cx = l.x * W; val cy = l.y * H; val r = l.r * max(W, H)
        val d = hypot((x - cx).toDouble(), (y - cy).toDouble()).toFloat()
        // The spot rotation handle exists only when the radius is at least 4×tol; for example,
        // tol=20 needs r≥80 px.
        if (l.spot && r >= tol * 4f) {
            val ang = Math.toRadians(l.angle.toDouble())
            val rcx = cx + (cos(ang) * r * SPOT_ROT_AT).toFloat(); val rcy = cy + (sin(ang) * r * SPOT_ROT_AT).toFloat()
            if (hypot((x - rcx).toDouble(), (y - rcy).toDouble()).toFloat() < tol * 1.5f) return FxGrab.ROTATE
        }
        // A hit within ±1.2×tol of the rim resizes the light.
        if (kotlin.math.abs(d - r) < tol * 1.2f) return FxGrab.RESIZE
        // The move zone grows with the radius; for example, r=200 gives 70 px when that exceeds
        // 1.8×tol.
        if (d < max(tol * 1.8f, r * 0.35f)) return FxGrab.MOVE
        return FxGrab.NONE
    }
    return FxGrab.NONE
}

/** Seçili etki/ışığın tutacını yakalar. Etkinin alanı içindeki dokunuşta `yieldArea`
 * `true` dönerse etki tutulmaz (NONE), dönmezse taşınır (MOVE). Bir tutaç yakalandıysa
 * jest etkiye ait sayılır. */
fun EditorState.beginFxDrag(x0: Float, y0: Float, tol: Float, arrow: Float = tol * 3.5f, yieldArea: () -> Boolean = { false }): Boolean {
    val W = project.width; val H = project.height
    // pushed is reset so the next drag takes exactly one undo snapshot.
    FxDrag.pushed = false
    var g = fxGrabAt(x0, y0, tol, arrow)
    if (g == FxGrab.AREA) g = if (yieldArea()) FxGrab.NONE else FxGrab.MOVE   // alan-içi gövde: başkasına bırak ya da taşı
    FxDrag.grab = g
    val (x, y, _) = fxLocal(x0, y0)
    // The offset between the touch and the object center stops the object jumping to the finger on
    // MOVE.
    FxDrag.ox = x - (fx(selFx)?.x ?: light(selLight)?.x ?: 0f) * W
    FxDrag.oy = y - (fx(selFx)?.y ?: light(selLight)?.y ?: 0f) * H
    if (FxDrag.grab != FxGrab.NONE) gestureActive = true   // bu jest artık etkiye ait
    return FxDrag.grab != FxGrab.NONE
}
/** Tutulan etkiyi/ışığı sürükler. */
fun EditorState.dragFx(x0: Float, y0: Float, snap: Boolean = false) {
    if (FxDrag.grab == FxGrab.NONE) return
    if (!FxDrag.pushed) { pushUndo(); FxDrag.pushed = true; editKey = null }   // sürükleme başına tek geri-alma adımı
    val (x, y, _) = fxLocal(x0, y0)
    val W = project.width; val H = project.height
    // Positions are normalized to the frame and may go 20% outside it. Resize sets w and h to
    // twice the distance from the center, so the area grows symmetrically, within 0..1.6.
    fx(selFx)?.let { e ->
        when (FxDrag.grab) {
            FxGrab.MOVE -> { e.x = ((x - FxDrag.ox) / W).coerceIn(-0.2f, 1.2f); e.y = ((y - FxDrag.oy) / H).coerceIn(-0.2f, 1.2f) }
            FxGrab.ROTATE -> e.angle = angleTo(y, x, snap, e.x * W, e.y * H)
            else -> { e.w = (kotlin.math.abs(x - e.x * W) * 2f / W).coerceIn(0f, 1.6f); e.h = (kotlin.math.abs(y - e.y * H) * 2f / H).coerceIn(0f, 1.6f) }
        }
        // Returning here stops a selected light from also being edited in the same call.
        bump(); return
    }
    light(selLight)?.let { l ->
        when (FxDrag.grab) {
            FxGrab.MOVE -> { l.x = ((x - FxDrag.ox) / W).coerceIn(-0.2f, 1.2f); l.y = ((y - FxDrag.oy) / H).coerceIn(-0.2f, 1.2f) }
            // A light resize sets the radius to the distance divided by the larger frame side,
            // within 0.03..1.5.
            FxGrab.ROTATE -> l.angle = angleTo(y, x, snap, l.x * W, l.y * H)
            else -> l.r = (hypot((x - l.x * W).toDouble(), (y - l.y * H).toDouble()).toFloat() / max(W, H)).coerceIn(0.03f, 1.5f)
        }
        bump()
    }
}
/**
 * This call is needed to release gestureActive for other gestures.
 */
fun EditorState.endFxDrag() { FxDrag.grab = FxGrab.NONE; gestureActive = false }

/** (cx,cy) merkezinden (x,y) noktasına açı (derece); `snap` ile 15°'lik adımlara yuvarlanır. */
private fun angleTo(y: Float, x: Float, snap: Boolean, cx: Float, cy: Float): Float {
    // atan2 gives -180..180 degrees. With snap on, 37° becomes round(2.47)×15 = 30°.
    val d = Math.toDegrees(Math.atan2((y - cy).toDouble(), (x - cx).toDouble())).toFloat()
    val step = if (snap) 15f else 1f
    return (Math.round(d / step) * step)
}
