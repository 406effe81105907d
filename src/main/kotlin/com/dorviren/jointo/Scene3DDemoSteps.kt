package com.dorviren.jointo

import com.dorviren.jointo.scene3d.Camera3D
import com.dorviren.jointo.scene3d.Catalog3D
import com.dorviren.jointo.scene3d.Import3D
import com.dorviren.jointo.scene3d.Vec3
import java.io.File

// ---------------------------------------------------------------------------
// 3D 分步演示编排（用于演示模式，把关键步骤固定成可直接展示的状态）
// ---------------------------------------------------------------------------
object Scene3DDemoSteps {
    /** Puts the 3D editor into the state reached after the given demo step. */
    fun apply(e: EditorState, step: Int) {
        e.open3d()
        val s = e.s3
        // 1) a theater place
        if (step >= 1) Catalog3D.byId("place.camp")?.let { e.s3SetPlace(it) }
        // Reset for every step; later steps overwrite it.
        s.libSection = 0
        // 2) two characters
        if (step >= 2) {
            s.libSection = 2
            Catalog3D.byId("char.kenney_b")?.let { e.s3AddItem(it, Vec3(-2.2f, 0f, 2.2f)) }
            // Each s3Actor() read follows its own add, so ela and knight are captured before the
            // next add; moving a read changes which actor is held.
            val ela = e.s3Actor()
            Catalog3D.byId("char.knight")?.let { e.s3AddItem(it, Vec3(1.9f, 0f, 1.0f)) }
            val knight = e.s3Actor()
            // 3) walk paths on the ground
            if (step >= 3) {
                if (ela != null) {
                    s.libSection = 3; s.selected = ela.id
                    // Points are x,z pairs on the ground; the first, (-2.2, 2.2), matches where
                    // ela was placed (x -2.2, z 2.2).
                    s.pathDraft = listOf(floatArrayOf(-2.2f, 2.2f), floatArrayOf(-0.6f, 2.9f),
                        floatArrayOf(1.6f, 2.4f), floatArrayOf(2.6f, 0.6f), floatArrayOf(1.8f, -1.2f))
                    e.s3FinishPath()
                }
            }
            // 4) give a motion (pose) stretched over the timeline and focus on the actor
            if (step >= 4 && knight != null) {
                Catalog3D.byId("motion.wave")?.let { e.s3AssignMotion(it, knight.id, 0f) }
                // Stretches the last clip to the whole timeline; nothing happens if the knight has
                // no clips.
                knight.clips.lastOrNull()?.let { c -> e.s3Edit { c.duration = e.project.timelineSeconds } }
                s.selected = knight.id
            }
            // 5) follow camera + seek so you see the path + presence
            if (step >= 5 && ela != null) {
                e.s3Edit { m ->
                    m.camera.mode = "follow"; m.camera.target = ela.id
                    m.camera.dist = 5.5f; m.camera.pitch = 20f; m.camera.yaw = 25f
                    m.light.preset = "night"
                }
                s.shotView = true; s.selected = ela.id
                // Seeks to the middle frame, e.g. 240 frames gives 120.
                e.seek(e.project.frames.size / 2)
            }
        }
        e.message = null
    }

    /** Imports the given files into the 3D library and stages the first imported
     *  character next to a bundled one, both with an imported motion. */
    fun importFlow(e: EditorState, files: List<File>) {
        e.open3d()
        // 1) import the files into the shared library
        val res = Import3D.importToLibrary(files)
        e.message = importSummary(res)
        e.s3.libSection = 4
        // 2) place the user's imported character on the stage
        val ch = res.flatMap { it.items }.firstOrNull { it.kind == "char" } ?: return
        // Prefers a motion from a different source than the character, otherwise any imported
        // motion; stays null if none was imported.
        val motion = res.flatMap { it.items }.firstOrNull { it.kind == "motion" && it.src != ch.src }
            ?: res.flatMap { it.items }.firstOrNull { it.kind == "motion" }
        e.s3AddItem(ch, Vec3(-0.7f, 0f, 2.2f))
        val a = e.s3Actor()
        // 3) a second bundled character so the shot is a real scene
        Catalog3D.byId("char.kenney_b")!!.also { e.s3AddItem(it, Vec3(0.8f, 0f, 2.2f)) }
        val b = e.s3Actor()
        // 4) give both actors a motion (pose) and start them moving
        if (motion != null) {
            a?.let { e.s3AssignMotion(motion, it.id, 0f) }
            b?.let { e.s3AssignMotion(motion, it.id, 0f) }
        }
        // frame the result
        e.s3.selected = a?.id
        e.s3Edit { m -> m.camera.at = Vec3(0f, 0.8f, 2.2f) }
        e.s3.editCam = Camera3D(
            Vec3(0f, 0.8f, 2.2f), 0.35f, 0.25f, 4.2f, 40f
        )
        e.message = importSummary(res)
    }
}
