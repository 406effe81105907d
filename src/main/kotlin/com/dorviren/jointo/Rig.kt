package com.dorviren.jointo

/**
 * A *rig* is how you turn a flat picture into something you can pose.
 * It is a kind of stick figure drawn through the picture:
 *
 *   - The **skeleton** is a list of [Bone]s. Each bone is a straight length
 *     with a HEAD and a TAIL. Bones know which bone they hang off, so turning
 *     a shoulder swings the whole arm below it. (Bones are listed parents
 *     first, which is also a valid order to move things in.)
 *   - A bone sticks to part of the picture. [Pose] paints that part.
 */
class Rig(
    /** All the bones, in order, so a mother bone is always first. */
    val bones: MutableList<Bone> = ArrayList(),
    /** Kind of figure this is, e.g. `humanoid`. */
    var kind: String = "",
    /** Each little group of bones, one per figure. */
    val groups: MutableList<RigGroup> = ArrayList()
) {
    /** A full copy of the rig. Each [Bone] is copied too, and each group
     *  (with its animation) is rebuilt, keeping its id and skin. */
    fun copyRig(): Rig = Rig(
        bones.map { it.copyBone() }.toMutableList(), kind,
        groups.map {
            // The constructor draws a fresh id from Ids.next(), so the old id is set back
            // afterwards and the copy keeps the same identity.
            RigGroup(it.name, it.start, it.count, it.kind, it.scale, it.look).also { g ->
                g.anim = it.anim?.copy(); g.id = it.id; g.skin = it.skin
            }
        }.toMutableList()
    )

    /** The groups to show as "puppets". This is [groups] if they are there.
     *  A rig without groups whose kind is `humanoid` and that has at least
     *  10 bones is treated as one figure made of its first 10 bones;
     *  otherwise there are none. */
    val puppets: List<RigGroup>
        get() = when {
            groups.isNotEmpty() -> groups
            // This fallback group is built anew on every read, so it gets a new id each time and
            // nothing set on it is kept.
            kind == "humanoid" && bones.size >= 10 -> listOf(RigGroup("", 0, 10))
            else -> emptyList()
        }

    /** Which group a bone is in, or -1. */
    fun groupOf(b: Int) = puppets.indexOfFirst { it.contains(b) }


    /** The root of the bone's own skeleton: the first bone on its parent
     *  chain (a root is its own root, -1 stays -1). The walk stops after
     *  512 steps so a broken parent chain cannot loop forever. */
    fun rootOf(b: Int): Int {
        // A b of -1 fails i >= 0 and is returned without indexing bones.
        var i = b; var guard = 0
        // guard++ runs only while a parent exists, so at most 512 steps are taken; after that the
        // bone reached is returned even if it still has a parent.
        while (i >= 0 && bones[i].parent >= 0 && guard++ < 512) i = bones[i].parent
        return i
    }
}
