/*
 * Builds 3D scene projects and edits their SceneModel. create makes a Project with a 3D layer and
 * a flat layer, attaches a SceneModel linked to the 3D layer, can apply a catalog place, and then
 * bakes key animation. applyPlace, addObject and addActor change the model and then call touch.
 * assignClip edits one actor's clip list directly.
 */
package com.dorviren.jointo.scene3d

import com.dorviren.jointo.KeyAnim
import com.dorviren.jointo.Layer
import com.dorviren.jointo.Project
import com.dorviren.jointo.tr
import com.dorviren.jointo.trf
import java.util.UUID

/**
 * 3B sahneli projeleri kurar ve sahneye yer, nesne, aktör ve klip ekler.
 */
object Scene3DProject {

    fun create(
        name: String = tr("3B sahne"), place: String? = "place.camp",
        w: Int = 1920, h: Int = 1080, fps: Int = 24, seconds: Float = 10f,
    ): Project {
        val l3d = Layer(tr("3B sahne"))
        val flat = Layer(trf("Katman %d", 1))
        val p = Project(
            id = UUID.randomUUID().toString(), name = name, width = w, height = h, fps = fps, format = "MP4",
            bgImage = "res:scene_meadow", layers = mutableListOf(l3d, flat), duration = seconds,
        )
        // The scene stores the 3D layer's id, which links the model to that layer.
        p.scene3d = SceneModel().also { it.layer = l3d.id }
        // If the place id is not in the catalog, byId returns null and the scene keeps its default
        // place.
        if (place != null) Catalog3D.byId(place)?.let { applyPlace(p.scene3d!!, it) }
        KeyAnim.bake(p); return p
    }

    fun applyPlace(m: SceneModel, place: Catalog3D.Item) {
        // Old objects are cleared first, so a place replaces the current objects instead of adding
        // to them.
        m.place.objects.clear(); m.place.id = place.id
        val g = place.ground
        // A place with no ground gets GroundModel("none"); the previous ground is not kept.
        m.place.ground = if (g != null) GroundModel(g.kind, g.radius, g.color) else GroundModel("none")
        place.objects.forEach { po ->
            val item = Catalog3D.byId(po.ref) ?: return@forEach
            // Objects whose ref is missing from the catalog are skipped, and each position is
            // copied into a new Vec3.
            m.place.objects.add(ObjectModel(src = item.src, name = item.name, pos = Vec3(po.pos.x, po.pos.y, po.pos.z), yaw = po.yaw, scale = po.scale))
        }
        // An empty preset leaves the current light unchanged.
        if (place.lightPreset.isNotEmpty()) m.light.preset = place.lightPreset
        place.camera?.let {
            // The array is read as yaw, pitch, dist; a shorter array leaves these unchanged, but
            // the look-at point is still reset.
            if (it.size >= 3) { m.camera.yaw = it[0]; m.camera.pitch = it[1]; m.camera.dist = it[2] }
            m.camera.at = Vec3(0f, 0.7f, 0f)
        }
        m.touch()
    }

    fun addObject(m: SceneModel, item: Catalog3D.Item, at: Vec3, yaw: Float = 0f): ObjectModel {
        val o = ObjectModel(src = item.src, name = item.name, pos = at, yaw = yaw)
        m.place.objects.add(o); m.touch(); return o
    }

    fun addActor(m: SceneModel, item: Catalog3D.Item, at: Vec3, yaw: Float? = null): ActorModel {
        val face = yaw ?: run { // verilmezse kameranın yaw açısı (-180..180 aralığına indirilmiş) kullanılır
            val cy = Math.toRadians(m.camera.yaw.toDouble())
            // Camera yaw 270 gives atan2(sin, cos) = -90 degrees.
            Math.toDegrees(kotlin.math.atan2(kotlin.math.sin(cy), kotlin.math.cos(cy))).toFloat()
        }
        val a = ActorModel(src = item.src, name = uniqueName(m, item.name), pos = at, yaw = face)
        m.actors.add(a); m.touch(); return a
    }

    private fun uniqueName(m: SceneModel, base: String): String {
        // The first free suffix from 2 is used: if "Bear" and "Bear 2" exist, the result is "Bear
        // 3".
        if (m.actors.none { it.name == base }) return base
        var i = 2
        while (m.actors.any { it.name == "$base $i" }) i++
        return "$base $i"
    }

    /** Bir klibi kesişmeyecek şekilde ekler; çakıştığı klibin kuyruğunu kısaltır. */
    fun assignClip(a: ActorModel, motion: Catalog3D.Item, start: Float, duration: Float? = null): ClipModel {
        val gltf = motion.src; val anim = motion.anim
        val m = Motions.get(gltf, anim)
        // A motion with no loaded data is treated as 2 seconds long.
        val natural = m?.duration ?: 2.0f
        // döngülü hareket en az 3 sn sürer
        val dur = duration ?: if (motion.loop) kotlin.math.max(3f, kotlin.math.max(motion.duration, natural)) else natural.coerceAtLeast(0.3f)
        // An explicit duration is used as given; otherwise a looping motion 1.2 s long gets 3 s,
        // and a non-looping 0.2 s motion gets 0.3 s.
        val c = ClipModel(src = gltf, anim = anim, start = start, duration = dur, loop = motion.loop, name = motion.name)
        // A clip at 4 lasting 3 s removes clips that start from 4 up to just before 7.
        a.clips.removeAll { it.start >= start - 0.0001f && it.start < start + dur }
        // A clip that starts at 2 and runs past 4 is shortened to 2 s.
        a.clips.filter { it.start < start && it.end > start }.forEach { it.duration = start - it.start }
        a.clips.add(c); a.clips.sortBy { it.start }
        return c
    }
}
