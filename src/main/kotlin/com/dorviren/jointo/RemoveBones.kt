package com.dorviren.jointo

/**
 * Removes the bones [del] from [p] and renumbers everything that names a bone by index: the
 * bones' parents, the elements bound to a bone, every frame's pose entries, the bone and root
 * tracks and the rig groups. A child of a removed bone hangs off the nearest remaining ancestor
 * (or nothing), and so does an element bound to a removed bone. A group left without bones is
 * dropped together with the motion paths, camera follows and lip-sync clips that name it.
 * Records no undo step: callers wrap it in one.
 */
internal fun removeBones(p: Project, del: Set<Int>) {
    val old = p.rig.bones.toList()
    val gone = del.filter { it in old.indices }.toSet()
    if (gone.isEmpty()) return
    // New index of every bone; a removed bone maps to its nearest remaining ancestor's new index.
    val keep = IntArray(old.size)
    var n = 0
    for (i in old.indices) keep[i] = if (i in gone) -1 else n++
    fun map(b: Int): Int {
        var i = b; var guard = 0
        while (i >= 0 && i < old.size && i in gone && guard++ < 512) i = old[i].parent
        return if (i < 0 || i >= old.size || i in gone) -1 else keep[i]
    }

    val bones = old.indices.filter { it !in gone }.map { i ->
        val b = old[i]
        Bone(map(b.parent), b.hx, b.hy, b.tx, b.ty, b.min, b.max)
    }
    p.rig.bones.clear(); p.rig.bones.addAll(bones)

    for (f in p.frames) {
        for (l in f.layers) for (e in l) if (e.bone >= 0) e.bone = map(e.bone)
        val ps = f.pose
        // The offset of root 0 lives in dx/dy; when bone 0 goes, the new bone 0 takes its offset.
        val root0 = if (0 in gone) ps.offsets[keep.indexOfFirst { it == 0 }] else null
        fun <V> remap(m: MutableMap<Int, V>) {
            val moved = m.entries.filter { it.key !in gone && it.key in keep.indices }.map { keep[it.key] to it.value }
            m.clear(); moved.forEach { (k, v) -> m[k] = v }
        }
        remap(ps.angles); remap(ps.offsets); remap(ps.sx); remap(ps.sz); remap(ps.pins); remap(ps.st)
        if (0 in gone) {
            ps.dx = root0?.getOrNull(0) ?: 0f
            ps.dy = root0?.getOrNull(1) ?: 0f
            ps.offsets.remove(0)
        }
    }

    val tracks = p.tracks.toList()
    p.tracks.clear()
    for (t in tracks) {
        when {
            !t.isBone -> p.tracks += t
            t.bone >= 0 -> if (t.bone in keep.indices && t.bone !in gone) p.tracks += Track(keep[t.bone], t.keys, t.layer)
            else -> {
                val r = t.rootBone
                if (r in keep.indices && r !in gone) p.tracks += Track(Track.rootTrack(keep[r]), t.keys, t.layer)
            }
        }
    }

    val groups = p.rig.groups.toList()
    p.rig.groups.clear()
    var dropped = 0
    for ((gi, g) in groups.withIndex()) {
        val left = (g.start until g.start + g.count).filter { it in keep.indices && it !in gone }
        if (left.isEmpty()) {
            // Indices of the later groups shift down by one for every group dropped before them.
            val at = gi - dropped
            MotionPaths.removePuppet(p, at)
            CameraFollow.removePuppet(p, at)
            p.clips.removeAll { it.puppet == at }
            p.clips.forEach { if (it.puppet > at) it.puppet -= 1 }
            dropped++
            continue
        }
        p.rig.groups += RigGroup(g.name, keep[left.first()], left.size, g.kind, g.scale, g.look).also {
            it.anim = g.anim; it.id = g.id; it.skin = g.skin
        }
    }
}
