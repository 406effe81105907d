/*
 * Records stereo audio to a WAV file. The constructor truncates the file, reserves 44 header bytes
 * and starts a daemon writer thread. push converts float blocks to interleaved 16-bit samples and
 * queues them. stop queues an empty array as an end marker, waits up to 5 s, then fills in the
 * header from the frame count and closes the file. The header is written only in stop.
 */
package com.dorviren.jointo

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue

/**
 * Set kaydı: sesi 16-bit stereo PCM WAV olarak yazar. Disk yazımı
 * çağıranı bekletmesin diye ayrı iş parçacığından (ShortArray kuyruğu)
 * yapılır.
 */
class DjRecorder(val file: File) {

    private val queue = LinkedBlockingQueue<ShortArray>()
    @Volatile
    var frames: Long = 0
        private set
    private val randomFile: RandomAccessFile
    private val thread: Thread

    init {
        file.parentFile?.mkdirs()
        randomFile = RandomAccessFile(file, "rw")
        randomFile.setLength(0)
        randomFile.write(ByteArray(44)) // başlık sonda yazılacak
        thread = Thread({
            while (true) {
                val b = queue.take()
                if (b.isEmpty()) break
                val bytes = ByteArray(b.size * 2)
                for (i in b.indices) {
                    // Puts the low byte first, as little-endian WAV PCM needs; 0x1234 becomes
                    // 0x34, 0x12.
                    bytes[i * 2] = b[i].toByte()
                    bytes[i * 2 + 1] = (b[i].toInt() shr 8).toByte()
                }
                randomFile.write(bytes)
            }
        }, "jointo-dj-rec").apply { isDaemon = true; start() }
    }

    internal fun push(l: FloatArray, r: FloatArray, n: Int) {
        val b = ShortArray(n * 2)
        for (i in 0 until n) {
            b[i * 2] = DjTrack.f2s(l[i])
            b[i * 2 + 1] = DjTrack.f2s(r[i])
        }
        queue.add(b)
        frames += n
    }

    val seconds: Double get() = frames / 44100.0

    fun stop(): File {
        queue.add(ShortArray(0))
        thread.join(5000)
        // RIFF başlığını gerçek uzunlukla yaz.
        val data = frames * 4
        val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size is the file length minus 8, so 1000 frames give data 4000 and 4036 here.
        // The fields after fmt are PCM, two channels, rate, byte rate, 4-byte frames and 16 bits.
        h.put("RIFF".toByteArray()).putInt((36 + data).toInt())
            .put("WAVE".toByteArray()).put("fmt ".toByteArray())
            .putInt(16).putShort(1).putShort(2).putInt(DJ_SR)
            .putInt(DJ_SR * 4).putShort(4).putShort(16)
            .put("data".toByteArray()).putInt(data.toInt())
        randomFile.seek(0)
        randomFile.write(h.array())
        randomFile.close()
        return file
    }
}
