/*
 * Runs the motion-capture pipelines on a camera feed built from image files and checks that the
 * captured poses really move something. The lazily built feed writes 24 PNG frames into a temp
 * folder: 12 of the source image, then 12 of its horizontal mirror. It then points the
 * jointo.mocap.source property at that folder. camera() forces the feed to exist before asking
 * Cameras.backend for its single device. The 2D test records through NarratorRec for three seconds
 * and measures how far each bone's angle ranges. The 3D test polls Mocap3DEngine snapshots for
 * four seconds, feeds each new pose into MocapBridge.live and collects the left forearm's
 * direction. The last test draws a hand-made BlazePose result and samples pixel colours.
 */
package com.dorviren.jointo

import com.dorviren.jointo.scene3d.Catalog3D
import com.dorviren.jointo.scene3d.HumanBone
import com.dorviren.jointo.scene3d.MocapBridge
import com.dorviren.jointo.scene3d.Scene3DEval
import com.dorviren.jointo.scene3d.Scene3DProject
import com.dorviren.jointo.scene3d.SceneModel
import com.dorviren.jointo.scene3d.Vec3
import com.dorviren.jointo.scene3d.mocap.BlazePoseResult
import com.dorviren.jointo.scene3d.mocap.Mocap3DDraw
import com.dorviren.jointo.scene3d.mocap.Mocap3DEngine
import com.dorviren.jointo.scene3d.mocap.PoseRoi
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.geom.AffineTransform
import java.awt.image.AffineTransformOp
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.math.acos

/** Motion capture from the file feed (`jointo.mocap.source`, the code's FileCam) with the bundled pose models. */
class MocapFileFeedTest {
    companion object {
        /** The self-check's drawn person (right arm up, left arm out), 12 frames as drawn, then 12 mirrored. */
        private val feed: File by lazy {
            val d = Files.createTempDirectory("feed").toFile()
            val src = ImageIO.read(File("src/selftest/mocap/kisi_kol_yukarida.jpg"))
            // Scaling x by -1 and then translating by -width maps pixel x to width - x, so the
            // mirror fills the same bounds as the source. Nearest-neighbour keeps the pixel values
            // exact.
            val flip = AffineTransformOp(AffineTransform.getScaleInstance(-1.0, 1.0)
                .apply { translate(-src.width.toDouble(), 0.0) }, AffineTransformOp.TYPE_NEAREST_NEIGHBOR)
            // The switch to the mirror at frame 12 is what makes the pose change during playback;
            // a feed of one unchanged image would give almost no swing.
            for (i in 0 until 24)
                ImageIO.write(if (i < 12) src else flip.filter(src, null), "png", File(d, "f%02d.png".format(i)))
            // The property has to be set before any engine or backend reads it; the lazy delegate
            // makes the folder and the property happen once per JVM.
            System.setProperty("jointo.mocap.source", d.path)
            d
        }
        /** The feed's device; taken before any engine is made, since the engines read Cameras.backend once. */
        private fun camera(): CamDevice { feed; return Cameras.backend!!.list().devices.single() }
    }

    /** The narrator recording path: camera → MoveNet → PoseMapper → the puppet's bone angles move. */
    @Test
    fun aFileFeedMovesThe2dPuppet() {
        val cam = camera()
        val st = EditorState(Templates.create(TemplateKind.BLANK, "mocap", Aspect.SQUARE, 12, -1, null), ProjectStore())
        st.addPuppet(PuppetKind.entries.first { !it.pro })
        val rec = NarratorRec(st.project) { true }
        rec.start(cam)
        Thread.sleep(3000)
        rec.stop()
        assertTrue(rec.engine.modelReady, "pose model not loaded")
        assertTrue(rec.poses.size > 10, "no poses recorded")
        val g = st.project.rig.puppets.first()
        // Swing is the largest max-minus-min angle over the puppet's bones start until start +
        // count; a bone with no recorded angle counts as 0. For example, angles of 10°, 40° and
        // 35° give 30°.
        val swing = (g.start until g.start + g.count).maxOf { b ->
            val a = rec.poses.mapNotNull { it.angles[b] }
            if (a.isEmpty()) 0f else a.max() - a.min()
        }
        assertTrue(swing > 15f, "the puppet's bones barely move ($swing°)")
    }

    /** The 3D panel's path: camera → BlazePose → solver → MocapBridge.live drives a character's arm. */
    @Test
    fun aFileFeedMovesA3dCharacter() {
        val cam = camera()
        val sc = SceneModel()
        val actor = Scene3DProject.addActor(sc, Catalog3D.byId("char.mannequin")!!, Vec3(), 0f)
        val engine = Mocap3DEngine()
        val dirs = ArrayList<Vec3>()
        try {
            engine.start(cam)
            var seen: Mocap3DEngine.Snapshot? = null
            val end = System.currentTimeMillis() + 4000
            while (System.currentTimeMillis() < end) {
                val snap = engine.snapshot
                val p = snap?.pose
                // The identity check skips snapshots the engine has not replaced since the last
                // poll, so each new pose adds one direction and no more.
                if (snap !== seen && p != null) {
                    seen = snap
                    // As Scene3DMocapPanel does for each new pose.
                    MocapBridge.live[actor.id] = MocapBridge.toHumanPose(p, 0.95f)
                    val s = Scene3DEval.actorAt(sc, actor, 0f)
                    val g = s.globals!!; val m = s.rig!!.map
                    // The unit vector from the global origin of the left upper-arm joint to that
                    // of the left lower-arm joint, which is the forearm's direction in world
                    // space.
                    dirs += g[m[HumanBone.LEFT_LOWER_ARM]].translation().minus(g[m[HumanBone.LEFT_UPPER_ARM]].translation()).normalized()
                }
                Thread.sleep(20)
            }
        } finally { engine.dispose(); MocapBridge.live.remove(actor.id) }
        assertTrue(engine.modelError == null, "pose model: ${engine.modelError}")
        assertTrue(dirs.size > 10, "no live poses (${dirs.size})")
        // Spread is the largest angle between any two collected directions, found by comparing
        // every pair. The dot product is clamped to [-1, 1] because rounding can push it just
        // outside acos's domain, and acos would then give NaN.
        val spread = dirs.maxOf { a -> dirs.maxOf { b -> Math.toDegrees(acos(a.dot(b).coerceIn(-1f, 1f).toDouble())) } }
        assertTrue(spread > 20, "the character's arm barely moves ($spread°)")
    }

    /** The 3D camera view draws the left eye (point 2) in the left side's orange and the right eye (point 5) in blue. */
    @Test
    fun theCameraViewColoursTheEyesBySide() {
        // Both arrays hold 33 keypoints, with three floats each for x, y and z. Only points 2 and
        // 5 get coordinates, at (20, 50) and (80, 50), with visibility 1; every other point stays
        // at zero.
        val img = FloatArray(33 * 3); val vis = FloatArray(33)
        img[2 * 3] = 20f; img[2 * 3 + 1] = 50f; vis[2] = 1f
        img[5 * 3] = 80f; img[5 * 3 + 1] = 50f; vis[5] = 1f
        // The image size of 100×100 matches the surface and the target rect, so the keypoints
        // should land on the very pixels sampled below.
        val res = BlazePoseResult(100, 100, img, FloatArray(33 * 3), vis, vis, 1f, PoseRoi(50.0, 50.0, 100.0, 0.0), false, 0f, 0f, 0f)
        val surface = Surface.makeRasterN32Premul(100, 100)
        Mocap3DDraw.camera(surface.canvas, Rect.makeWH(100f, 100f), null, res)
        val bmp = Bitmap.makeFromImage(surface.makeImageSnapshot())
        assertEquals(0xFFFF9F43.toInt(), bmp.getColor(20, 50), "left eye")
        assertEquals(0xFF4FA3FF.toInt(), bmp.getColor(80, 50), "right eye")
    }
}
