package com.dorviren.jointo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The library's "Hareketler" tab: the [MotionCat] chips ([DeskUi.motionCategory]), the
 * "Üzerine yaz" switch ([DeskUi.motionReplace]: the motion replaces the frames, otherwise it is
 * inserted after the current one), then the chosen category's panel — the walk cycle, the head
 * turn or My motions — over its motion cards.
 */
@Composable
internal fun MotionsTab(state: EditorState, ui: DeskUi) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        StudioChipRow(scrollable = true) {
            MotionCat.entries.forEach { c -> DeskChip(c.label, ui.motionCategory == c) { ui.motionCategory = c } }
        }
        StudioChipRow { DeskChip(tr("Üzerine yaz"), ui.motionReplace) { ui.motionReplace = !ui.motionReplace } }
        when (ui.motionCategory) {
            MotionCat.WALK -> WalkPanel(state, ui)
            MotionCat.HEAD -> HeadTurnPanel(state, ui)
            MotionCat.MINE -> MyMotionsPanel(state, ui)
            else -> {}
        }
        Column {
            Motion.entries.filter { it.cat == ui.motionCategory }
                .forEach { m -> LibCard(state, "motion:${m.name}", "${m.emoji} ${m.label}") }
        }
    }
}

/** The category chip a motion card sits under. */
private val Motion.cat: MotionCat
    get() = when (this) {
        Motion.WALK, Motion.RUN, Motion.TIPTOE -> MotionCat.WALK
        Motion.LOOK_AROUND, Motion.NOD, Motion.SHAKE_HEAD -> MotionCat.HEAD
        Motion.WAVE, Motion.CHEER, Motion.CLAP, Motion.BOW, Motion.THINK, Motion.SAD, Motion.ANGRY,
        Motion.SURPRISED -> MotionCat.EMOTION
        Motion.DANCE, Motion.SWAY, Motion.SPIN -> MotionCat.DANCE
        Motion.JUMP, Motion.KICK, Motion.FLY -> MotionCat.JUMP
        Motion.IDLE, Motion.SIT -> MotionCat.IDLE
    }

/** The walk panel's "Kuklaya uygula": a walk cycle made with [DeskUi.walk] on the motion puppet. */
internal fun EditorState.applyWalk(ui: DeskUi) =
    applyPoseList({ s, gh -> Motions.walk(ui.walk, s, gh) }, ui.motionReplace)

/** The head-turn buttons: the motion puppet's head turns towards [to] (−1 left, 1 right). */
internal fun EditorState.turnHead(to: Float, ui: DeskUi) =
    applyPoseList({ _, _ -> Motions.headTurn(to) }, ui.motionReplace)

/** The walk panel: style, speed, stride, arm swing, bounce, direction, travel and repeats. */
@Composable
private fun WalkPanel(state: EditorState, ui: DeskUi) {
    val w = ui.walk
    val cs = MaterialTheme.colorScheme
    StudioCaption(tr("Yürüme döngüsü"))
    StudioChipRow { WalkStyle.entries.forEach { s -> DeskChip(s.label, w.style == s) { ui.walk = w.copy(style = s) } } }
    val x: (Float) -> String = { "%.1f×".format(it) }
    StudioSlider(tr("Hız"), w.speed, 0.5f..2f, x) { ui.walk = ui.walk.copy(speed = it) }
    StudioSlider(tr("Adım boyu"), w.stride, 0.3f..2f, x) { ui.walk = ui.walk.copy(stride = it) }
    StudioSlider(tr("Kol salınımı"), w.armSwing, 0f..2f, x) { ui.walk = ui.walk.copy(armSwing = it) }
    StudioSlider(tr("Zıplama"), w.bounce, 0f..2f, x) { ui.walk = ui.walk.copy(bounce = it) }
    StudioSlider(tr("Tekrar"), w.cycles.toFloat(), 1f..4f, { "%d×".format(it.toInt()) }, step = 1f) {
        ui.walk = ui.walk.copy(cycles = it.toInt())
    }
    StudioCaption(tr("Yön"))
    StudioChipRow {
        DeskChip(tr("Sol"), w.dir < 0) { ui.walk = w.copy(dir = -1) }
        DeskChip(tr("Sağ"), w.dir >= 0) { ui.walk = w.copy(dir = 1) }
        DeskChip(tr("Yürürken ilerle"), w.travel) { ui.walk = w.copy(travel = !w.travel) }
    }
    JChipBtn(tr("Kuklaya uygula"), true, cs, center = true) { state.applyWalk(ui) }
}

/** The head turn: the head turns left or right over eight frames. */
@Composable
private fun HeadTurnPanel(state: EditorState, ui: DeskUi) {
    StudioCaption(tr("Kafa çevir"))
    StudioChipRow {
        DeskChip(tr("Sol"), false) { state.turnHead(-1f, ui) }
        DeskChip(tr("Sağ"), false) { state.turnHead(1f, ui) }
    }
}

/**
 * My motions: saves the motion puppet's frames as a motion ([saveUserMotion]) and lists the saved
 * ones ([UserMotions.list]); a tap applies one to the motion puppet ([applyUserMotion]). A motion
 * saved for a puppet of another build is marked and not applied.
 */
@Composable
private fun MyMotionsPanel(state: EditorState, ui: DeskUi) {
    val cs = MaterialTheme.colorScheme
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { UserMotions.load() } }
    Text(
        tr("Kukla ile yaptığın hareketi kaydet; başka projelerde aynı yapıdaki kuklalara tek tıkla uygula."),
        fontSize = 11.sp, color = cs.onSurfaceVariant,
    )
    JChipBtn(tr("Bu kuklanın hareketini kaydet"), true, cs, center = true) { state.saveUserMotion() }
    state.tick
    val g = state.selectedPuppet
    Column {
        UserMotions.list.forEach { m ->
            val fits = g != null && UserMotions.fits(m, state.project, g)
            Text(
                if (fits) m.name else m.name + " · " + tr("Bu kuklaya uymaz"),
                Modifier.fillMaxWidth().clickable { state.applyUserMotion(m, ui.motionReplace) }.padding(8.dp),
                color = if (fits) cs.onSurface else cs.onSurfaceVariant,
            )
        }
    }
}
