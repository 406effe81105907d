package com.dorviren.jointo.scene3d.mocap

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.tan

/**
 * Turns a BlazePose result into a humanoid pose: per-bone local rotations,
 * a root position and per-bone confidence.
 *
 * FEEL — bone rotations pass through One-Euro filters, joints have angle
 * limits, and bones whose keypoints arrive without enough visibility hold
 * their last good rotation instead of blending in garbage.
 *
 * WORLD MOTION — the figure can walk. The root follows the person's
 * camera-space translation, measured from the first position seen and scaled
 * from person to character.
 *
 * FOOT LOCK — when a foot is planted its world position is pinned: the root
 * is shifted to keep it there and the leg is re-solved to reach it, so a
 * planted foot does not slide.
 */
class HumanoidSolver(
    var prop: HumanoidProportions = HumanoidProportions.DEFAULT,
    /** Mirror the input: swaps left/right keypoints and flips X. */
    var mirror: Boolean = false,
    /** Horizontal FOV of the capture camera, degrees. Used to recover depth. */
    var hfovDeg: Double = 60.0,
    /** Enables the One-Euro filters on bone rotations and camera translation. */
    var smoothing: Boolean = true,
    /** Pin a planted foot in world space so feet don't slide. */
    var footLock: Boolean = true,
) {
    /**
     * Keypoints below this model-confidence are ignored and their bones hold
     * their last good rotation.
     */
    var minVisibility = 0.5f

    /** Rotation filter: lower cutoff = smoother but laggier. */
    var rotMinCutoff = 1.0
    var rotBeta = 0.6

    /** Root filter settings, for the root rotation and the camera translation. */
    var rootMinCutoff = 0.8
    var rootBeta = 0.8

    // ── smoothing state ───────────────────────────────────────────────
    private val qf = HashMap<String, OneEuroQuat>()
    private val prevLocal = HashMap<String, Quat>()
    private val prevConf = HashMap<String, Float>()
    private var prevRootRot: Quat? = null
    private val rootRotF = OneEuroQuat()
    private val camF = OneEuro3()

    // ── world motion + foot lock ──────────────────────────────────────
    /** Camera-space origin the root is measured from; set once a figure is seen. */
    private var origin: Vec3? = null
    /** Accumulated XZ offset added by the foot lock. */
    private var drift = Vec3.ZERO
    /** Locked world positions of the two feet (skeleton space), or null. */
    private val lock = arrayOfNulls<Vec3>(2)
    /** Per-foot planted flag with hysteresis so the lock doesn't flicker. */
    private val contact = BooleanArray(2)
    /** Previous filtered camera-space foot position, for ground-velocity. */
    private val prevFootCam = arrayOfNulls<Vec3>(2)
    /** Per-foot camera-space position filter. */
    private val footF = Array(2) { OneEuro3(minCutoff = 1.0, beta = 0.0) }
    private var prevT = Double.NaN

    // ── ground + scale ────────────────────────────────────────────────
    /** Smoothed floor height in camera space. */
    private var ground = Double.NaN
    /** Smoothed camera-space leg / torso lengths of the person, for scaling. */
    private var personLeg = Double.NaN
    private var personTorso = Double.NaN

    // ── outputs ───────────────────────────────────────────────────────
    /** Per-limb hinge axis in the parent frame, carried between frames. */
    private val hinge = HashMap<String, Vec3>()

    /** Most recent solved pose (held through short dropouts). */
    var last: HumanoidPose? = null
        private set
    private var lastSeen = Double.NaN

    /** Model origin expressed in the filtered camera frame. */
    var lastCam: Vec3? = null
        private set

    /** Person-to-character scale the root translation was multiplied by. */
    var lastScale = 1.0
        private set

    /**
     * This clears every per-sequence state, including origin, drift, locks and the floor, so the
     * next frame starts a fresh origin.
     */
    fun reset() {
        qf.clear(); prevLocal.clear(); prevConf.clear(); hinge.clear()
        prevRootRot = null; rootRotF.reset(); camF.reset()
        origin = null; drift = Vec3.ZERO
        lock.fill(null); contact.fill(false); prevFootCam.fill(null)
        footF.forEach { it.reset() }
        prevT = Double.NaN
        ground = Double.NaN; personLeg = Double.NaN; personTorso = Double.NaN
        last = null; lastSeen = Double.NaN
    }

    /**
     * The last pose with zero confidence and time [t], while the last
     * detection is at most [HOLD_SEC] old; otherwise null.
     */
    fun hold(t: Double): HumanoidPose? =
        last?.takeIf { !lastSeen.isNaN() && !(t - lastSeen > HOLD_SEC) }
            ?.let { it.copy(confidence = it.confidence.mapValues { 0f }, t = t) }

    /**
     * Mirroring swaps every left/right landmark pair and leaves the rest alone: 1↔4, 2↔5, 3↔6,
     * 7↔8, 9↔10, and from 11 to 32 each odd index pairs with the next even one (11↔12, 23↔24).
     * Index 0 and anything out of range map to themselves.
     */
    private fun idx(i: Int): Int = if (!mirror) i else when (i) {
        1, 4 -> 5 - i; 2, 5 -> 7 - i; 3, 6 -> 9 - i
        7, 8 -> 15 - i; 9, 10 -> 19 - i
        else -> if (i in 11..32) (if (i % 2 == 1) i + 1 else i - 1) else i
    }

    /** One frame → pose. Pass the frame's capture time in seconds. */
    fun solve(r: BlazePoseResult, t: Double): HumanoidPose {
        val sx = if (mirror) -1.0 else 1.0
        // Y and Z are negated into the skeleton frame. Under mirror X is negated too, so the
        // swapped sides are also reflected geometrically.
        fun P(i: Int): Vec3 { val v = r.worldOf(idx(i)); return Vec3(sx * v.x, -v.y, -v.z) }
        fun V(ids: IntArray): Float = ids.minOf { r.vis[idx(it)] }

        val local = HashMap<String, Quat>()
        val conf = HashMap<String, Float>()

        // ── torso: the anchor everything else hangs from ───────────────
        val hipL = P(23); val hipR = P(24)
        val shL = P(11); val shR = P(12)
        val hips = (hipL + hipR) * 0.5
        val shoulders = (shL + shR) * 0.5
        val up = shoulders - hips

        val tv = V(intArrayOf(23, 24, 11, 12))
        val hipsRaw = Quat.lookRotation(up, hipL - hipR, Vec3.Y, Vec3.X)
        val chestRaw = Quat.lookRotation(up, shL - shR, Vec3.Y, Vec3.X)

        // Rotation continuity: an occluded torso holds the last good
        // orientation instead of collapsing to identity.
        val rootUse = if (tv >= minVisibility) hipsRaw else (prevRootRot ?: hipsRaw)
        // The unfiltered choice is stored, so a long torso occlusion keeps feeding the same last
        // good rotation rather than the filter's output.
        val hipsW = filterRoot(rootUse, t).also { prevRootRot = rootUse }

        // Spread the hips-to-chest rotation evenly over the three spine bones.
        val rel = (hipsW.conj() * chestRaw).normalized().pow(1.0 / 3.0)
        for (b in listOf("spine", "chest", "upperChest")) put(local, conf, b, rel, tv, t)
        val spineW = hipsW * local["spine"]!!
        val chestW = spineW * local["chest"]!!
        val chestWs = chestW * local["upperChest"]!!

        // ── head: from the ears and the mouth corners ──────────────────
        val earL = P(7); val earR = P(8)
        val ears = (earL + earR) * 0.5
        val mouth = (P(2) + P(5)) * 0.5
        val fwd = (mouth - ears)
        var headW = Quat.lookRotation(earL - earR, fwd, Vec3.X, Vec3.Z)
        headW = headW * Quat.axisAngle(Vec3.X, HEAD_PITCH_OFFSET)
        // The clamp comes before the split, so neck and head each get at most 37.5°.
        val headRel = clampAngle((chestWs.conj() * headW).normalized(), 75.0)
        // Split the rotation evenly between neck and head.
        val headHalf = headRel.pow(0.5)
        val hv = V(intArrayOf(7, 8, 2, 5))
        put(local, conf, "neck", headHalf, hv, t)
        put(local, conf, "head", headHalf, hv, t)

        // ── anchored limbs ─────────────────────────────────────────────
        arm(true, { P(it) }, { V(it) }, chestWs, local, conf, t)
        arm(false, { P(it) }, { V(it) }, chestWs, local, conf, t)
        leg(true, { P(it) }, { V(it) }, hipsW, local, conf, t)
        leg(false, { P(it) }, { V(it) }, hipsW, local, conf, t)

        // ── measure the person in camera space (for scale + ground) ────
        val legLen = (P(25) - hipL).length() + (P(27) - P(25)).length()
        val legLenR = (P(26) - hipR).length() + (P(28) - P(26)).length()
        val legsVisible = V(intArrayOf(23, 24, 25, 26, 27, 28)) >= minVisibility
        // With alpha 0.05 a single frame moves the estimate 5% of the way, and the first
        // measurement is taken as it is.
        if (legsVisible) personLeg = ema(personLeg, (legLen + legLenR) / 2, 0.05)
        if (tv >= minVisibility) personTorso = ema(personTorso, up.length(), 0.05)

        val charLeg = prop.upperLeg + prop.lowerLeg
        val charTorso = prop.offset("spine").y + prop.offset("chest").y +
            prop.offset("upperChest").y + prop.offset("leftShoulder").y
        val scale = when {
            // Leg length is preferred and torso length is the fallback. Below 0.20 and 0.10 the
            // measurements are ignored. Example: a 0.9 character leg over a 0.85 person leg gives
            // scale ≈ 1.059.
            personLeg.let { it.isFinite() && it > 0.20 } -> charLeg / personLeg
            personTorso.let { it.isFinite() && it > 0.10 } -> charTorso / personTorso
            else -> 1.0
        }
        lastScale = scale

        // ── position: camera-space root, scaled to the character ───────
        val camRaw = cameraTranslation(r)
        val camY = if (camRaw == null) {
            camF.value ?: Vec3.ZERO
        } else {
            val m = Vec3(sx * camRaw.x, -camRaw.y, -camRaw.z)
            // The filter is fed even with smoothing off, so camF.value stays current for frames
            // where no translation can be solved. It takes the root filter settings each call.
            camF.minCutoff = rootMinCutoff; camF.beta = rootBeta
            if (smoothing) camF.filter(m, t) else run { camF.filter(m, t); m }
        }
        lastCam = camY
        // The origin is the first solved camera position, so the root starts at XZ zero.
        if (origin == null && camRaw != null) origin = camY
        val o = origin ?: camY

        // The first frame assumes 30 fps. The clamp to 1 ms..0.5 s keeps a repeated timestamp or a
        // long pause from making foot speed infinite or vanishing.
        val dt = if (prevT.isNaN()) 1.0 / 30 else (t - prevT).coerceIn(1e-3, 0.5)

        // ── foot state: planted + velocity (measured before locking) ────
        // A visible foot counts as planted when its sole is close to the
        // lowest sole and it has stopped travelling across the ground.
        val footVis = booleanArrayOf(
            V(intArrayOf(27, 29, 31)) >= minVisibility,
            V(intArrayOf(28, 30, 32)) >= minVisibility,
        )
        val sole = DoubleArray(2) { s ->
            val heel = if (s == 0) P(29) else P(30)
            val toe = if (s == 0) P(31) else P(32)
            minOf(heel.y, toe.y)
        }
        val lowest = minOf(sole[0], sole[1])
        for (s in 0..1) {
            val heel = if (s == 0) P(29) else P(30)
            val toe = if (s == 0) P(31) else P(32)
            // The foot is taken in camera space (body translation plus model-space foot), so
            // walking counts as ground travel.
            val foot = footF[s].filter(camY + (heel + toe) * 0.5, t)
            val prev = prevFootCam[s]
            val speedXZ = if (prev == null) 0.0
                else (Vec3(foot.x - prev.x, 0.0, foot.z - prev.z)).length() / dt * scale
            prevFootCam[s] = foot
            // The lower foot always has a height of 0. Heights and speeds are in character units,
            // to match the thresholds.
            val flat = (sole[s] - lowest) * scale   // foot height above the lowest foot
            // Planting needs height under 0.035 and speed under 0.35/s. Release needs height past
            // 0.070 or speed past 0.70/s. A foot below minVisibility is never planted.
            contact[s] = footVis[s] && if (contact[s])
                flat < CONTACT_OFF_H && speedXZ < CONTACT_OFF_V   // hold until lifted + moving
            else
                flat < CONTACT_ON_H && speedXZ < CONTACT_ON_V     // plant when low + still
        }

        // ── floor: drops at once to a lower sole, otherwise rises slowly ─
        // Very slowly while no foot is planted, faster while one is.
        val floorCam = camY.y + lowest
        if (legsVisible) {
            ground = when {
                ground.isNaN() -> floorCam
                // A lower sole is taken at once. Otherwise the floor rises by 0.5% of the gap per
                // frame with no foot planted and by 10% with one planted.
                floorCam < ground -> floorCam                       // instantly track dips low
                !contact[0] && !contact[1] -> ground + (floorCam - ground) * 0.005
                else -> ground + (floorCam - ground) * 0.1          // settle when planted
            }
        }
        // Height of the lowest sole above the floor while airborne, scaled to the character.
        val airborne = legsVisible && !contact[0] && !contact[1] && !ground.isNaN()
        // This is zero unless both feet are off the floor and the legs are visible. It never goes
        // negative.
        val gap = if (airborne) ((floorCam - ground) * scale).coerceAtLeast(0.0) else 0.0

        // Root translation: camera motion relative to the origin, scaled to
        // the character, plus the foot-lock drift.
        var root = Vec3((camY.x - o.x) * scale, 0.0, (camY.z - o.z) * scale) + drift

        // Solve FK on the filtered rotations to find where the feet hang.
        var fkA = HumanoidFK.solve(root, hipsW, local, prop)

        // Ground the feet, allowing the figure to hover by the measured gap
        // so a jump actually reads as leaving the floor.
        val rootY = if (legsVisible) -minOf(soleY(fkA, true), soleY(fkA, false)) + gap else prop.hipHeight
        root = Vec3(root.x, rootY, root.z)

        // ── foot lock: pin the planted foot so the body moves around it ─
        fkA = HumanoidFK.solve(root, hipsW, local, prop)
        if (footLock && legsVisible) {
            var fix = Vec3.ZERO; var n = 0
            for (s in 0..1) {
                val ankle = fkA.pos[if (s == 0) "leftFoot" else "rightFoot"]!!
                if (contact[s]) {
                    // A lock is captured on the first planted frame and held until that foot's
                    // contact drops.
                    if (lock[s] == null) lock[s] = ankle
                    // Only XZ is corrected, because height is left to the grounding above.
                    fix += (lock[s]!! - ankle).let { Vec3(it.x, 0.0, it.z) }; n++
                } else lock[s] = null
            }
            if (n > 0) {
                // With both feet planted the shift is averaged. It is also accumulated in drift,
                // so later frames keep the offset.
                val corr = fix / n.toDouble()
                drift += corr
                root += corr
                fkA = HumanoidFK.solve(root, hipsW, local, prop)
                for (s in 0..1) {
                    val tgt = lock[s] ?: continue
                    // After the averaged shift neither ankle need sit on its lock, so each locked
                    // leg is re-solved by IK. This changes local after FK, and the returned pose
                    // carries the re-solved leg.
                    lockLeg(s == 0, tgt, fkA, hipsW, local)
                }
            }
        } else {
            lock.fill(null)
        }

        prevT = t
        lastSeen = t
        // The hips confidence is set here because the root rotation bypasses put.
        conf["hips"] = tv
        val locked = contact[0] to contact[1]
        return HumanoidPose(root, hipsW, local, conf, t, locked).also { last = it }
    }

    /** Lowest point of one foot in FK space: the ankle less its height, or the toe tip. */
    private fun soleY(fk: HumanoidFK.Result, left: Boolean): Double {
        val foot = fk.pos[if (left) "leftFoot" else "rightFoot"]!!
        val toe = fk.pos[(if (left) "leftToes" else "rightToes") + "_tip"] ?: foot
        return minOf(foot.y - prop.ankleHeight, toe.y)
    }

    // ── limbs ─────────────────────────────────────────────────────────

    private fun arm(
        left: Boolean, P: (Int) -> Vec3, V: (IntArray) -> Float,
        chestW: Quat, local: HashMap<String, Quat>, conf: HashMap<String, Float>, t: Double,
    ) {
        val ids = if (left) intArrayOf(11, 13, 15, 17, 19) else intArrayOf(12, 14, 16, 18, 20)
        val (sh, el, wr, pk, ix) = ids.toList()
        val u = if (left) "leftUpperArm" else "rightUpperArm"
        val lo = if (left) "leftLowerArm" else "rightLowerArm"
        val ha = if (left) "leftHand" else "rightHand"
        val sid = if (left) Vec3.X else -Vec3.X
        val bid = if (left) -Vec3.Y else Vec3.Y

        val vis = V(intArrayOf(wr, pk, ix)) >= minVisibility
        val up = P(ix) - P(pk)                    // across the knuckles, pinky → index

        // Hint is only trusted if the hand itself was seen; otherwise the
        // hinge carries over from last frame.
        val (uQuat, lQuat) = limb(
            a = P(sh), b = P(el), c = P(wr),
            l1 = prop.upperArm, l2 = prop.lowerArm,
            restDir = sid, bendAxis = bid, parentW = chestW, key = u,
            hint = { if (vis) it.cross(up) else null },
        )
        put(local, conf, u, uQuat, V(intArrayOf(sh, el)), t)
        put(local, conf, lo, lQuat, V(intArrayOf(el, wr)), t)
        val lowW = (chestW * local[u]!!) * local[lo]!!

        // Hand follows the lower arm, clamped to a believable range.
        val fwd = (P(ix) + P(pk)) * 0.5 - P(wr)
        val handW = Quat.lookRotation(fwd, up, sid, Vec3.Z)
        put(local, conf, ha, clampAngle((lowW.conj() * handW).normalized(), 80.0),
            V(intArrayOf(wr, pk, ix)), t)
    }

    private fun leg(
        left: Boolean, P: (Int) -> Vec3, V: (IntArray) -> Float,
        hipsW: Quat, local: HashMap<String, Quat>, conf: HashMap<String, Float>, t: Double,
    ) {
        val ids = if (left) intArrayOf(23, 25, 27, 29, 31) else intArrayOf(24, 26, 28, 30, 32)
        val (hip, kn, an, he, toe) = ids.toList()
        val u = if (left) "leftUpperLeg" else "rightUpperLeg"
        val lo = if (left) "leftLowerLeg" else "rightLowerLeg"
        val fo = if (left) "leftFoot" else "rightFoot"
        val sid = -Vec3.Y                         // rest direction: down
        val bid = Vec3.X

        val vis = V(intArrayOf(an, he, toe)) >= minVisibility
        val foot = P(toe) - P(he)
        val (uQuat, lQuat) = limb(
            a = P(hip), b = P(kn), c = P(an),
            l1 = prop.upperLeg, l2 = prop.lowerLeg,
            restDir = sid, bendAxis = bid, parentW = hipsW, key = u,
            // The foot direction hints the knee's hinge only when the foot was seen.
            hint = { if (vis) foot.cross(it) else null },
        )
        put(local, conf, u, uQuat, V(intArrayOf(hip, kn)), t)
        put(local, conf, lo, lQuat, V(intArrayOf(kn, an)), t)
        val lowW = (hipsW * local[u]!!) * local[lo]!!
        put(local, conf, fo, clampAngle((lowW.conj() * Quat.lookRotation(
            foot, lowW * Vec3.X, Vec3.Z, Vec3.X
        )).normalized(), 55.0), V(intArrayOf(an, he, toe)), t)
    }

    /**
     * Two-bone limb → (upper local, lower local).
     *
     * The measured limb is rescaled to the character's bone lengths and solved
     * with two-bone IK. The hinge axis comes from [hint], else the previous
     * frame's hinge, else the rest axis, and blends towards the normal of the
     * bend plane as the limb bends.
     */
    private fun limb(
        a: Vec3, b: Vec3, c: Vec3, l1: Double, l2: Double,
        restDir: Vec3, bendAxis: Vec3, parentW: Quat, key: String,
        hint: (Vec3) -> Vec3?,
    ): Pair<Quat, Quat> {
        val pu = b - a
        val pl = c - b
        // Keep the person's reach ratio, expressed in the character's bone lengths.
        val reach = (c - a).length() / (pu.length() + pl.length()).coerceAtLeast(1e-6) * (l1 + l2)
        val target = (c - a).normalized() * reach
        val (m, end) = TwoBoneIK.solve(Vec3.ZERO, target, pu, l1, l2)
        val u = m
        val lo = (end - m)
        val bend = Vec3.angle(u, lo)
        val bendCross = u.cross(lo).normalized()

        val stale = hinge[key]?.let { parentW * it }
        val seed = hint(u) ?: stale ?: parentW * bendAxis
        val planeRef = seed.perpTo(u.normalized()).normalized()

        // Nearly straight, the bend plane is undefined: lean on the seed, and
        // move over to the bend plane's normal as the limb folds.
        val keep = ((bend - BEND_FADE_LO) / (BEND_FADE_HI - BEND_FADE_LO))
            .coerceIn(0.0, 1.0)
        // A normalized cross of nearly parallel bones is treated as undefined, so the seed is used
        // alone.
        val blended = if (bendCross.length() < 0.5) planeRef
            else (bendCross * keep + planeRef * (1 - keep)).normalized()
        val cross = if (blended.length() >= 0.5) blended else planeRef
        val g = if (cross.length() >= 0.5) cross else parentW * bendAxis
        // The hinge is stored in the parent frame, so it stays valid next frame when the parent
        // has turned.
        hinge[key] = parentW.conj() * g

        val upQuat = (parentW.conj() * Quat.lookRotation(u, g, restDir, bendAxis))
            .normalized()
        // Bend about the hinge axis by the angle between the bones.
        val lowQuat = Quat.axisAngle(bendAxis, bend.coerceIn(0.0, MAX_BEND))
        return upQuat to lowQuat
    }

    /** Re-solve one leg so its foot lands on a locked world position. */
    private fun lockLeg(
        left: Boolean, target: Vec3, fkA: HumanoidFK.Result,
        hipsW: Quat, local: HashMap<String, Quat>,
    ) {
        val u = if (left) "leftUpperLeg" else "rightUpperLeg"
        val lo = if (left) "leftLowerLeg" else "rightLowerLeg"
        val fo = if (left) "leftFoot" else "rightFoot"
        val sid = -Vec3.Y
        val bid = Vec3.X

        val hip = fkA.pos[u]!!
        val knee = fkA.pos[lo]!!
        val footW = fkA.rot[fo]!!
        val (m, end) = TwoBoneIK.solve(hip, target, knee, prop.upperLeg, prop.lowerLeg)
        val uv = m - hip
        val lv = end - m
        // Where the knee is nearly straight the cross product is noise, so
        // take the hinge from the FK upper leg instead.
        val k = if (Vec3.angle(uv, lv) < 0.035) fkA.rot[u]!! * bid else uv.cross(lv)
        val upQuat = Quat.lookRotation(uv, k, sid, bid)
        local[u] = (hipsW.conj() * upQuat).normalized()
        local[lo] = Quat.axisAngle(bid, Vec3.angle(uv, lv).coerceIn(0.0, MAX_BEND))
        val lowWNow = (upQuat * local[lo]!!)
        // Hold the foot pointing the way it left FK.
        local[fo] = clampAngle((lowWNow.conj() * footW).normalized(), 55.0)
    }

    // ── plumbing ──────────────────────────────────────────────────────

    private fun put(
        local: HashMap<String, Quat>, conf: HashMap<String, Float>,
        bone: String, q: Quat, c: Float, t: Double,
    ) {
        conf[bone] = c
        val prev = prevLocal[bone]
        val out = when {
            // The negated test also rejects a NaN confidence. A rejected bone holds its last
            // output, or identity the first time, and its filter is not advanced.
            !(c >= minVisibility) || !q.isFinite -> prev ?: Quat.IDENTITY
            !smoothing -> q
            else -> qf.getOrPut(bone) { OneEuroQuat(rotMinCutoff, rotBeta) }.filter(q, t)
        }
        local[bone] = out
        prevLocal[bone] = out
    }

    private fun filterRoot(q: Quat, t: Double): Quat {
        if (!smoothing) return q
        // The root rotation uses the root filter settings, copied every call so runtime
        // changes take effect.
        rootRotF.minCutoff = rootMinCutoff; rootRotF.beta = rootBeta
        return rootRotF.filter(q, t)
    }

    /**
     * Where the model *origin* is in camera space, to recover depth.
     *
     * Pinhole projection with focal length f (pixels, from [hfovDeg]) gives
     * each confident body keypoint two linear equations in the origin t:
     *
     *   f * (x_i + t.x) = (u_i - cx) * (z_i + t.z)
     *   f * (y_i + t.y) = (v_i - cy) * (z_i + t.z)
     *
     * They are solved in the least-squares sense via the normal equations.
     *
     * Returns null when fewer than four keypoints are confident, the system is
     * singular, or the depth is outside 0.3..30.
     */
    fun cameraTranslation(r: BlazePoseResult): Vec3? {
        // Pinhole focal length in pixels. Example: width 1280 at 60° gives 640 / tan 30° ≈ 1108.5.
        val f = r.w / 2.0 / tan(hfovDeg * PI / 360)
        val cxP = r.w / 2.0; val cyP = r.h / 2.0

        val A = DoubleArray(9); val b = DoubleArray(3); var n = 0
        // Normal-equation rows:  Σ out⊗out * t = rhs
        fun row(o0: Double, o1: Double, o2: Double, rhs: Double) {
            A[0] += o0 * o0; A[1] += o0 * o1; A[2] += o0 * o2
            A[4] += o1 * o1; A[5] += o1 * o2; A[8] += o2 * o2
            b[0] += o0 * rhs; b[1] += o1 * rhs; b[2] += o2 * rhs
        }
        // Only body landmarks 11..32 are used.
        for (i in 11 until 33) {
            if (r.vis[i] < minVisibility) continue
            val u = r.imgX(i) - cxP; val v = r.imgY(i) - cyP
            val x = r.world[i * 3].toDouble()
            val y = r.world[i * 3 + 1].toDouble()
            val z = r.world[i * 3 + 2].toDouble()
            // out = (f, 0, -u):  out · t = rhs_x
            row(f, 0.0, -u, u * z - f * x)
            // out = (0, f, -v):  out · t = rhs_y
            row(0.0, f, -v, v * z - f * y)
            n++
        }
        // Four points give eight equations for three unknowns.
        if (n < 4) return null
        // Only the upper triangle was accumulated, and the matrix is symmetric.
        A[3] = A[1]; A[6] = A[2]; A[7] = A[5]
        val t = solve3(A, b) ?: return null
        return t.takeIf { it.z > 0.3 && it.z < 30.0 }
    }

    private fun solve3(m: DoubleArray, b: DoubleArray): Vec3? {
        fun det3(a: DoubleArray) = a[0] * (a[4] * a[8] - a[5] * a[7]) -
            a[1] * (a[3] * a[8] - a[5] * a[6]) + a[2] * (a[3] * a[7] - a[4] * a[6])
        // Cramer's rule: each component is the determinant with one column replaced by b, divided
        // by d.
        val d = det3(m); if (abs(d) < 1e-12) return null
        fun rep(c: Int): Double {
            val q = m.copyOf(); q[c] = b[0]; q[3 + c] = b[1]; q[6 + c] = b[2]
            return det3(q) / d
        }
        return Vec3(rep(0), rep(1), rep(2))
    }

    private fun ema(old: Double, v: Double, a: Double) =
        if (old.isNaN()) v else old + (v - old) * a

    companion object {
        /** Extra pitch applied to the head rotation, radians. */
        var HEAD_PITCH_OFFSET = 0.0

        /** How long to hold the last pose through a full dropout. */
        private const val HOLD_SEC = 1.5

        // ── foot contact thresholds (height, horizontal speed), hysteretic ─
        private const val CONTACT_ON_H = 0.035
        private const val CONTACT_OFF_H = 0.070
        private const val CONTACT_ON_V = 0.35
        private const val CONTACT_OFF_V = 0.70

        /** Cap on the elbow / knee bend. */
        val MAX_BEND = Math.toRadians(160.0)

        /** Bend range over which the hinge blends from the seed to the bend-plane normal. */
        private val BEND_FADE_LO = Math.toRadians(8.0)
        private val BEND_FADE_HI = Math.toRadians(25.0)

        /** Limits [q]'s rotation angle to [maxDeg] degrees along the shortest arc. */
        fun clampAngle(q: Quat, maxDeg: Double): Quat {
            val u = q.canonical()
            val th = u.angle()
            val m = Math.toRadians(maxDeg)
            // Example: a 100° rotation with a 80° cap slerps 0.8 of the way from identity, which
            // gives 80°.
            if (th <= m) return u
            return Quat.slerp(Quat.IDENTITY, u, m / th)
        }
    }
}
