/*
 * Holds the editable state of one path being drawn for a target: a PathShape plus
 * Compose-observable motion settings, with defaults taken from the shared companion values at
 * construction. Writes through kind and pts, and calls to touch(), bump rev so readers of rev can
 * react; direct changes to shape do not bump it. spec() folds the settings into a PathSpec and
 * applies the target-dependent rules.
 */
package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * A new edit reuses the gait, pace, smooth and face of the shared last spec, and the shape starts
 * with lastKind.
 */
class PathEdit(val target: PathTarget, gait: PathGait = last.gait) {
    var shape = PathShape(lastKind)
    var kind: PathKind
        get() = shape.kind
        set(v) { shape.kind = v; rev++ }
    var pts: FloatArray
        get() = shape.pts
        set(v) { shape.pts = v; rev++ }
    /** Rota hazir mi (shape.ready). */
    val hasPath: Boolean get() = shape.ready
    /** Degisiklik sayaci: Compose state'i olarak okunur; kind/pts degisince ve touch() ile artar. */
    var rev by mutableIntStateOf(0)
    /** Puppet olmayan hedef hep GLIDE ile baslar. */
    var gait by mutableStateOf(if (target is PathTarget.Puppet) gait else PathGait.GLIDE)
    var pace by mutableStateOf(last.pace)
    var frames by mutableIntStateOf(0)
    var smooth by mutableStateOf(last.smooth)
    var face by mutableStateOf(last.face)
    var turn by mutableStateOf(false)
    var append by mutableStateOf(false)
    var loop by mutableStateOf(false)
    var scale by mutableFloatStateOf(1f)
    var editId: String? = null
    var editFrom = -1

    // Cizim/surukleme jesti durumu
    internal var mode = 0
    internal var dragIdx = -1
    internal val raw = ArrayList<Float>()
    internal var downX = 0f
    internal var downY = 0f
    internal var endFrom: FloatArray? = null
    internal var lastDownAt = 0L
    internal var lastDownX = Float.NaN
    internal var lastDownY = Float.NaN
    internal var ratio = 0.6f

    /** Puppet hedefinin g degeri, puppet degilse -1. */
    val puppet: Int
        get() = (target as? PathTarget.Puppet)?.g ?: -1

    val isPuppet: Boolean
        get() = target is PathTarget.Puppet

    /** Donus rota tegetini izler mi: puppet olmayan hedefte veya yuvarlak sekilde. */
    val turnTangent: Boolean
        get() = !isPuppet || shape.kind.round

    /**
     * Settings that do not apply are masked. Face only counts for a puppet whose turning does not
     * follow the tangent, turn only when it does, loop only on a closed shape, and scale is forced
     * to 1 for puppets. For example, a puppet on a round kind gets face false and turn as set.
     */
    fun spec(): PathSpec = PathSpec(
        gait,
        pace,
        frames,
        smooth,
        isPuppet && !turnTangent && face,
        append,
        turnTangent && turn,
        loop && shape.closed,
        if (isPuppet) 1f else scale
    )

    fun touch() {
        rev++
    }

    /**
     * Shared across all instances; the values are read only when a PathEdit is created.
     */
    companion object {
        var last = PathSpec()
        var lastKind = PathKind.FREE
    }
}
