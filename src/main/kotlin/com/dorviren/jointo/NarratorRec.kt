/*
 * Records a pose track from a camera. start runs the mocap engine and a daemon thread that, at the
 * project fps, maps the newest capture onto the first puppet, using the first capture as a fixed
 * calibration reference. While active is true, it appends a copy each tick. stop waits up to a
 * second for the thread.
 */
package com.dorviren.jointo

import java.util.concurrent.CopyOnWriteArrayList

/** Narrator rejimində canlı pozanı kadr tezliyi ilə qeyd edir (aktiv olduqda). */
class NarratorRec(val project: Project, private val active: () -> Boolean) {
    val engine = MocapEngine()
    val poses = CopyOnWriteArrayList<Pose>()
    @Volatile private var running = false
    private var calib: BodyCapture? = null
    private var live: Pose? = null
    private var thread: Thread? = null
    fun start(dev: CamDevice) {
        engine.start(dev); running = true
        // With no puppet, the engine runs but no thread starts.
        val group = project.rig.puppets.firstOrNull() ?: return
        thread = Thread({
            val interval = 1000L / project.fps.coerceAtLeast(1)
            var nextTick = System.currentTimeMillis()
            while (running) {
                val cap = engine.result?.capture
                if (cap != null) {
                    val ref = calib ?: cap.also { calib = it }
                    live = PoseMapper.toPose(project, group, cap, ref, live)
                }
                // With no pose yet mapped, the last recorded pose is repeated.
                if (active()) (live ?: poses.lastOrNull())?.let { poses.add(it.copyPose()) }
                // Scheduling from the previous target avoids drift; when behind, it resets.
                nextTick += interval
                val sleep = nextTick - System.currentTimeMillis()
                if (sleep > 0) Thread.sleep(sleep) else nextTick = System.currentTimeMillis()
            }
        }, "jointo-narrator").apply { isDaemon = true }
        thread!!.start()
    }
    fun stop() { running = false; thread?.join(1000); engine.close() }
}
