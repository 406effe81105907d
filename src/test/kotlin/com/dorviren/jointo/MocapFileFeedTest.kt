package com.dorviren.jointo

import com.dorviren.jointo.scene3d.Catalog3D
import com.dorviren.jointo.scene3d.HumanBone
import com.dorviren.jointo.scene3d.MocapBridge
import com.dorviren.jointo.scene3d.Scene3DEval
import com.dorviren.jointo.scene3d.Scene3DProject
import com.dorviren.jointo.scene3d.SceneModel
import com.dorviren.jointo.scene3d.Vec3
import com.dorviren.jointo.scene3d.mocap.Mocap3DEngine
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.BasicStroke
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin

/** Motion capture from the file feed (`jointo.mocap.source`, the code's FileCam) with the stand-in pose models. */
class MocapFileFeedTest {
    companion object {
        /** A light stick figure on black whose left arm hangs down, then swings out: 12 frames each. */
        private val feed: File by lazy {
            val d = Files.createTempDirectory("feed").toFile()
            for (i in 0 until 24) {
                val a = if (i < 12) 0.2 else 1.3
                val img = BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB)
                img.createGraphics().run {
                    color = Color.WHITE; stroke = BasicStroke(14f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                    fillOval(295, 40, 50, 56); drawLine(320, 100, 320, 240); drawLine(280, 120, 360, 120)
                    drawLine(300, 240, 340, 240); drawLine(300, 240, 295, 420); drawLine(340, 240, 345, 420)
                    drawLine(280, 120, 262, 240)
                    drawLine(360, 120, (360 + 110 * sin(a)).toInt(), (120 + 110 * cos(a)).toInt())
                    dispose()
                }
                ImageIO.write(img, "png", File(d, "f%02d.png".format(i)))
            }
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
        assertTrue(rec.engine.modelReady, "MoveNet stand-in not loaded")
        assertTrue(rec.poses.size > 10, "no poses recorded")
        val g = st.project.rig.puppets.first()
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
                if (snap !== seen && p != null) {
                    seen = snap
                    // As Scene3DMocapPanel does for each new pose.
                    MocapBridge.live[actor.id] = MocapBridge.toHumanPose(p, 0.95f)
                    val s = Scene3DEval.actorAt(sc, actor, 0f)
                    val g = s.globals!!; val m = s.rig!!.map
                    dirs += g[m[HumanBone.LEFT_LOWER_ARM]].translation().minus(g[m[HumanBone.LEFT_UPPER_ARM]].translation()).normalized()
                }
                Thread.sleep(20)
            }
        } finally { engine.dispose(); MocapBridge.live.remove(actor.id) }
        assertTrue(engine.modelError == null, "pose model: ${engine.modelError}")
        assertTrue(dirs.size > 10, "no live poses (${dirs.size})")
        val spread = dirs.maxOf { a -> dirs.maxOf { b -> Math.toDegrees(acos(a.dot(b).coerceIn(-1f, 1f).toDouble())) } }
        assertTrue(spread > 20, "the character's arm barely moves ($spread°)")
    }
}
