package com.dorviren.jointo

import java.io.File
import java.io.FileOutputStream

/** Dosyaları yarım yazılmış hâlde bırakmadan değiştirir. */
object AtomicFiles {
    /** Baytları önce [tmp]ye yazar (senkronlar), sonra [dst]nin yerine taşır.
     *  Atomik taşıma desteklenmiyorsa düz taşımaya düşer; G/Ç hatasında
     *  artan beklemelerle en fazla altı kez dener. */
    fun replace(tmp: File, dst: File, bytes: ByteArray ) {
        FileOutputStream(tmp).use { fos ->
            fos.write(bytes)
            fos.flush()
            // A failed sync is ignored. The bytes are already flushed.
            runCatching { fos.fd.sync() }
        }
        val src = tmp.toPath()
        val to = dst.toPath()
        var attempt = 0
        while (true) {
            try {
                try {
                    java.nio.file.Files.move(src, to,
                        java.nio.file.StandardCopyOption.ATOMIC_MOVE,
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING)
                } catch (_: java.nio.file.AtomicMoveNotSupportedException) {
                    // This fallback still replaces dst, but not atomically.
                    java.nio.file.Files.move(src, to,
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING)
                }
                return
            } catch (e: java.io.IOException) {
                // Waits 40, 80, 120, 160 and 200 ms between tries. The sixth failure rethrows.
                if (++attempt >= 6) throw e
                Thread.sleep(40L * attempt)
            }
        }
    }

    /** Metni UTF-8 olarak yazar. */
    fun replace(tmp: File, dst: File, text: String) = replace(tmp, dst, text.toByteArray(Charsets.UTF_8))
}
