/*
 * Drives an EditorState over a 3D project built on the camp place, through the 3D action row and
 * the clip tracks strip. It first duplicates, grounds and deletes a placed stump. Then it adds a
 * character with the walk, keys it at the start and at 2 s, and checks the played position between
 * the keys and the follow camera's target. Last, it renders Scene3DTracks off-screen in an
 * ImageComposeScene and sends pointer drags that move and trim the walk clip, reading the results
 * straight off the clip object.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Density
import com.dorviren.jointo.scene3d.Catalog3D
import com.dorviren.jointo.scene3d.Scene3DEval
import com.dorviren.jointo.scene3d.Scene3DProject
import com.dorviren.jointo.scene3d.Vec3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.math.abs

/** The 3D layer's action row and clip tracks: edit what was placed, key a character, move and trim its clip. */
class Scene3DEditTest {
    @OptIn(ExperimentalComposeUiApi::class)
    @Test
    fun placedItemsAreEditedAndAClipIsMovedAndTrimmedOnItsTrack() {
        val st = EditorState(Scene3DProject.create("3B", "place.camp", 640, 360, 12, 6f), ProjectStore())
        st.open3d()
        val sc = st.project.scene3d!!
        // The action row on a placed stump: duplicate, ground the lifted copy, delete it.
        st.s3AddItem(Catalog3D.byId("prop.stump_round")!!)
        // n is the count before duplicating, so getting back to n after the delete shows that only
        // the copy went.
        val n = sc.place.objects.size
        st.s3Duplicate()
        // After s3Duplicate the selected object is taken as the copy; the later edits and the
        // delete act on it.
        val copy = st.s3Object()!!
        assertEquals(n + 1, sc.place.objects.size)
        st.s3Edit { copy.pos = Vec3(copy.pos.x, 1f, copy.pos.z) }
        st.s3Ground()
        assertEquals(0f, copy.pos.y)
        assertTrue(st.s3DeleteSelected() && sc.place.objects.size == n)
        // A character with a walk, keyed at two places; the follow camera takes it.
        st.s3AddItem(Catalog3D.byId("char.kenney_b")!!)
        st.s3AddItem(Catalog3D.byId("motion.walk")!!)
        val a = st.s3Actor()!!
        st.s3KeyActor()
        st.seek(st.project.frameAt(2f))
        st.s3Edit { st.s3SetActorPose(a, pos = Vec3(a.pos.x + 2f, 0f, a.pos.z)) }
        st.s3KeyActor()
        // With keys at 0 s and 2 s, the played x at 1 s must be 1 away from a.pos.x, within 0.3.
        assertTrue(abs(Scene3DEval.actorAt(sc, a, 1f).pos.x - a.pos.x - 1f) < 0.3f, "keyed position not played between the keys")
        st.s3CameraMode("follow")
        assertEquals(a.id, sc.camera.target)

        // The tracks strip: drag the clip's body right, then its end left.
        val clip = a.clips.single()
        val start0 = clip.start; val dur0 = clip.duration
        val span = st.project.timelineSeconds
        // Maps seconds to scene x, taking the track area as starting at 120 px and ending 8 px
        // before the 800 px right edge. For example, t = span / 2 gives 120 + 672 / 2 = 456.
        fun xAt(t: Float) = 120f + t / span * (800f - 120f - 8f)
        val scene = ImageComposeScene(800, 120, Density(1f)) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomStart) { Scene3DTracks(st, sc, Modifier.fillMaxWidth()) }
        }
        try {
            scene.render(0L)
            // The pointer row is 19 px above the bottom of the 120 px scene, where the clip bar is
            // expected when the strip is aligned to the bottom.
            val y = 120f - 4f - 15f
            val down = PointerButtons(isPrimaryPressed = true)
            fun drag(from: Float, by: Float) {
                scene.sendPointerEvent(PointerEventType.Press, Offset(from, y), buttons = down, button = PointerButton.Primary)
                // Five moves of by / 5 each, so the drag arrives in steps rather than in one jump.
                for (k in 1..5) scene.sendPointerEvent(PointerEventType.Move, Offset(from + by * k / 5, y), buttons = down)
                scene.sendPointerEvent(PointerEventType.Release, Offset(from + by, y), buttons = PointerButtons(), button = PointerButton.Primary)
                scene.render(0L)
            }
            // Pressing at the clip's middle grabs its body, so 80 px to the right should shift
            // start while leaving duration unchanged.
            drag(xAt(clip.start + clip.duration / 2), 80f)
            assertTrue(clip.start > start0 + 0.3f, "the clip was not moved (start ${clip.start})")
            assertEquals(dur0, clip.duration, 0.001f)
            // Pressing 2 px inside the clip's end grabs that edge, so dragging 80 px left should
            // shorten the duration.
            drag(xAt(clip.end) - 2f, -80f)
            assertTrue(clip.duration < dur0 - 0.3f, "the clip was not trimmed (duration ${clip.duration})")
        } finally { scene.close() }
    }
}
