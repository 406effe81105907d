package com.dorviren.jointo

import com.dorviren.jointo.scene3d.ActorModel
import com.dorviren.jointo.scene3d.HumanBone
import com.dorviren.jointo.scene3d.SceneModel
import com.dorviren.jointo.scene3d.Vec3

/**
 * Turns bone of actor by rad about one of the ring axes (x, y or z) and keys the result at the
 * playhead. The bone's rotation key is Euler degrees (x, y, z); the turn is added to the channel of
 * the axis, starting from the bone's key at the playhead (none yet: 0, 0, 0). The caller takes the
 * undo snapshot once per drag.
 */
internal fun rotateBone(st: EditorState, scene: SceneModel, actor: ActorModel, bone: HumanBone, axis: Vec3, rad: Float) {
    if (scene.actor(actor.id) == null) return
    val cur = actor.tracks[ActorModel.boneTrack(bone)]?.valueAt(st.time)
    val e = floatArrayOf(cur?.getOrNull(0) ?: 0f, cur?.getOrNull(1) ?: 0f, cur?.getOrNull(2) ?: 0f)
    val deg = Math.toDegrees(rad.toDouble()).toFloat()
    e[0] += axis.x * deg; e[1] += axis.y * deg; e[2] += axis.z * deg
    st.s3KeyBone(actor, bone, e, false)
}
