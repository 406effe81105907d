/*
 * Downloads a URL into a .part file until the file reaches the expected size. fetch wraps single
 * attempts in a retry loop. Each attempt resumes from the file's current length with a Range
 * request, or restarts when the server sends a full response. Progress is reported as a 0–1
 * fraction of the total size.
 */
package com.dorviren.jointo

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI

/** Yeniden başlatılabilir indirme: .part dosyası beklenen boyuta ulaşınca
 *  tamam sayılır, eksikse kaldığı yerden (Range) sürdürülür. */
object ResumableDownload {
    /** IOException'da iptal edilmediyse en çok [tries] kez, artan beklemeyle yeniden dener. */
    fun fetch(url: String, part: File, size: Long, progress: (Float) -> Unit,
              cancelled: () -> Boolean, tries: Int = 4) {
        var attempt = 0
        while (true) {
            try { once(url, part, size, progress, cancelled); return }
            catch (e: IOException) {
                // With tries = 4, failures 1–3 sleep 2, 4 and 8 s and the fourth rethrows. Only
                // IOException is retried, so the HTTP status check and the cancellation
                // InterruptedException escape at once.
                if (++attempt >= tries || cancelled()) throw e
                System.err.println("Jointo: indirme kesildi (${part.name}, deneme $attempt/$tries): $e")
                Thread.sleep(2000L shl (attempt - 1))   // 2 -> 4 -> 8 sn
            }
        }
    }

    private fun once(url: String, part: File, size: Long, progress: (Float) -> Unit, cancelled: () -> Boolean) {
        var have = if (part.isFile) part.length() else 0L
        if (have == size) return
        val c = URI(url).toURL().openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 15_000
            c.readTimeout = 60_000
            // Range is sent only for a partial file, so an empty or oversized file is fetched
            // whole.
            if (have in 1 until size) c.setRequestProperty("Range", "bytes=$have-")
            val code = c.responseCode
            check(code == 200 || code == 206) { "indirilemedi (HTTP $code)" }
            // A 200 reply ignores the offset, so counting restarts at zero and the file is
            // overwritten instead of appended.
            if (code == 206) have else 0L.also { have = it }
            val out = FileOutputStream(part, /*append=*/code == 206)
            out.use { o -> c.inputStream.use { inp ->
                val b = ByteArray(65536); var done = have
                while (true) {
                    if (cancelled()) throw InterruptedException("vazgeçildi")
                    val n = inp.read(b); if (n < 0) break
                    o.write(b, 0, n); done += n
                    progress((done.toFloat() / size).coerceIn(0f, 1f))
                }
            } }
        } finally { c.disconnect() }
        // Sunucu erken keserse indirme tamam sayılmasın.
        if (part.length() < size)
            throw IOException("eksik indirme: ${part.length()} / $size")
    }
}
