@file:JvmName("Scene3DOpsKt")

package com.dorviren.jointo

import com.dorviren.jointo.scene3d.ActorModel
import com.dorviren.jointo.scene3d.Assets3D
import com.dorviren.jointo.scene3d.Catalog3D
import com.dorviren.jointo.scene3d.ClipModel
import com.dorviren.jointo.scene3d.HumanBone
import com.dorviren.jointo.scene3d.Import3D
import com.dorviren.jointo.scene3d.ObjectModel
import com.dorviren.jointo.scene3d.PathEval
import com.dorviren.jointo.scene3d.PathModel
import com.dorviren.jointo.scene3d.Scene3DEval
import com.dorviren.jointo.scene3d.Scene3DProject
import com.dorviren.jointo.scene3d.SceneModel
import com.dorviren.jointo.scene3d.Vec3

import java.io.File
import java.util.WeakHashMap

// ---- session access -------------------------------------------------------

private val sessions = WeakHashMap<EditorState, S3Session>()
/**
 * The WeakHashMap lets a session be dropped once its EditorState is no longer referenced. Access
 * is synchronized because WeakHashMap is not thread-safe.
 */
val EditorState.s3: S3Session get() = synchronized(sessions) { sessions.getOrPut(this) { S3Session() } }

val EditorState.has3d: Boolean get() = project.scene3d != null
val EditorState.layer3d: Int get() = project.scene3d?.let { project.layerIndex(it.layer) } ?: -1
val EditorState.is3dActive: Boolean get() = has3d && layerIndex == layer3d

val EditorState.t3: Float get() = time

fun EditorState.ensure3d(place: String? = "place.camp"): SceneModel {
    // An existing scene is returned without taking an undo point.
    project.scene3d?.let { return it }
    pushUndo()
    val lay = Layer(name = tr("3B sahne"))
    project.layers.add(0, lay)
    // Each frame's layer list stays parallel to project.layers, since the new layer is inserted at
    // 0.
    project.frames.forEach { it.layers.add(0, mutableListOf()) }
    val sc = SceneModel().apply { layer = lay.id }
    if (place != null) Catalog3D.byId(place)?.let { Scene3DProject.applyPlace(sc, it) }
    project.scene3d = sc
    layerIndex = 0
    touchAll()
    return sc
}

fun EditorState.open3d() { ensure3d(); layerIndex = layer3d; playing = false; bump() }

/** Edit the scene graph with undo + touch. Quiet mode (false) for live drags
 *  or when pushUndo was already taken (e.g. by [EditorState.s3Begin]). */
fun EditorState.s3Edit(undo: Boolean = true, block: (SceneModel) -> Unit) {
    // Without a scene, no undo point is taken and nothing changes.
    val s = project.scene3d ?: return
    if (undo) pushUndo()
    block(s); s.touch(); bump()
}

/** Undo point for a live drag (snapshot first, then mutate quietly). */
fun EditorState.s3Begin() { if (has3d) pushUndo() }

// ---- selection ------------------------------------------------------------

fun EditorState.s3Object(): ObjectModel? = s3.selected?.let { project.scene3d?.obj(it) }
fun EditorState.s3Actor(): ActorModel? = s3.selected?.let { project.scene3d?.actor(it) }

// ---- adding ---------------------------------------------------------------

fun EditorState.s3AddItem(item: Catalog3D.Item, at: Vec3? = null): Boolean {
    // Motion items create no scene; they need an existing actor.
    if (item.kind == "motion") return s3AssignMotion(item)
    val scene = ensure3d(place = null)
    layerIndex = layer3d
    // By default the item is placed at the camera's look-at point, dropped to the ground.
    val p = at ?: scene.camera.at.let { Vec3(it.x, 0f, it.z) }
    when (item.kind) {
        "place" -> s3Edit { Scene3DProject.applyPlace(it, item) }
        "char" -> s3Edit {
            val m = Import3D.intoProject(project.id, item.src)
            val a = Scene3DProject.addActor(it,
                Catalog3D.Item(item.id, item.kind, m, item.names,
                    user = item.user), p)
            s3.selected = a.id
        }
        else -> s3Edit {
            val m = Import3D.intoProject(project.id, item.src)
            val o = Scene3DProject.addObject(it,
                Catalog3D.Item(item.id, item.kind, m, item.names,
                    user = item.user), p)
            o.name = item.name
            s3.selected = o.id
        }
    }
    message = trf("Eklendi: %s", item.name)
    return true
}

/** Attach a motion clip to the given, the selected or else the first actor. */
fun EditorState.s3AssignMotion(item: Catalog3D.Item, actorId: String? = null, start: Float = time): Boolean {
    val scene = project.scene3d
    val a = (actorId ?: s3.selected)?.let { scene?.actor(it) }
        ?: scene?.actors?.firstOrNull()
    if (a == null) { message = tr("Önce sahneye bir karakter ekle"); return false }
    s3Edit {
        val m = Import3D.intoProject(project.id, item.src)
        val clip = Scene3DProject.assignClip(a, Catalog3D.Item(item.id, item.kind, m, item.names,
            anim = item.anim, loop = item.loop, duration = item.duration,
            user = item.user), start)
        // Trim the clip so it ends with the project's timeline:
        val tl = project.timelineSeconds
        // The clip is trimmed only if at least 0.2s would remain. For example, start 9, duration 3
        // and timeline 10 give duration 1, while a start of 9.9 is left as it is.
        if (clip.end > tl && tl > clip.start + 0.2f) clip.duration = tl - clip.start
        s3.selected = a.id
        s3.selClip = clip.id
    }
    message = trf("%s: %s", a.name, item.name)
    return true
}

// ---- editing selection ----------------------------------------------------

fun EditorState.s3DeleteSelected(): Boolean {
    val id = s3.selected ?: return false
    val scene = project.scene3d ?: return false
    // Returning before s3Edit avoids an empty undo point.
    if (scene.obj(id) == null && scene.actor(id) == null) return false
    s3Edit { sc ->
        sc.place.objects.removeAll { it.id == id }
        sc.actors.removeAll { it.id == id }
        // A camera target that points at the removed entity is cleared.
        if (sc.camera.target == id) sc.camera.target = ""
    }
    s3.selected = null; s3.poseMode = false
    return true
}

fun EditorState.s3Duplicate() {
    val scene = project.scene3d ?: return
    s3Object()?.let { o -> s3Edit { val c = o.copyObj(); c.pos = Vec3(o.pos.x + 0.6f, o.pos.y, o.pos.z + 0.3f); scene.place.objects.add(c); s3.selected = c.id } }
    s3Actor()?.let { a -> s3Edit { val c = a.copyActor(); c.pos = Vec3(a.pos.x + 0.7f, a.pos.y, a.pos.z); c.name = a.name + " 2"; scene.actors.add(c); s3.selected = c.id } }
}

/** Drop the selected entity to the ground plane. */
fun EditorState.s3Ground() {
    s3Object()?.let { o -> s3Edit { o.pos = Vec3(o.pos.x, 0f, o.pos.z) } }
    s3Actor()?.let { a -> s3Edit {
        a.pos = Vec3(a.pos.x, 0f, a.pos.z)
        // The height is zeroed in every root.pos key as well. Keys with a single value are
        // skipped.
        a.tracks["root.pos"]?.keys?.forEach { if (it.v.size > 1) it.v[1] = 0f }
    } }
}

/** Move an actor at [time]. Position goes through the root.pos animation
 *  when it has keys and changes the base position otherwise; **when the actor
 *  has a valid walk path, drag moves the PATH instead**. Yaw is keyed the
 *  same way on root.yaw. */
fun EditorState.s3SetActorPose(a: ActorModel, pos: Vec3? = null, yaw: Float? = null) {
    val t = time
    if (pos != null) {
        val trk = a.tracks["root.pos"]; val path = a.path; val sc = project.scene3d
        if (path != null && path.valid && sc != null) {
            // Shift every path point by the drag offset on the ground plane.
            val cur = Scene3DEval.actorAt(sc, a, t).pos
            val dx = pos.x - cur.x; val dz = pos.z - cur.z
            // Path points hold ground x and z in slots 0 and 1. For example, an actor shown at x=1
            // and dragged to x=1.5 shifts every point by +0.5 in x.
            if (dx != 0f || dz != 0f) for (p in path.pts) { p[0] += dx; p[1] += dz }
            if (trk != null && trk.keys.isNotEmpty()) {
                // Keep the keyed x/z; only the height follows the drag.
                val v = trk.valueAt(t)
                // If the track has no value at t, the base x and z are used instead.
                trk.set(t, floatArrayOf(v?.getOrNull(0) ?: a.pos.x, pos.y, v?.getOrNull(2) ?: a.pos.z))
            } else a.pos = Vec3(a.pos.x, pos.y, a.pos.z)
        } else if (trk != null && trk.keys.isNotEmpty()) trk.set(t, floatArrayOf(pos.x, pos.y, pos.z))
        else a.pos = pos
    }
    if (yaw != null) {
        val trk = a.tracks["root.yaw"]
        if (trk != null && trk.keys.isNotEmpty()) trk.set(t, floatArrayOf(yaw)) else a.yaw = yaw
    }
}

/** Manually key the actor's root transform at the current playhead. */
fun EditorState.s3KeyActor() {
    val a = s3Actor() ?: return
    val sc = project.scene3d ?: return
    // This is evaluated before any keys are added, so the new key records the pose shown on
    // screen.
    val st = Scene3DEval.actorAt(sc, a, time)
    s3Edit {
        val tp = a.track("root.pos"); val ty = a.track("root.yaw")
        // A first key set later than 0.01s also keys the base pose at 0. Without it, earlier
        // frames would take the new key's value.
        if (tp.keys.isEmpty() && time > 0.01f) tp.set(0f, floatArrayOf(a.pos.x, a.pos.y, a.pos.z))
        if (ty.keys.isEmpty() && time > 0.01f) ty.set(0f, floatArrayOf(a.yaw))
        tp.set(time, floatArrayOf(st.pos.x, st.pos.y, st.pos.z))
        ty.set(time, floatArrayOf(st.yaw))
    }
    message = tr("Konum anahtarı eklendi")
}

fun EditorState.s3KeyCamera() {
    val sc = project.scene3d ?: return
    val v = Scene3DEval.cameraValues(sc, time)
    s3Edit { it.camera.track.set(time, v) }
    message = tr("Kamera anahtarı eklendi")
}

/** Set camera value [i]; changes the base value (yaw, pitch, dist, fov,
 *  look-at point) when the track is empty, or sets a key at the playhead
 *  when keys already exist. */
fun EditorState.s3SetCamera(i: Int, v: Float, undo: Boolean = true) {
    s3Edit(undo) { m ->
        val c = m.camera
        if (c.track.keys.isNotEmpty()) {
            // Keyed values are not clamped the way the base values below are.
            val cur = Scene3DEval.cameraValues(m, time); cur[i] = v
            c.track.set(time, cur)
        } else when (i) {
            0 -> c.yaw = v
            1 -> c.pitch = v.coerceIn(-89f, 89f)
            2 -> c.dist = v.coerceAtLeast(0.3f)
            3 -> c.fov = v.coerceIn(10f, 100f)
            4 -> c.at = Vec3(v, c.at.y, c.at.z)
            5 -> c.at = Vec3(c.at.x, v, c.at.z)
            6 -> c.at = Vec3(c.at.x, c.at.y, v)
        }
    }
}

// ---- walk paths -------------------------------------------------------------

/** Commit the in-progress path gesture: walk-assign if needed, build the path,
 *  stretch the active clip over the path's natural duration (one undo). */
fun EditorState.s3FinishPath() {
    // The draft is cleared before any early return, so a failed commit still discards the gesture.
    val pts = s3.pathDraft ?: return
    s3.pathDraft = null
    val actor = s3Actor() ?: return
    val sc = project.scene3d ?: return
    if (pts.size < 2) { message = tr("Yol için en az bir nokta daha tıkla"); return }
    val model = Assets3D.get(actor.src) ?: return
    s3Edit {
        val t0 = time
        // Points are copied so the path shares no arrays with the draft. The end of t0+4 is
        // provisional until the fit below.
        actor.path = PathModel(pts.map { it.copyOf() }.toMutableList(), t0, t0 + 4f)
        // No moving motion active at t0? Give the actor a walk. An active
        // motion that moves is kept as-is.
        val active = Scene3DEval.clipAt(actor, t0 + 0.01f)?.clip
        // The clip drives the path only if it has started by t0+0.01 and is still running after
        // t0.
        val isDriver = active != null && active.start <= t0 + 0.01f && active.end > t0
        // A speed of zero or less means the clip does not move the actor, so a 4s walk is assigned
        // at t0.
        if (!isDriver || Scene3DEval.clipSpeed(active!!, model, actor.scale) <= 0f) {
            Catalog3D.byId("motion.walk")?.let { Scene3DProject.assignClip(actor, it, t0, 4f) }
        }
        // Fit the path and the active clip to the natural walking time of the
        // path instead of the gesture length.
        val fit = PathEval.naturalDuration(actor, model).coerceIn(0.5f, 120f)
        actor.path!!.end = t0 + fit
        // Only a clip that starts by t0 is stretched to end with the path, at least 0.3s long. For
        // example, start 2, t0 3 and fit 5 give duration 6.
        Scene3DEval.clipAt(actor, t0 + 0.01f)?.clip
            ?.takeIf { it.start <= t0 + 0.01f }
            ?.let { it.duration = (t0 + fit - it.start).coerceAtLeast(0.3f) }
        // In key mode, the project grows to hold the path and the animation is rebaked.
        if (project.keyMode && t0 + fit > project.duration) { project.duration = t0 + fit; KeyAnim.bake(project) }
    }
    message = trf("Yol hazır: %.1f sn", (actor.path?.end ?: 0f) - (actor.path?.start ?: 0f))
}

// ---- mocap ---------------------------------------------------------------------

fun EditorState.s3AddMocapClip(a: ActorModel, file: File, duration: Float, name: String): ClipModel? {
    var made: ClipModel? = null
    s3Edit {
        val c = ClipModel(anim = "mocap", src = file.absolutePath, start = time,
            duration = duration, loop = false, inPlace = false, name = name, blend = 0.2f)
        // Clips starting inside the new clip's span are replaced. The 0.0001 tolerance also
        // catches a clip starting at the same time.
        a.clips.removeAll { it.start >= c.start - 0.0001f && it.start < c.end }
        // A clip that overlaps the new start is cut to end there. For example, a clip 1..5 under a
        // new clip at 3 gets duration 2.
        a.clips.filter { it.start < c.start && it.end > c.start }
            .forEach { it.duration = c.start - it.start }
        // Clips stay ordered by start.
        a.clips.add(c); a.clips.sortBy { it.start }
        if (project.keyMode && c.end > project.duration) { project.duration = c.end; KeyAnim.bake(project) }
        s3.selClip = c.id; made = c
    }
    // This is null when there is no 3D scene, because s3Edit then does nothing.
    return made
}

fun EditorState.s3SetInPlace(c: ClipModel, inPlace: Boolean) = s3Edit { c.inPlace = inPlace }

/** Key a bone rotation at the playhead. */
fun EditorState.s3KeyBone(a: ActorModel, b: HumanBone, euler: FloatArray, undo: Boolean) =
    s3Edit(undo) { a.track(ActorModel.boneTrack(b)).set(time, euler) }

fun EditorState.s3SetPlace(item: Catalog3D.Item) {
    ensure3d(place = null)
    s3Edit { Scene3DProject.applyPlace(it, item) }
}

fun EditorState.s3CameraMode(mode: String) = s3Edit {
    it.camera.mode = mode
    if (mode == "follow" && it.camera.target.isEmpty())
        // Follow mode needs a target: the selected actor, else the first actor, else none.
        it.camera.target = s3Actor()?.id ?: it.actors.firstOrNull()?.id ?: ""
}

// ---- new empty 3D scene ---------------------------------------------------

fun startNew3DScene() {
    val st = Scene3DEntry.store ?: return
    val p = Scene3DProject.create(tr("3B sahne"), "place.camp")
    st.save(p)
    Scene3DEntry.open?.invoke(p)
}
