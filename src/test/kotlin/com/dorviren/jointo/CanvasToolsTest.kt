package com.dorviren.jointo

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The studio's Pose, Camera, Transform, Bind and Picker tools, each run through the canvas's begin / move / end. */
class CanvasToolsTest {
    private fun robo() = EditorState(Templates.create(TemplateKind.ROBO, "Robo", Aspect.LANDSCAPE, 12, -1, null), ProjectStore())

    /** A press at [a], a drag through the middle to [b], a release: what the canvas gesture does. */
    private fun EditorState.drag(a: FloatArray, b: FloatArray) {
        begin(a[0], a[1], 12f)
        move((a[0] + b[0]) / 2f, (a[1] + b[1]) / 2f); move(b[0], b[1])
        end()
    }

    private fun EditorState.tail(b: Int) = RigMath.tailWorld(project.rig, mats()!!, b)
    private fun EditorState.head(b: Int) = RigMath.headWorld(project.rig, mats()!!, b)
    private fun at(p: FloatArray, dx: Float, dy: Float) = floatArrayOf(p[0] + dx, p[1] + dy)
    private fun assertAt(want: FloatArray, got: FloatArray, tol: Float = 0.5f) {
        assertEquals(want[0], got[0], tol); assertEquals(want[1], got[1], tol)
    }

    @Test
    fun poseToolLiftsAnArmKeepsAPinnedFootAndKeysThePose() {
        val st = robo(); st.tool = Tool.POSE
        val g = st.project.rig.puppets[0]
        val arm = g.start + 4; val hand = g.start + 5; val foot = g.start + 7
        // Uçtan çek: the hand follows the pointer above the shoulder, the elbow bends; one undo step.
        st.poseMode = PoseMode.IK
        val h0 = st.tail(hand); val up = at(st.head(arm), 60f, -100f)
        st.drag(h0, up)
        assertAt(up, st.tail(hand))
        st.undo()
        assertAt(h0, st.tail(hand), 0.01f)
        // Sabitle: a tap pins the foot; the body dragged by its root leaves the foot where it was.
        st.poseMode = PoseMode.PIN
        val f0 = st.tail(foot)
        st.begin(f0[0], f0[1], 12f); st.end()
        assertTrue(foot in st.pins)
        val r0 = st.head(g.root)
        st.drag(r0, at(r0, 30f, 20f))
        assertAt(at(r0, 30f, 20f), st.head(g.root))
        assertAt(f0, st.tail(foot))
        // Key mode with Record on: the arm lifted at 4 s is a key there, and the frames play toward it.
        st.keyMode = true; st.duration = 5f; st.record = true
        st.seek(0); st.keyAll()
        st.time = 4f; st.frameIndex = st.project.frameAt(4f)
        st.poseMode = PoseMode.CHAIN
        val e0 = st.tail(arm); val lifted = at(st.head(arm), 0f, -90f)
        st.drag(e0, lifted)
        val key = st.project.tracks.first { it.isBone && it.bone == arm }.keyNear(4f, 0.01f)!!
        assertEquals(st.frame.pose.angles[arm]!!, key.v[0], 0.01f)
        val a = st.project.frames
        assertNotEquals(a[st.project.frameAt(3f)].pose.angles[arm], a[st.project.frameAt(4f)].pose.angles[arm])
    }

    @Test
    fun cameraToolPansZoomsAndTurnsTheExportedFrame() {
        val st = robo(); st.tool = Tool.CAMERA
        val w = st.project.width.toFloat(); val h = st.project.height.toFloat()
        assertFalse(st.hasCamera())
        // Inside the frame: a pan.
        st.drag(floatArrayOf(w / 2, h / 2), floatArrayOf(w / 2 + 100f, h / 2 + 50f))
        assertTrue(st.hasCamera())
        assertAt(floatArrayOf(100f, 50f), st.cameraCorners())
        // A corner drawn halfway to the centre: zoom 2.
        val c = st.cameraCorners(); val mid = framePt(c, .5f, .5f)
        st.drag(floatArrayOf(c[4], c[5]), floatArrayOf((c[4] + mid[0]) / 2f, (c[5] + mid[1]) / 2f))
        assertEquals(2f, KeyAnim.cameraAt(st.project, st.time)!![2], 0.01f)
        // The rotate handle taken a quarter turn round the centre.
        val rh = st.cameraRotateHandle(12f)
        st.drag(rh, floatArrayOf(mid[0] - (rh[1] - mid[1]), mid[1] + (rh[0] - mid[0])))
        assertEquals(90f, KeyAnim.cameraAt(st.project, st.time)!![3], 0.1f)
        // The export shows that frame; each drag was one undo step.
        assertTrue(Renderer.cameraFrame(st.project, st.time)!!.contentEquals(st.cameraCorners()))
        st.undo()
        assertEquals(0f, KeyAnim.cameraAt(st.project, st.time)!![3], 0.01f)
    }

    @Test
    fun transformToolMovesAndScalesTheActiveLayer() {
        val st = robo(); st.tool = Tool.TRANSFORM; st.layerIndex = 0
        val id = st.project.layers[0].id
        val b = st.layerBounds(0)!!
        st.drag(floatArrayOf(b.centerX(), b.centerY()), floatArrayOf(b.centerX() + 80f, b.centerY() - 40f))
        val xf = KeyAnim.layerAt(st.project, id, st.time)!!
        assertEquals(80f, xf[0], 0.01f); assertEquals(-40f, xf[1], 0.01f)
        // A corner drawn out to twice its distance from the pivot doubles the layer.
        val corner = floatArrayOf(b.right, b.bottom).also { st.layerMatrix(0)!!.mapPoints(it) }
        val pv = floatArrayOf(st.project.width / 2f + 80f, st.project.height / 2f - 40f)
        st.drag(corner, floatArrayOf(2 * corner[0] - pv[0], 2 * corner[1] - pv[1]))
        assertEquals(2f, KeyAnim.layerAt(st.project, id, st.time)!![2], 0.01f)
    }

    @Test
    fun bindToolSticksADrawingToItsBoneAndPoseTurnsIt() {
        val st = robo(); st.layerIndex = 0
        val g = st.project.rig.puppets[0]
        val fore = g.start + 5
        // A stroke drawn beside the right forearm, and one beside the left forearm.
        fun strokeBy(b: Int): Stroke {
            val hd = st.head(b); val tl = st.tail(b)
            st.tool = Tool.BRUSH
            st.drag(floatArrayOf((hd[0] + tl[0]) / 2 + 6f, (hd[1] + tl[1]) / 2), floatArrayOf((hd[0] + tl[0]) / 2 + 20f, (hd[1] + tl[1]) / 2 + 10f))
            return st.frame.layers[0].last() as Stroke
        }
        val right = strokeBy(fore); val left = strokeBy(g.start + 3)
        // A tap binds the stroke under it; "Hepsini bağla" the rest, each where it is drawn.
        st.tool = Tool.BIND
        st.begin(left.pts[0], left.pts[1], 12f); st.end()
        assertEquals(g.start + 3, left.bone)
        val c0 = st.elementBounds(right).let { floatArrayOf(it.centerX(), it.centerY()) }
        st.bindAll()
        assertEquals(fore, right.bone)
        assertAt(c0, st.elementBounds(right).let { floatArrayOf(it.centerX(), it.centerY()) })
        // The Pose tool turns the forearm a quarter turn, and the stroke with it.
        st.tool = Tool.POSE; st.poseMode = PoseMode.CHAIN
        val hd = st.head(fore); val tl = st.tail(fore)
        st.drag(tl, floatArrayOf(hd[0] - (tl[1] - hd[1]), hd[1] + (tl[0] - hd[0])))
        val c1 = st.elementBounds(right)
        assertTrue(kotlin.math.hypot(c1.centerX() - c0[0], c1.centerY() - c0[1]) > 20f)
    }

    @Test
    fun pickerTakesTheColourUnderIt() {
        val st = robo(); st.layerIndex = 0
        // A thick red dot, then the picker on it with another colour chosen.
        st.tool = Tool.BRUSH; st.size = 40f; st.color = 0xFFE01010.toInt()
        st.begin(120f, 120f, 12f); st.end()
        st.color = 0xFF000000.toInt(); st.tool = Tool.PICKER
        st.begin(120f, 120f, 12f); st.end()
        assertEquals(0xFFE01010.toInt(), st.color)
    }
}
