package com.dorviren.jointo

import androidx.compose.runtime.mutableStateOf
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The studio's motion jobs: the library's Motions tab, the key menu's curve and the lane rename. */
class StudioMotionsTest {
    /** Home's "Çizgi film" card with [puppets] puppets from Library › Puppets. */
    private fun newProject(puppets: Int): EditorState {
        val store = ProjectStore()
        val p = Templates.create(TemplateKind.BLANK, tr("Yeni proje"), Aspect.SQUARE, 12, -1, null)
        store.save(p)
        val ed = mutableStateOf<EditorState?>(null)
        rootOpen(store, ed, p, null)
        return ed.value!!.also { st -> repeat(puppets) { st.addPuppet(PuppetKind.PITIR) } }
    }

    @Test
    fun theWalkPanelMakesAWalkThatPlaysAndTheHeadTurnFollowsIt() {
        val st = newProject(1)
        val g = st.project.rig.puppets[0]
        val ui = DeskUi()
        // The walk panel: two repeats, moving forward; "Üzerine yaz" is on, so the frames become the walk.
        ui.walk = ui.walk.copy(travel = true, cycles = 2)
        st.applyWalk(ui)
        val n = Motions.framesPerCycle(ui.walk) * 2
        assertEquals(n, st.project.frames.size)
        assertTrue(st.playing)
        val leg = g.start + 6
        assertNotEquals(st.project.frames[0].pose.angles[leg], st.project.frames[n / 4].pose.angles[leg])
        val x = { i: Int -> st.project.frames[i].pose.offsetOf(g.root)[0] }
        assertTrue(x(n - 1) > x(0) + 10f, "the puppet moves forward")
        // The head turn, inserted after the current frame: the head ends turned (narrowed).
        ui.motionReplace = false
        st.seek(n - 1)
        st.turnHead(1f, ui)
        assertEquals(n + 8, st.project.frames.size)
        assertEquals(0.55f, st.project.frames.last().pose.sx[g.start + 1]!!, 1e-4f)
    }

    @Test
    fun aMotionSavedToMyMotionsIsAppliedToAnotherPuppet() {
        val st = newProject(2)
        val (a, b) = st.project.rig.puppets
        val ui = DeskUi()
        st.motionPuppet = 0
        st.applyWalk(ui)
        st.playing = false
        // My motions: save the first puppet's motion, then apply it to the second.
        st.saveUserMotion()
        val m = UserMotions.list.last()
        st.selectPuppet(1)
        st.applyUserMotion(m, true)
        assertTrue(st.playing)
        assertEquals(m.poses.size, st.project.frames.size)
        for (i in listOf(1, 4)) {
            val pose = st.project.frames[i].pose
            assertEquals(pose.angles[a.start + 6]!!, pose.angles[b.start + 6]!!, 1e-3f)
        }
        UserMotions.remove(m.id)
    }

    @Test
    fun aShapedCurveEasePlaysShaped() {
        val st = newProject(1)
        val arm = st.project.rig.puppets[0].start + 2
        // Two keys on an arm: 0° at 0 s and 60° at 1 s.
        st.keyMode = true
        st.seek(0); st.keyAll()
        st.time = 1f; st.frameIndex = st.project.frameAt(1f)
        st.frame.pose.angles[arm] = 60f; st.keyAll()
        val track = st.project.tracks.first { it.isBone && it.bone == arm }
        st.selectedKey = track to track.keys.first()
        // The "Eğri" chip, then a handle drag in its curve editor (BezierEditor's onChange).
        st.setBezier(track.keys.first().bz ?: EaseMath.BEZIER_DEFAULT)
        st.setBezier(floatArrayOf(0.9f, 0f, 1f, 0.1f), false)
        val mid = st.project.frames[st.project.frameAt(0.5f)].pose.angles[arm]!!
        assertTrue(mid < 6f, "half way along a slow-start curve the arm is at $mid°, not 30°")
        st.undo()
        assertEquals(30f, st.project.frames[st.project.frameAt(0.5f)].pose.angles[arm]!!, 1f)
    }

    @Test
    fun aPuppetIsRenamedFromItsLane() {
        val st = newProject(1)
        val ui = DeskUi()
        val before = st.puppetName(0)
        // The lane menu's "Yeniden adlandır…" marks the puppet; its name field hands back the new name.
        ui.renaming = 0
        st.renamePuppet(ui.renaming, "  Ayşe ")
        assertEquals("Ayşe", st.puppetName(0))
        st.undo()
        assertEquals(before, st.puppetName(0))
    }

    @Test
    fun aSliderMovedRightAfterAWalkIsUndoneAlone() {
        val st = newProject(1)
        val leg = st.project.rig.puppets[0].start + 6
        val ui = DeskUi()
        // The mood strength slider, the walk panel's "Kuklaya uygula", then the slider again at once.
        st.setMoodStrength(0.3f)
        st.applyWalk(ui)
        val n = st.project.frames.size
        val walked = st.project.frames[n / 4].pose.angles[leg]
        st.setMoodStrength(0.8f)
        // One undo takes back the second slider move only; the walk stays.
        st.undo()
        assertEquals(0.3f, st.project.scene.strength, 1e-4f)
        assertEquals(n, st.project.frames.size)
        assertEquals(walked, st.project.frames[n / 4].pose.angles[leg])
    }

    @Test
    fun aPuppetDeletedFromItsLaneLeavesTheOtherOneOnItsBones() {
        val st = newProject(2)
        val second = st.project.rig.puppets[1]
        val parts = st.project.frames[0].layers.flatten().filter { it.bone in second.start until second.start + second.count }
        val bones = parts.map { it.bone }
        assertTrue(parts.isNotEmpty())
        // The first puppet's lane menu: "Kuklayı sil".
        st.removePuppet(0)
        assertEquals(1, st.project.rig.puppets.size)
        // The second puppet's ten bones move down to 0..9 and its parts follow them.
        assertEquals(bones.map { it - second.start }, parts.map { it.bone })
    }

    /** A copied path keeps its own puppet: a puppet removed where only the copy lives leaves the original's index. */
    @Test
    fun aCopiedPathKeepsItsPuppetWhenTheCopysProjectRemovesOne() {
        val orig = MotionPath(MotionPath.newId(), PathTarget.Puppet(1), PathShape())
        val other = Project("b", "b", 100, 100).also { it.paths.add(orig.copyPath()) }
        MotionPaths.removePuppet(other, 0)
        assertEquals(0, (other.paths.single().target as PathTarget.Puppet).g)
        assertEquals(1, (orig.target as PathTarget.Puppet).g)
    }
}
