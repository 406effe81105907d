/*
 * Builds a demo project in which a PuppetKind.CAT puppet walks along a curve while a sun made of
 * parts moves on a circular path. It also offers environment-variable hooks that retime, seek,
 * select or edit those paths on a live editor. create fills the layers and frames and moves the
 * puppet. It then records both paths through an EditorState and resets playback and updatedAt.
 * apply looks up the first Items-target and first Puppet-target paths, as create produces them,
 * and skips hooks whose path is missing.
 */
package com.dorviren.jointo

import kotlin.math.cos
import kotlin.math.sin

object SunPathDemo {

    const val ID = "sun-path-demo"

    fun create(store: ProjectStore): Project {
        val p = Project(
            ID, tr("Güneşi döndür"),
            1280, 720, 12,
            "MP4", 0xFFBFE8FF.toInt(),
            Scene.MEADOW.res
        )
        p.layers[0].name = tr("Güneş")
        p.layers.add(Layer(tr("Kukla")))
        // Frame 0 needs an item list for the new layer before index 1 is read below.
        p.frames[0].layers.add(arrayListOf())

        val sun = p.frames[0].layers[0]
        val cx = 330f; val cy = 170f
        // Sun rays around the disc
        for (i in 0 until 8) {
            // Eight rays spaced π/4 apart run from radius 70 to 98 around (330, 170). For example,
            // i=0 spans x 400 to 428 at y 170.
            val a = i * Math.PI / 4
            val co = cos(a).toFloat(); val s = sin(a).toFloat()
            sun.add(Part(PartKind.CAPSULE,
                floatArrayOf(cx + co * 70f, cy + s * 70f, cx + co * 98f, cy + s * 98f, 7f),
                0xFFFFB547.toInt(), shadow = false))
        }
        sun.add(Part(PartKind.ELLIPSE, floatArrayOf(cx, cy, 58f, 58f, 0f), 0xFFFFD23F.toInt(),
            0xFFFF9F1C.toInt(), 5f))

        p.frames[0].layers[1].addAll(Puppets.build(PuppetKind.CAT, p))

        val st = EditorState(p, store)
        val root = p.rig.puppets[0].root

        // Every frame's root offset shifts 300 to the left. This happens before the root position
        // is read, so the curve starts where the puppet now stands.
        for (f in p.frames) { val o = f.pose.offsetOf(root); f.pose.setOffset(root, o[0] - 300f, o[1]) }

        val r = st.puppetRootAt(0, 0)!!
        val ps = PathShape(PathKind.CURVE); ps.sx = r[0]; ps.sy = r[1]
        ps.h0x = 170f; ps.h0y = -150f
        // nodes holds an end point 560 right of and 20 below the root, followed by the same 170,
        // -150 pair given to the start handle.
        ps.nodes = floatArrayOf(r[0] + 560f, r[1] + 20f, 170f, -150f)
        val curve = ps
        val gh = Templates.motionScale(p, p.rig.puppets[0]).second
        // The frame count comes from the curve's polyline length and the puppet's motion scale, at
        // walking gait and normal pace.
        val n = PathMotion.suggestFrames(PathGeom.length(curve.polyline()), gh, PathGait.WALK,
            PathPace.NORMAL)
        st.applyPathRec(MotionPath(MotionPath.newId(), PathTarget.Puppet(0), curve,
            PathGait.WALK, PathPace.NORMAL, true, PathTurn.FACE, 0, n))

        // Each sun part is referenced by its index plus a signature of the element, so the target
        // covers every item in the sun list of layer 0.
        val refs = sun.indices.map { ItemRef(it, MotionPaths.sig(sun[it])) }
        val sunT = PathTarget.Items(p.layers[0].id, refs)
        val a = st.pathAnchor(sunT, 0)!!
        // The circle starts at the sun's anchor, centres on (640, 560) and sweeps a full 360°
        // clockwise. It is recorded with 0 and 48 where the walk used 0 and n.
        val circle = PathShape(PathKind.CIRCLE).also {
            it.sx = a[0]; it.sy = a[1]
            it.cx = 640f; it.cy = 560f; it.deg = 360f; it.cw = true
        }
        st.applyPathRec(MotionPath(MotionPath.newId(), sunT, circle, PathGait.GLIDE, PathPace.NORMAL,
            false, PathTurn.NONE, 0, 48, true))
        st.playing = false
        st.frameIndex = 0
        // Playback stops at frame 0, and updatedAt is zeroed rather than left at whatever the
        // recorded edits set.
        p.updatedAt = 0L
        return p
    }

    // Debug hooks driven by environment variables.
    fun apply(state: EditorState) {
        val env = System.getenv()
        val sun = state.project.paths.firstOrNull { it.target is PathTarget.Items }
        val cat = state.project.paths.firstOrNull { it.target is PathTarget.Puppet }
        // Retiming passes the path's from unchanged with the given number, and begin/end bracket
        // the single retime call.
        env["JOINTO_SUNPATH_STRETCH"]?.toIntOrNull()?.let { f ->
            sun?.let { state.beginPathRetime(it.id)
                state.retimePath(it.id, it.from, f); state.endPathRetime() } }
        env["JOINTO_SUNPATH_FRAME"]?.toIntOrNull()?.let { state.seek(it) }
        // Only the variable's presence matters; its value is ignored.
        if (env["JOINTO_SUNPATH_SEL"] != null)
            state.selPath = state.project.paths.firstOrNull { it.target is PathTarget.Items }?.id
        when (env["JOINTO_SUNPATH_EDIT"]) {
            "circle" -> sun?.let { state.editPath(it.id) }
            "curve" -> cat?.let { state.editPath(it.id) }
            "new-ellipse" -> {
                // Switches to the transform tool on layer 0. If path mode starts, it presses and
                // releases at one point offset 260, 160 from pathFull's first two values, with 8
                // as the third argument.
                state.tool = Tool.TRANSFORM; state.layerIndex = 0
                if (state.startPathModeForLayer(0)) {
                    state.setPathKind(PathKind.ELLIPSE)
                    state.pathFull()?.let { full ->
                        state.pathDown(full[0] + 260f, full[1] + 160f, 8f)
                        state.pathUp(full[0] + 260f, full[1] + 160f, 8f)
                    }
                }
            }
            else -> Unit
        }
        // Playback is forced off last, after any seek or edit above.
        state.playing = false
    }
}
