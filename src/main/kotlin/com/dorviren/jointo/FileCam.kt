/*
 * Plays still images as a looping test camera, from one file or from a folder's png, jpg and jpeg
 * files in name order. list offers a device only if such files exist; open decodes them once on a
 * daemon thread and sends one every 33 ms until the returned handle is closed.
 */
package com.dorviren.jointo

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Dosyadan (görsel veya görsellerin olduğu klasör) test kaynağı.
 */
class FileCam(private val src: File) : CamBackend {
    private fun files(): List<File> = if (src.isDirectory)
        src.listFiles { f -> f.extension.lowercase() in setOf("png", "jpg", "jpeg") }
            ?.sortedBy { it.name } ?: emptyList()
    else listOf(src).filter { it.isFile }

    override fun list(): CamList =
        CamList(if (files().isEmpty()) emptyList() else listOf(CamDevice("file", "Test: ${src.name}")))

    override fun open(dev: CamDevice, onFrame: (CamFrame) -> Unit, onError: (CamError) -> Unit): AutoCloseable {
        val run = AtomicBoolean(true)
        val th = Thread({
            val frames = files().mapNotNull { FrameIO.read(it) }
            // If nothing decodes, NO_CAMERA is sent and no frames follow.
            if (frames.isEmpty()) { onError(CamError.NO_CAMERA); return@Thread }
            var i = 0
            while (run.get()) {
                val f = frames[(i++) % frames.size]
                onFrame(CamFrame(f.w, f.h, f.bgra))
                Thread.sleep(33)
            }
        }, "jointo-cam-file").apply { isDaemon = true }
        th.start()
        return AutoCloseable { run.set(false); runCatching { th.join(500) } }
    }
}
