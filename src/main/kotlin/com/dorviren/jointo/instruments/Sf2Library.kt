package com.dorviren.jointo.instruments

import com.dorviren.jointo.AppDirs
import com.dorviren.jointo.ResumableDownload
import java.io.File
import java.security.MessageDigest

/**
 * SoundFont kurulum yöneticisi (yalnız GeneralUser GS).
 * Dosya diskte sabit adla tutulur. İndirme devam ettirilebilir
 * (ResumableDownload) ve SHA-256 ile doğrulanır.
 */
object Sf2Library {
    const val FILE = "GeneralUser-GS.sf2"
    const val VERSION = "2.0.3"
    const val SIZE = 32_319_396L
    const val SHA = "9575028c7a1f589f5770fccc8cff2734566af40cd26ed836944e9a5152688cfe"
    const val LICENSE = "GeneralUser GS License v2.0 (Sample Author) — https://soundfont-author.example/generaluser.php"

    // İndirme adresi; çalışma anında değiştirilebilir.
    var URL = "https://downloads.example/dl/models/GeneralUser-GS.sf2"

    val dir: File
        get() = File(AppDirs.data, "soundfonts").apply { mkdirs() }

    val local: File
        get() = File(dir, FILE)

    /**
     * Only the size is checked here. The hash is checked once, after download.
     */
    val installed: Boolean
        get() = local.isFile && local.length() == SIZE

    /** İndirir ve doğrular; doğrulama ya da yerine koyma başarısızsa IllegalStateException fırlatır. */
    fun download(progress: (Float) -> Unit = {}, cancelled: () -> Boolean = { false }) {
        if (installed) return
        val part = File(dir, "$FILE.part")
        // A partial file longer than the full size cannot be resumed, so the download starts over.
        if (part.isFile && part.length() > SIZE) part.delete() // bozulmuş devam dosyası
        ResumableDownload.fetch(URL, part, SIZE, progress, cancelled)
        // Delete a failed file so the next attempt does not resume corrupt data.
        if (part.length() != SIZE || sha256(part) != SHA) {
            part.delete(); error("SoundFont doğrulanamadı")
        }
        // Remove any existing file of the wrong size first, because File.renameTo can fail when
        // the target exists.
        local.delete()
        if (!part.renameTo(local)) error("SoundFont yerine konamadı")
    }

    /** Kurulu değilse ya da yüklenemezse null. */
    fun bankOrNull(): Sf2Bank? =
        if (installed) runCatching { Sf2Bank.load(local) }.getOrNull() else null

    /** Dosyanın SHA-256 özetini küçük harfli hex olarak döndürür. */
    internal fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().buffered().use { inp ->
            val b = ByteArray(65536); var n: Int
            while (inp.read(b).also { n = it } >= 0) md.update(b, 0, n)
        }
        // Each byte becomes two lowercase hex digits, 64 characters in all, matching the format of
        // SHA.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
