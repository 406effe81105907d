/*
 * Holds the saved user motions as Compose state backed by one JSON file, and converts between a
 * puppet's frames and those motions. save, remove and rename each call load first, so the file is
 * read before the whole list is written back to it. capture stores offsets divided by the puppet's
 * scale, and apply multiplies them by the target puppet's scale before passing the poses to
 * Templates.applyPoses.
 */
package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.UUID
import org.json.JSONArray

object UserMotions {

    var list by mutableStateOf(emptyList<UserMotion>())
        private set
    /**
     * load skips its work when this matches the current path, and the path is set before reading,
     * so a failed read leaves an empty list that is not retried for the same path.
     */
    @Volatile private var loadedFrom: String? = null

    private val dir get() = File(AppDirs.data, "motions")
    private val file get() = File(dir, "motions.json")

    fun load() {
        if (loadedFrom == file.path) return
        loadedFrom = file.path
        list = runCatching {
            val a = JSONArray(file.readText())
            (0 until a.length()).map { UserMotion.fromJson(a.getJSONObject(it)) }
        }.getOrDefault(emptyList())
    }

    /** Seçili kuklanın [from..to] aralığındaki pozlarından (yürüdüğü mesafeyle
     * birlikte) bir hareket oluşturur. Hiç pozu yoksa null. */
    fun capture(p: Project, g: Int, from: Int = 0, to: Int = p.frames.size - 1, name: String): UserMotion? {
        val grp = p.rig.puppets.getOrNull(g) ?: return null
        val lo = from.coerceIn(0, p.frames.size - 1)
        val hi = to.coerceIn(lo, p.frames.size - 1)
        // Dividing offsets by this scale makes stored distances independent of puppet size; a
        // scale at or below 1e-4 is treated as 1 so the division stays finite.
        val k = Templates.motionScale(p, grp).first.let { if (it > 1e-4f) it else 1f }
        val o0 = p.frames[lo].pose.offsetOf(grp.root)
        val poses = ArrayList<Pose>()
        for (fi in lo..hi) {
            val fp = p.frames[fi].pose
            val ang = LinkedHashMap<Int, Float>()
            val sx = LinkedHashMap<Int, Float>()
            for (i in 0 until grp.count) {
                // Bone keys are made relative to the puppet's first bone, and default values
                // (angle 0, sx 1) are left out.
                fp.angles[grp.start + i]?.takeIf { it != 0f }?.let { ang[i] = it }
                fp.sx[grp.start + i]?.takeIf { it != 1f }?.let { sx[i] = it }
            }
            val o = fp.offsetOf(grp.root)
            // Example: the root at x=10 on the first frame and x=30 here, with k=2, stores dx=10.
            val pose = Pose((o[0] - o0[0]) / k, (o[1] - o0[1]) / k, ang,
                LinkedHashMap(), sx)
            // A frame held for 3 yields three copies, and a hold of 0 or less still yields one.
            repeat(p.frames[fi].hold.coerceAtLeast(1)) { poses.add(pose.copyPose()) }
        }
        if (poses.isEmpty()) return null
        return UserMotion("um" + java.util.UUID.randomUUID().toString().take(8), name,
            grp.count, grp.kind == "humanoid", p.fps, poses)
    }

    /** Hareket, bu kuklanın yapısına uyuyor mu (kemik sayısı). */
    fun fits(m: UserMotion, p: Project, g: Int): Boolean =
        p.rig.puppets.getOrNull(g)?.count == m.bones

    /** Hareketi seçili kuklaya uygular (mesafesi bu kuklanın büyüklüğüyle
     * ölçeklenir). */
    fun apply(p: Project, m: UserMotion, from: Int, replace: Boolean, g: Int): Int {
        val grp = p.rig.puppets.getOrNull(g) ?: return from
        // Example: a stored dx of 10 on a puppet whose scale is 3 becomes 30.
        val s = Templates.motionScale(p, grp).first
        val poses = m.poses.map { it.copyPose().also { q -> q.dx = it.dx * s; q.dy = it.dy * s } }
        return Templates.applyPoses(p, from, poses, replace, g)
    }

    @Synchronized fun save(m: UserMotion) {
        load(); list = list + m; write()
    }

    @Synchronized fun remove(id: String) {
        load(); list = list.filterNot { it.id == id }; write()
    }

    @Synchronized fun rename(id: String, name: String) {
        load()
        list.firstOrNull { it.id == id }?.let { it.name = name }
        list = list.toList(); write()
    }

    private fun write() {
        dir.mkdirs()
        val tmp = File(dir, "motions.tmp")
        AtomicFiles.replace(tmp, file, JSONArray().also { a ->
            list.forEach { a.put(it.toJson()) }
        }.toString())
    }
}
