package com.dorviren.jointo

import java.io.File

/**
 * Live-show recording: captures the camera, the voice and the navigation [PresentNav.log]
 * during a running show, then on finish lays the log back onto the deck with [SlideVideo]
 * and muxes the captured voice. Reuses [RecordSession] for camera + voice + clock.
 */
class PresentRecorder(
    val nav: PresentNav,
    cam: CamDevice?,
    mic: Boolean = true,
) {
    val session = RecordSession(
        RecOpts(
            null,
            mic = mic,
            cam = if (cam != null) RecCam.BUBBLE else RecCam.NONE,
            camDevice = cam,
        ),
        grab = null,
    )

    /** True while capturing. */
    @Volatile var running = false
        private set

    fun start() {
        session.start()
        running = true
        // Event times use the session's clock, so they line up with the captured camera and voice.
        nav.logClock = { session.clock() }
        nav.log.clear()
        // t=0 snapshot of where the show stands.
        nav.log += PresentEvent(0.0, nav.page, nav.step, false, nav.blank, nav.ended)
    }

    fun pause() = session.pause()
    fun resume() = session.resume()

    /**
     * Stop, render, mux. Blocking. [progress] 0..1 spans stopping the session (0–10%)
     * and the deck render (10–95%).
     */
    fun finish(
        out: File,
        width: Int = 1920,
        fps: Int = 30,
        progress: (Float) -> Unit = {},
    ): File {
        running = false
        // Logging stops before the session stops, so no event lands past the recording.
        nav.logClock = null
        val res = session.stop { progress(it * 0.10f) }
        // This is a fixed copy, because stateAt reads it during the render.
        val log = nav.log.toList()
        // The video covers the last event plus 0.5 s, and is at least 1 s long with an empty log.
        // Example: 10 s captured with the last event at 12 s gives 12.5 s.
        val dur = res.seconds.coerceAtLeast(log.lastOrNull()?.t?.plus(0.5) ?: 1.0)
        SlideVideo.write(
            nav.doc, nav.deck, out, width, fps, dur,
            frameAt = { t -> PresentLog.frameAt(nav.deck, log, t) },
            cam = res.camFrames,
            progress = { progress(0.10f + it * 0.85f) },
        )
        // Mux the captured voice; a failed mux keeps the silent video.
        val voice = res.voice?.let { Audio.decode(it.absolutePath) }
        // runCatching swallows a mux failure.
        if (voice != null) runCatching { Exporter.attachAudio(out, voice) }
        progress(1f)
        return out
    }

    /** Abort and discard. */
    fun cancel() {
        running = false
        nav.logClock = null
        session.cancel()
    }
}
