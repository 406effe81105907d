package com.dorviren.jointo.scene3d

import com.dorviren.jointo.Assets3DDirs
import com.dorviren.jointo.scene3d.mocap.HumanoidClip
import com.dorviren.jointo.scene3d.mocap.HumanoidPose
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Glue from the mocap library to the compositor: live pose slots, .j3m persistence,
 * and conversion into the HumanPose the renderer consumes.
 */
object MocapBridge {
    /** Live poses, keyed by id. */
    val live = ConcurrentHashMap<String, HumanPose>()

    /** Change counter for [live]. */
    @Volatile var liveSeq = 0

    private fun com.dorviren.jointo.scene3d.mocap.Quat.toQuat() = Quat(x.toFloat(), y.toFloat(), z.toFloat(), w.toFloat())

    /**
     * Map a clip frame onto a HumanPose. Each joint's local rotation is applied in its
     * PARENT's world frame; fingers, eyes and jaw are not written to [out].
     */
    fun toHumanPose(p: HumanoidPose, hipRef: Float, out: HumanPose = HumanPose()): HumanPose {
        // out may be reused across frames, so clear it before writing.
        out.clear()
        val world = arrayOfNulls<Quat>(HumanBone.entries.size)
        for (b in HumanBone.entries) {
            // Relies on HumanBone.entries listing each parent before its children. Otherwise the
            // parent slot is still null and the local rotation is taken as world.
            val parentW = b.parentBone?.let { world[it.ordinal] }
            val local = if (b == HumanBone.HIPS) p.rootRot.toQuat()
            else p.local[b.id]?.toQuat() ?: Quat()
            // Normalising at each step stops rounding drift from growing down long chains.
            val w = if (parentW == null) local else (parentW * local).normalized()
            world[b.ordinal] = w
            // Skipped bones still get a world entry so their children can chain from it.
            if (!b.isFinger && b !== HumanBone.LEFT_EYE && b !== HumanBone.RIGHT_EYE && b !== HumanBone.JAW)
                out.rot[b.ordinal] = w
        }
        // Root displacement scaled by the reference hips height (at least 0.3).
        val h = hipRef.coerceAtLeast(0.3f)
        // The result is in hip-height units, e.g. root y 0.95 with h 0.95 gives 1.0.
        out.hips = Vec3(p.root.x.toFloat() / h, p.root.y.toFloat() / h, p.root.z.toFloat() / h)
        return out
    }

    fun loadClip(f: File): HumanoidClip = HumanoidClip.fromJson(JSONObject(f.readText()))

    fun saveClip(projectId: String, clip: HumanoidClip): File {
        // The millisecond timestamp gives each save its own file.
        val f = File(Assets3DDirs.models, "$projectId-mocap-${System.currentTimeMillis()}.j3m")
        f.writeText(clip.toJson().toString()); return f
    }
}
