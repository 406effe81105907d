/*
 * Builds a blank square project in an EditorState, opens the 3D layer with its camp, and adds a
 * character and the walk through s3AddItem, as the library rows do. It checks that the walk moves
 * the left thigh by evaluating the rig at two times. If OpenGL is available, it then exports an
 * MP4 and compares frame 3 with renders of the project with and without its scene3d. A second test
 * renders Scene3DViewport off-screen and sends a right-drag and a wheel scroll, checking that the
 * editing camera's yaw and distance change.
 */
package com.dorviren.jointo

import com.dorviren.jointo.scene3d.Catalog3D
import com.dorviren.jointo.scene3d.Gl3D
import com.dorviren.jointo.scene3d.HumanBone
import com.dorviren.jointo.scene3d.Scene3DEval
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Density
import org.jcodec.api.FrameGrab
import org.jcodec.common.io.NIOUtils
import org.jcodec.scale.AWTUtil
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import kotlin.math.abs

/** The studio's 3D layer: "3D scene add/edit", a character and the walk from the 3D library, play, MP4. */
class Scene3DStudioTest {
    @Test
    fun aWalkingCharacterIsAddedPlayedAndExportedToMp4() {
        val pr = Templates.create(TemplateKind.BLANK, "3B", Aspect.SQUARE, 12, -1, null)
        val st = EditorState(pr, ProjectStore())
        st.open3d()                                                        // the studio menu item
        assertTrue(st.is3dActive && pr.scene3d!!.place.objects.isNotEmpty(), "3D layer with the camp")
        // Rows of the library's 3D tab: a character, then the walk for the selected character.
        assertTrue(st.s3AddItem(Catalog3D.byId("char.kenney_b")!!))
        assertTrue(st.s3AddItem(Catalog3D.byId("motion.walk")!!))
        val sc = st.project.scene3d!!
        val actor = sc.actors.single()
        assertEquals(1, actor.clips.size)
        // Playing moves the legs: the thigh's direction differs between two frames.
        fun thigh(t: Float): com.dorviren.jointo.scene3d.Vec3 {
            val s = Scene3DEval.actorAt(sc, actor, t)
            val g = s.globals!!
            // Turns the down vector (0, -1, 0) through the left upper leg's global transform and
            // normalises the result to get the thigh's direction.
            return g[s.rig!!.map[HumanBone.LEFT_UPPER_LEG]].transformDir(com.dorviren.jointo.scene3d.Vec3(0f, -1f, 0f)).normalized()
        }
        // A dot product under 0.95 means the two directions differ by more than about 18 degrees.
        assertTrue(thigh(0.25f).dot(thigh(0.75f)) < 0.95f, "the walk does not move the legs")

        // Everything below needs GL. Without it the test ends here as skipped, after the leg check
        // has already passed.
        assumeTrue(Gl3D.available(), "no OpenGL 3.3 context (run under xvfb-run)")
        val p = st.project
        // The progress callback is left empty.
        val mp4 = Exporter.export(p, ExportOpts(ExportFormat.MP4, 240)) { }
        assertTrue(mp4.length() > 1000)
        // The exported frame shows the 3D layer: it is nearer the 3D render than the same frame without it.
        val ch = NIOUtils.readableChannel(mp4)
        // The channel is closed in finally even if decoding throws; seekToFramePrecise(3) decodes
        // frame index 3.
        val img = try { AWTUtil.toBufferedImage(FrameGrab.createFrameGrab(ch).seekToFramePrecise(3).nativeFrame) } finally { ch.close() }
        // A JSON round trip with the scene3d key removed, so flat differs from p only in lacking
        // the 3D layer.
        val flat = Json.fromJson(JSONObject(Json.toJson(p).toString()).apply { remove("scene3d") })
        fun diff(q: Project): Double {
            // Renders frame 3 of q at the decoded image's size, so the pixels line up one to one.
            val b = Renderer.bitmap(q, 3, img.width, img.height, RenderOpts())
            val px = IntArray(img.width * img.height); b.getPixels(px, 0, img.width, 0, 0, img.width, img.height)
            var d = 0L
            for (y in 0 until img.height) for (x in 0 until img.width) {
                val a = img.getRGB(x, y); val c = px[y * img.width + x]
                // Adds up the absolute differences of the three colour bytes at shifts 0, 8 and
                // 16; alpha is ignored.
                for (sh in intArrayOf(0, 8, 16)) d += abs((a shr sh and 0xFF) - (c shr sh and 0xFF))
            }
            // Mean difference per channel, from 0 to 255. For example, a difference of 10 in every
            // channel of every pixel gives 10.0.
            return d / (px.size * 3.0)
        }
        val with3d = diff(p); val without = diff(flat)
        // The export must be close to the 3D render (mean under 12), and the flat render must be
        // at least twice as far off.
        assertTrue(with3d < 12 && without > with3d * 2, "3D not in the MP4 (diff $with3d vs $without without 3D)")
    }

    /** The active 3D layer's viewport: a right-drag orbits the editing camera, a wheel turn zooms it. */
    @OptIn(ExperimentalComposeUiApi::class)
    @Test
    fun theViewportOrbitsAndZoomsTheEditingCamera() {
        val st = EditorState(Templates.create(TemplateKind.BLANK, "3B", Aspect.SQUARE, 12, -1, null), ProjectStore())
        st.open3d()
        // Starting values that the gestures are compared against.
        val yaw0 = st.s3.editCam.yaw; val dist0 = st.s3.editCam.distance
        val scene = ImageComposeScene(640, 400, Density(1f)) { Scene3DViewport(st, Modifier) }
        try {
            scene.render(0L)
            val right = PointerButtons(isSecondaryPressed = true)
            scene.sendPointerEvent(PointerEventType.Press, Offset(300f, 200f), buttons = right, button = PointerButton.Secondary)
            // Five moves of 30 px to the right with the secondary button held, 150 px in all.
            for (k in 1..5) scene.sendPointerEvent(PointerEventType.Move, Offset(300f + 30f * k, 200f), buttons = right)
            scene.sendPointerEvent(PointerEventType.Release, Offset(450f, 200f), buttons = PointerButtons(), button = PointerButton.Secondary)
            assertTrue(abs(st.s3.editCam.yaw - yaw0) > 0.05f, "right-drag did not orbit")
            scene.sendPointerEvent(PointerEventType.Scroll, Offset(300f, 200f), scrollDelta = Offset(0f, 3f))
            assertTrue(abs(st.s3.editCam.distance - dist0) > 0.1f, "wheel did not zoom")
        } finally { scene.close() }
    }
}
