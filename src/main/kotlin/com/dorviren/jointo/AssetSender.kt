package com.dorviren.jointo

import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue

/** Bir varlık parçasının en büyük boyutu (bayt). */
private const val CHUNK_SIZE = 192 * 1024

/**
 * Varlık kuyruğu: dosyaları parçalara bölüp [CollabLink] üzerinden yollar.
 * Kuyruktaki işler tek bir daemon işçi iş parçacığında sırayla gönderilir.
 */
object AssetSender {
    private class Job(val link: CollabLink, val to: String?, val name: String,
                      val file: File, val bytesPerSec: Long)
    private val jobQueue = LinkedBlockingQueue<Job>()

    /** Tekil işçi iş parçacığı; ilk kullanımda başlatılır. */
    private val worker: Thread by lazy {
        Thread({
            while (true) {
                // An interrupted take is retried, so the worker loop never exits.
                val job = try { jobQueue.take() } catch (_: Throwable) { continue }
                // A failing job is only logged, and the worker moves on to the next one.
                try { send(job) } catch (e: Throwable) {
                    System.err.println("Jointo: varlık gönderilemedi: $e")
                }
            }
        }, "jointo-collab-assets").apply { isDaemon = true; start() }
    }

    /** Varlığı kuyruğa ekler; en fazla [bytesPerSec] hızla gönderilir. */
    fun enqueue(link: CollabLink, to: String?, name: String, file: File, bytesPerSec: Long) {
        // Reading worker starts the lazy daemon thread before the first job is queued, so no job
        // waits without a consumer.
        worker
        jobQueue.offer(Job(link, to, name, file, bytesPerSec))
    }

    /** Varlığı hız sınırı olmadan, çağıran iş parçacığında hemen gönderir. */
    fun sendNow(link: CollabLink, to: String?, name: String, file: File) =
        send(Job(link, to, name, file, Long.MAX_VALUE / 4))

    /** Dosyayı CHUNK_SIZE'lık parçalar hâlinde gönderir. */
    private fun send(job: Job) {
        val all = job.file.readBytes()
        // The name length is written as a single header byte.
        val nb = job.name.toByteArray(Charsets.US_ASCII)
        // maxOf(1, ...) makes an empty file still send one chunk with no payload. 400 KiB gives 3
        // chunks.
        val n = maxOf(1, (all.size + CHUNK_SIZE - 1) / CHUNK_SIZE)
        val t0 = System.nanoTime()
        var sent = 0L
        for (i in 0 until n) {
            val part = all.copyOfRange(i * CHUNK_SIZE, minOf(all.size, (i + 1) * CHUNK_SIZE))
            // [0x41][nadLen][ad][i][n][bayt]
            val b = ByteBuffer.allocate(2 + nb.size + 4 + 4 + part.size)
                .put(0x41).put(nb.size.toByte()).put(nb)
                .putInt(i).putInt(n).put(part).array()
            job.link.sendBinary(job.to, b)
            sent += b.size
            // Gönderilen bayt hızın izin verdiği süreyi aşıyorsa aradaki kadar uyu.
            val ahead = sent * 1_000_000_000L / job.bytesPerSec - (System.nanoTime() - t0)
            if (ahead > 0) Thread.sleep(ahead / 1_000_000)
        }
    }
}
