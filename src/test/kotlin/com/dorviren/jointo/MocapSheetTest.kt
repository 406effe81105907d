package com.dorviren.jointo

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.math.abs

/** The studio's "Kamerayla" capture sheet, run through the functions its record button and loops call. */
class MocapSheetTest {
    /** The file feed of the self-check's drawn person with a raised arm: record arms, waits, counts, records, applies. */
    @Test
    fun kameraylaRecordsATakeAndThePuppetsArmRises() = runBlocking {
        if (System.getProperty("jointo.mocap.source") == null)
            System.setProperty("jointo.mocap.source", "src/selftest/mocap/kisi_kol_yukarida.jpg")
        val st = EditorState(Templates.create(TemplateKind.BLANK, "mocap", Aspect.SQUARE, 12, -1, null), ProjectStore())
        st.addPuppet(PuppetKind.entries.first { !it.pro })
        openMocapSheet(st)
        assertTrue(MocapSheetUi.open, "Kamerayla did not open the sheet")
        MocapSheetUi.open = false
        val g = st.project.rig.puppets.first()
        val trail = ArrayDeque<Triple<Long, Float, Float>>()
        val take = mutableStateOf<List<Pose>>(emptyList()); val recording = mutableStateOf(false)
        val stop = mutableStateOf(false); val countdown = mutableIntStateOf(0)
        val failed = mutableStateOf(false); val armed = mutableStateOf(false)
        val ready = mutableStateOf(false); val stable = mutableLongStateOf(0L)
        val engine = MocapEngine()
        try {
            StartCameraTask(engine, Cameras.backend!!.list().devices.first())(this)
            val t0 = System.currentTimeMillis()
            while (engine.result?.capture == null && System.currentTimeMillis() - t0 < 15_000) delay(20)
            ready.value = engine.modelReady
            toggleRecord(g, st, trail, take, recording, stop, countdown, failed, armed, ready, stable)
            assertTrue(armed.value, "record did not arm")
            // The still person starts the countdown.
            val t1 = System.currentTimeMillis()
            while (countdown.intValue == 0 && System.currentTimeMillis() - t1 < 5_000) {
                watchStill(engine.result?.capture, trail, armed, countdown, stable); delay(33)
            }
            assertEquals(3, countdown.intValue)
            take.value = recordTake(engine, st.project, g, 1) { stop.value }
        } finally { engine.close() }
        st.applyMocap(0, take.value)
        assertEquals(12, st.project.frames.size)
        // An upper arm hangs at rest; raised, it turns by more than a right angle (the model's
        // keypoints, and so the angle, differ by some degrees from one processor to another).
        val arm = listOf(g.start + 2, g.start + 4).maxOf { b -> abs(st.project.frames.last().pose.angles[b] ?: 0f) }
        assertTrue(arm > 90f, "the puppet's arm did not rise ($arm°)")
    }
}
