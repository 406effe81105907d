/*
 * Turns a scene model at time t into one frame of draw instances: the ground, then placed objects,
 * then one per actor, plus the camera and lighting. evaluate drives the pass and calls actorAt for
 * each actor. actorAt places the actor's root from tracks or a path, then poses its skeleton from
 * live mocap, a timeline clip (retargeted through a humanoid rig or played directly) or a
 * procedural stand, and then applies per-bone rotation tracks. The actor states are passed to
 * cameraAt and returned in the frame. Manual rigs are cached in a shared map under a lock, and
 * each thread reuses its own HumanPose buffers.
 */
package com.dorviren.jointo.scene3d

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/**
 * Evaluation of a [SceneModel] at time t into a frame of 3D draw instances.
 * A human actor is posed by mapping its glb to a humanoid ([HumanoidMap]) and
 * retargeting motions onto that glb's rig ([HumanRig]); otherwise the clip's
 * own animation on the glb is played.
 */
object Scene3DEval {

    /**
     * Degrees to radians, e.g. 90 becomes about 1.5708.
     */
    private fun rad(d: Float): Float = (d * PI / 180.0).toFloat()

    /**
     * Takes the x component of the asset's normalization scale, multiplies it by s and 1.6, and
     * clamps the result to [0.002, 50]; e.g. a norm scale of 0.01 with s = 1 gives 0.016.
     */
    private fun feltScale(a: GltfAsset, s: Float): Float = (a.norm.scaleOf().x * s * 1.6f).coerceIn(0.002f, 50f)

    /**
     * Time before the clip's start counts as zero, so the local time there is just the offset;
     * e.g. start 2, speed 0.5, offset 1 and t = 6 give 3.
     */
    fun localTime(c: ClipModel, t: Float): Float =
        (t - c.start).coerceAtLeast(0f) * c.speed + c.offset

    /** Build the per-object rooted matrix. */
    fun objectRoot(o: ObjectModel, a: GltfAsset): Mat4 =
        Mat4.translation(o.pos.x, o.pos.y, o.pos.z) *
            Mat4.rotY(rad(o.yaw)) *
            Mat4.scale(o.scale) * a.norm

    /**
     * Actors without an asset or globals get no draw instance, but their state is still recorded
     * and passed to the camera and the frame.
     */
    fun evaluate(m: SceneModel, t: Float,
                 selected: String? = null, camOverride: Camera3D? = null): Frame3D {
        val items = ArrayList<DrawInstance>()
        // The ground uses an identity root, casts no shadow and cannot be picked.
        Assets3D.ground(m.place.ground)?.let { g ->
            items += DrawInstance(g, Pose(g).globals(Mat4()), 0.6f,
                castShadow = false, pickable = false, key = "ground")
        }
        for (o in m.place.objects) {
            // Objects whose source fails to load are skipped.
            val a = Assets3D.get(o.src) ?: continue
            val rM = objectRoot(o, a)
            items += DrawInstance(a, Pose(a).globals(rM), feltScale(a, o.scale),
                root = rM, highlight = if (o.id == selected) 1f else 0f, key = o.id)
        }

        // Keeps actors in model order.
        val states = LinkedHashMap<String, ActorState>()
        for (ac in m.actors) {
            val st = actorAt(m, ac, t)
            states[ac.id] = st
            val a = st.asset ?: continue
            val gl = st.globals ?: continue
            val (lo, hi) = Assets3D.normBounds(a)
            // Half the larger horizontal extent of the normalized bounds, times the actor scale;
            // e.g. 0.6 by 0.4 at scale 1 gives 0.3, so the blob radius is 0.27 after the [0.08,
            // 1.5] clamp.
            val shadowW = (maxOf(hi.x - lo.x, hi.z - lo.z) * 0.5f * ac.scale)
            items += DrawInstance(a, gl, feltScale(a, ac.scale),
                blobRadius = (shadowW * 0.9f).coerceIn(0.08f, 1.5f),
                blobAt = Vec3(st.center.x, 0f, st.center.z),
                root = st.root, highlight = if (ac.id == selected) 1f else 0f, key = ac.id)
        }

        // A supplied camera replaces the scene camera entirely.
        val cam = camOverride ?: cameraAt(m, t, states)
        return Frame3D(items, cam, lightOf(m), m.look, states)
    }

    // ----- motion resolution -------------------------------------------------

    // Bone remap (manual edit) cache: rebuild only when the map changes.
    private val manualRigs = HashMap<String, HumanRig?>()
    /**
     * Without a manual map the automatic rig is used; otherwise the key combines the source with
     * the sorted map, so the same entries in any order share one cache entry.
     */
    fun rigFor(ac: ActorModel, a: GltfAsset): HumanRig? {
        if (ac.rig.map.isEmpty()) return HumanRig.of(a)
        val key = "${ac.src}#${ac.rig.map.toSortedMap()}"
        // The lock serializes access to the shared cache.
        synchronized(manualRigs) {
            return manualRigs.getOrPut(key) {
                val r = HumanoidMap.withManual(a, HumanoidMap.auto(a), ac.rig.map)
                // A non-humanoid mapping or a failed rig build yields null, which sends actorAt
                // down the direct-playback path.
                if (r.humanoid) runCatching { HumanRig(a, r) }.getOrNull() else null
            }
        }
    }

    /**
     * w is the weight of the current clip; 1 means no transition, and prev and prevLocal describe
     * the outgoing clip.
     */
    class ClipAt(val clip: ClipModel, val local: Float, val prev: ClipModel?,
                 val prevLocal: Float, val w: Float)

    fun clipAt(ac: ActorModel, t: Float): ClipAt? {
        val cs = ac.clips
        if (cs.isEmpty()) return null
        /**
         * Picks the last clip in list order whose start is at or before t, with a 1e-5 tolerance
         * for float error.
         */
        val idx = cs.indexOfLast { it.start <= t + 1e-5f }
        /**
         * Before the first clip starts, that clip is held at its start, which gives local time
         * equal to its offset.
         */
        if (idx < 0) { val c0 = cs[0]; return ClipAt(c0, localTime(c0, c0.start), null, 0f, 1f) }
        val cur = cs[idx]
        /**
         * Clamping t to the clip's end freezes the local time once the clip is over.
         */
        val lt = localTime(cur, minOf(t, cur.end))
        val prev = cs.getOrNull(idx - 1)
        /**
         * Blend weight ramps over the blend duration; e.g. blend 0.5 and 0.2 s into the clip gives
         * w = 0.4.
         */
        val w = if (prev != null && cur.blend > 0f)
            ((t - cur.start) / cur.blend).coerceIn(0f, 1f) else 1f
        /**
         * The outgoing clip is dropped once w reaches 1.
         */
        return ClipAt(cur, lt, if (w < 1f) prev else null, if (prev != null) localTime(prev, minOf(t, prev.end)) else 0f, w)
    }

    private fun motionOf(c: ClipModel): HumanMotion? = Motions.get(c.src, c.anim)

    /** Travel speed of a clip on an asset: the motion's own speed, else the catalog's recorded speed. */
    fun clipSpeed(c: ClipModel, a: GltfAsset, scale: Float): Float {
        val hip = a.hipHeight.takeIf { it > 0f } ?: 0.9f
        val hh = hip.coerceAtLeast(0.55f)
        val m = motionOf(c)
        if (m is AssetMotion) m.speed.takeIf { it > 0.001f }?.let {
            return it * hh * scale * c.speed
        }
        val rec = Catalog3D.all().firstOrNull { it.kind == "motion" && it.src == c.src && it.anim == c.anim }?.speed ?: 0f
        return rec * hh * scale * c.speed
    }

    /**
     * Per-thread current, previous and mix poses; every call on a thread overwrites the same three
     * objects.
     */
    private val hpBuf = ThreadLocal.withInitial { Triple(HumanPose(), HumanPose(), HumanPose()) }

    /**
     * Sample a clip into HumanPose, looping or clamping the local time and
     * handling inPlace (otherwise the stride is accumulated per loop cycle).
     * Returns false if the motion isn't available.
     */
    private fun sampleClip(c: ClipModel, lt: Float, out: HumanPose): Boolean {
        val m = motionOf(c) ?: return false
        val d = m.duration
        // k counts completed loops; e.g. d = 2 and lt = 5 give k = 2 and tt = 1, so the stride is
        // added twice.
        val k = if (c.loop && d > 0f) floor(lt / d) else 0f
        // A non-looping clip clamps to [0, d].
        val tt = if (c.loop && d > 0f) lt - k * d else lt.coerceIn(0f, maxOf(d, 0f))
        m.sample(tt, out)
        if (m is AssetMotion) {
            if (c.inPlace) m.inPlace(tt, out)
            else out.hips?.let { out.hips = Vec3(it.x + m.stride.x * k, it.y, it.z + m.stride.z * k) }
        }
        return true
    }

    fun actorAt(m: SceneModel, ac: ActorModel, t: Float): ActorState {
        val a = Assets3D.get(ac.src)
        // root from the root.pos track, else the authored position
        var pos = ((ac.tracks["root.pos"]?.valueAt(t))
            ?.let { Vec3(it[0], it.getOrElse(1) { 0f }, it.getOrElse(2) { 0f }) }
            ?: Vec3(ac.pos.x, ac.pos.y, ac.pos.z))
        // Yaw comes from the first component of the root.yaw track.
        var yaw = ac.tracks["root.yaw"]?.valueAt(t)?.get(0) ?: ac.yaw

        // path travel: re-anchor horizontal position to the path (keep authored height)
        val path = ac.path
        // A valid path replaces only X and Z, so the height still comes from the track or the
        // authored position.
        if (path != null && path.valid && a != null) {
            val (p, dir) = PathEval.at(ac, a, t)
            pos = Vec3(p.x, pos.y, p.z)
            // Yaw is measured from +Z toward +X; e.g. a direction of (1, 0, 0) gives 90 degrees.
            if (path.face && dir.len() > 1e-5f) yaw = Math.toDegrees(atan2(dir.x, dir.z).toDouble()).toFloat()
        }
        // Without an asset the root is identity, there are no globals, and the center is the
        // position.
        if (a == null) return ActorState(ac, null, pos, yaw, Mat4(), null, null, pos)

        val rootM = Mat4.translation(pos.x, pos.y, pos.z) *
            Mat4.rotY(rad(yaw)) *
            Mat4.scale(ac.scale) * a.norm
        val pose = Pose(a)
        val rig = rigFor(ac, a)
        val ca = clipAt(ac, t)
        val onPath = path != null && path.valid

        // live mocap pose overrides the timeline; its hips keep only their height
        val live = MocapBridge.live[ac.id]
        // Live mocap takes priority over clips; its hips keep only their height, so the placement
        // comes from pos and yaw.
        if (live != null && rig != null) { rig.apply(live.copy().also { it.hips = it.hips?.let { h -> Vec3(0f, h.y, 0f) } }, pose) }
        else if (ca != null) {
            // timeline clip blend (transitions): sample current + outgoing, lerp
            val c = ca.clip
            // Plays directly only when the clip comes from the same asset, with no manual remap
            // and no outgoing clip. If there is no rig, even a foreign clip is played directly by
            // animation name.
            val direct = c.src == ac.src && ac.rig.map.isEmpty() && ca.prev == null
            if (!direct && rig != null) {
                val (cur, prv, mix) = hpBuf.get()!!
                // On a path the clip is sampled in place so the path alone drives travel; if
                // sampling fails, the pose stays at rest.
                if (sampleClip(if (onPath) c.inPlaceCopy() else c, ca.local, cur)) {
                    val pm = ca.prev
                    val blend3 = pm != null && sampleClip(if (onPath) pm.inPlaceCopy() else pm, ca.prevLocal, prv)
                    // Blends from the outgoing pose to the current one by w.
                    val src = if (blend3) HumanPose.lerp(prv, cur, ca.w, mix) else cur
                    rig.apply(src, pose)
                }
            } else {
                // direct: the clip's own animation on this asset; inPlace/path
                // pins the hips XZ only.
                val anim = a.anim(c.anim)
                if (anim != null) {
                    val d = anim.duration
                    // The double modulo keeps negative times in range; e.g. -0.5 with d = 2 gives
                    // 1.5.
                    val lt = if (c.loop && d > 0f) ((ca.local % d) + d) % d
                             else ca.local.coerceIn(0f, maxOf(d, 0f))
                    pose.sample(anim, lt, false)
                    if ((c.inPlace || onPath) && rig != null) {
                        val hh = rig.map[HumanBone.HIPS]
                        // Hips are pinned only when the rig maps a hips node.
                        if (hh >= 0) holdHipsXZ(a, anim, hh, lt, pose)
                    }
                }
            }
        } else if (rig != null) {
            val cur = hpBuf.get()!!.first
            stand.sample(t, cur)
            rig.apply(cur, pose)
        }

        // per-bone local-rotation tracks (bone.<id>.rot) — overrides
        for ((name, tr) in ac.tracks) {
            // Only tracks named bone.<id>.rot apply here.
            if (!name.startsWith("bone.") || !name.endsWith(".rot")) continue
            val v = tr.valueAt(t) ?: continue
            val id = name.removePrefix("bone.").removeSuffix(".rot")
            // The id is resolved as a humanoid bone through the rig first, then as an asset node
            // name; a negative index is skipped.
            val node = (HumanBone.byId(id)?.let { rig?.map?.get(it) }) ?: a.node(id)
            // Applied after clip posing, so these rotations layer on top of the motion.
            if (node >= 0) pose.rotateLocal(node, euler(v[0], v.getOrElse(1) { 0f }, v.getOrElse(2) { 0f }))
        }

        val g = pose.globals(rootM)
        val hipsN = rig?.map?.get(HumanBone.HIPS) ?: -1
        // The center is the world position of the hips if mapped, else 0.5 above the root;
        // evaluate uses it for the shadow blob.
        val center = if (hipsN >= 0) g[hipsN].translation() else Vec3(pos.x, pos.y + 0.5f, pos.z)
        return ActorState(ac, a, pos, yaw, rootM, g, rig, center)
    }

    // Copy of the clip with inPlace set, keeping the original id.
    private fun ClipModel.inPlaceCopy(): ClipModel =
        if (inPlace) this else copyClip().also { it.inPlace = true; it.id = this.id }

    // ----- fallback procedural motion ----------------------------------------
    private val stand: HumanMotion by lazy { Motions.procedural("stand")!! }

    /**
     * Hold the hips-bone XZ over a clip so it doesn't stride away; Y is kept.
     */
    private fun holdHipsXZ(a: GltfAsset, an: GAnim, h: Int, lt: Float, pose: Pose) {
        // The hips translation at the animation's first and last frames gives the total drift per
        // pass.
        val s0 = Pose(a).also { it.sample(an, 0f, false) }.t[h]
        val s1 = Pose(a).also { it.sample(an, an.duration, false) }.t[h]
        val u = if (an.duration > 0f) (lt / an.duration).coerceIn(0f, 1f) else 0f
        // u is progress through the clip; e.g. lt = 1 with duration 2 removes half the drift plus
        // the start frame's offset from the rest pose.
        val dx = s1.x - s0.x; val dz = s1.z - s0.z
        // subtract the cumulative horizontal drift in mesh space; keep absolute Y
        pose.t[h] = Vec3(pose.t[h].x - dx * u - (s0.x - a.nodes[h].t.x), pose.t[h].y, pose.t[h].z - dz * u - (s0.z - a.nodes[h].t.z))
    }

    // ----- helpers ------------------------------------------------------------
    fun euler(x: Float, y: Float, z: Float): Quat {
        val qx = Quat.axisAngle(1f, 0f, 0f, rad(x))
        val qy = Quat.axisAngle(0f, 1f, 0f, rad(y))
        val qz = Quat.axisAngle(0f, 0f, 1f, rad(z))
        // Composed as qz * qy * qx from degree inputs.
        return (qz * qy * qx).normalized()
    }

    fun cameraValues(m: SceneModel, t: Float): FloatArray {
        val c = m.camera; val tr = c.track.valueAt(t)
        // Values are yaw, pitch, distance, fov and the at point; a shorter track overrides only
        // its leading values, e.g. two values change only yaw and pitch.
        if (tr != null) return FloatArray(7) { i -> if (i < tr.size) tr[i] else base(c)[i] }
        return base(c)
    }
    private fun base(c: CameraModel) = floatArrayOf(c.yaw, c.pitch, c.dist, c.fov, c.at.x, c.at.y, c.at.z)

    fun cameraAt(m: SceneModel, t: Float, states: Map<String, ActorState>? = null): Camera3D {
        val c = m.camera
        val v = cameraValues(m, t)
        // Distance is kept at least 0.2.
        val cam = Camera3D(Vec3(v[4], v[5], v[6]), rad(v[0]),
            rad(v[1]), v[2].coerceAtLeast(0.2f), v[3])
        if (c.mode == "free") {
            // v[4..6] is the eye; place the target one unit along the look direction.
            val eye = Vec3(v[4], v[5], v[6])
            val dirv = Vec3(cos(cam.pitch) * sin(cam.yaw),
                sin(cam.pitch), cos(cam.pitch) * cos(cam.yaw))
            // Free mode treats at as the eye and places the target one unit back along the
            // direction from the angles.
            cam.target = eye - dirv; cam.distance = 1f
        } else if (c.mode == "follow") {
            // Follows the named actor, else the first actor; with no actors the orbit camera is
            // returned. The track's at values act as an offset, and the height is followHeight
            // minus 0.6.
            Follow3D.target(m, m.actor(c.target) ?: m.actors.firstOrNull() ?: return cam, t).let {
                cam.target = Vec3(it.x + v[4], it.y + c.followHeight + v[5] - 0.6f, it.z + v[6])
            }
        }
        return cam
    }

    fun lightOf(m: SceneModel): Light3D {
        val base = Light3D.preset(m.light.preset)
        // Brightness factor for object-attached lights: 1.0 at night, 0.75 at dusk, 0.30
        // otherwise.
        val gain = when (m.light.preset) { "night" -> 1.0f; "dusk" -> 0.75f; else -> 0.30f }
        val pts = ArrayList<PointLight3D>()
        for (pl in m.light.points) pts += pl.toLight()
        for (o in m.place.objects) {
            val lb = Catalog3D.bySrc(o.src)?.light ?: continue
            // The light offset and range are multiplied by the object's scale.
            pts += PointLight3D(Vec3(o.pos.x + lb.pos.x * o.scale, o.pos.y + lb.pos.y * o.scale, o.pos.z + lb.pos.z * o.scale), lb.toLight().color * gain, lb.range * o.scale)
        }
        // Scene point lights are added before object lights, so at most four are kept and the
        // scene's come first.
        return base.withPoints(pts.take(4))
    }
}
