package com.dorviren.jointo

import org.json.JSONObject

/**
 * Content helpers the MCP tools share: frame ranges, the layer new content goes on, placing
 * elements on frames, bone names and camera keys.
 */
object McpContent {

    /** The humanoid puppet's bones, in bone order (local index 0..9). */
    val HUMANOID_BONES: List<String> = listOf(
        "torso", "head", "left_upper_arm", "left_forearm", "right_upper_arm", "right_forearm",
        "left_thigh", "left_shin", "right_thigh", "right_shin",
    )

    /** Bone names of puppet [g]: the humanoid names, else bone0..bone<n-1> (puppet-local). */
    fun boneNames(p: Project, g: Int): List<String> {
        val grp = p.rig.puppets[g]
        return if (grp.kind == "humanoid" && grp.count <= HUMANOID_BONES.size) HUMANOID_BONES.take(grp.count)
        else (0 until grp.count).map { "bone$it" }
    }

    /** Schema of a `frames` range: {from, to}, both inclusive. */
    val rangeSchema: JSONObject
        get() = S.obj("from" to S.int("first frame (default 0)", 0),
            "to" to S.int("last frame, inclusive (default the last frame)", 0))
            .put("description", "frame range {from,to} (default every frame)")

    /**
     * The placement properties every adding tool takes besides its own: the frame range and
     * the layer.
     */
    fun props(vararg p: Pair<String, JSONObject>): Array<Pair<String, JSONObject>> = arrayOf(*p,
        "frames" to rangeSchema,
        "layer" to S.str("existing layer id, name or index (default: a new layer)"),
        "layer_name" to S.str("name for the new layer"))

    /**
     * The frames of the `frames` argument {from, to}; every frame when it is absent. A missing
     * `to` runs to the last frame.
     */
    fun range(p: Project, a: JSONObject): IntRange {
        val r = a.optJSONObject("frames") ?: return p.frames.indices
        val from = McpTools.frameIdx(p, A.int_(r, "from") ?: 0)
        val to = McpTools.frameIdx(p, A.int_(r, "to") ?: (p.frames.size - 1))
        if (to < from) throw OpsError("frames: 'to' ($to) is before 'from' ($from)")
        return from..to
    }

    /**
     * The layer new content goes on: the `layer` argument when given; else the layer named
     * `layer_name` (or [name]) when one exists; else a new layer of that name, on top or, with
     * [back], behind every other layer. Every frame gets its list for a new layer.
     */
    fun layerFor(p: Project, a: JSONObject, name: String, back: Boolean): Int {
        A.str(a, "layer")?.let { return McpEd.layer(p, it) }
        val n = (A.str(a, "layer_name") ?: name).take(40)
        p.layers.indexOfFirst { it.name.equals(n, true) }.takeIf { it >= 0 }?.let { return it }
        val li = if (back) 0 else p.layers.size
        p.layers.add(li, Layer(n))
        // The frames' layer lists stay aligned with p.layers.
        for (f in p.frames) f.layers.add(li, mutableListOf())
        return li
    }

    /** Puts [els] on layer [li] of every frame in [frames]; the copies keep the elements' ids. */
    fun place(p: Project, li: Int, els: List<Element>, frames: IntRange) {
        for (fi in frames) {
            p.frames[fi].layers[li].addAll(els.map { it.copyElement() })
            p.frames[fi].rev++
        }
    }

    /**
     * Sets the camera key at time [t] s to the view [v] (x, y offset of the view centre from
     * the canvas centre, zoom, rotation) with [ease]; a key within half a frame is replaced.
     */
    fun putCameraKey(p: Project, t: Float, v: FloatArray, ease: Ease) {
        val tr = p.tracks.firstOrNull { it.isCamera }
            ?: Track(Track.CAMERA).also { p.tracks.add(it) }
        tr.keys.removeAll { kotlin.math.abs(it.t - t) <= 0.5f / p.fps }
        tr.keys.add(Key(t, v.copyOf(), ease))
        tr.sort()
    }
}
