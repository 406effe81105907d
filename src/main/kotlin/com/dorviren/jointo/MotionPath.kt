package com.dorviren.jointo

import org.json.JSONObject
import java.util.UUID

/**
 * Tek bir hareket yolu: kime ait (target), nasıl yürüyor (PathSpec), hangi yola uyuyor
 * (shape), parkurun neresinde oturuyor (from/len).
 */
class MotionPath(
    val id: String,
    var target: PathTarget,
    var shape: PathShape,
    var gait: PathGait = PathGait.GLIDE,
    var pace: PathPace = PathPace.NORMAL,
    var smooth: Boolean = true,
    /** Parkurda bu yolu yürürken karakterin dönüşü. */
    var turn: PathTurn = PathTurn.NONE,
    var from: Int = 0,
    var len: Int = 2,
    var loop: Boolean = false,
    var scale: Float = 1f,
    var app: Boolean = false,
) {
    /**
     * Null when there is no extra data. copyPath deep-copies it through a JSON string round trip.
     */
    var extra: JSONObject? = null

    /**
     * Computed as from + len. For example, from 3 and len 2 give 5.
     */
    val end get() = from + len
    /**
     * turn holds a single value, so face and turn are never both true. append is always
     * false here.
     */
    fun spec() = PathSpec(gait, pace, len, smooth,
        face = turn == PathTurn.FACE,
        append = false,
        turn = turn == PathTurn.TANGENT,
        loop = loop,
        scale = scale)

    /**
     * Kopya üretir — shape ve extra yeni nesnelere kopyalanır, böylece kopyada yapılan
     * değişiklikler orijinali etkilemez.
     */
    fun copyPath(id: String = this.id): MotionPath = MotionPath(
        id = id, target = target.let { if (it is PathTarget.Puppet) PathTarget.Puppet(it.g) else it },
        shape = shape.copy(), gait = gait, pace = pace,
        smooth = smooth, turn = turn, from = from, len = len, loop = loop,
        scale = scale, app = app
    ).also { c -> extra?.let { c.extra = JSONObject(it.toString()) } }

    /**
     * The first 7 characters of a UUID string are hex digits, so ids are always "p" plus 7 hex
     * digits.
     */
    companion object {
        /** Yeni bir MotionPath için benzersiz bir kısa id üret. */
        fun newId(): String = "p" + UUID.randomUUID().toString().take(7)
    }
}
