/*
 * Reveals files and opens URLs through the operating system's shell, and reports a short device
 * name built from OS name and version.
 */
package com.dorviren.jointo

import java.awt.Desktop
import java.io.File
import java.net.URI
import java.util.concurrent.TimeUnit

object Shell {
    /** "Dosyada Göster" — OS'nin kendi kabuğu. Seçim olmazsa en yakın dizin açılır. */
    fun reveal(f: File) {
        // ok is true only if the file exists and the platform command worked; on Mac, open must
        // also exit with 0 within five seconds.
        val ok = f.exists() && runCatching {
            when {
                // Explorer's exit status is never read, so a started process counts as success.
                AppDirs.isWindows -> { ProcessBuilder("explorer.exe", "/select,", f.absolutePath).start(); true }
                AppDirs.isMac -> ProcessBuilder("open", "-R", f.absolutePath).start()
                    .let { it.waitFor(5, TimeUnit.SECONDS) && it.exitValue() == 0 }
                else -> false
            }
        }.getOrDefault(false)
        if (ok) return
        // The fallback walks up from the file, or from the directory itself, to the first existing
        // directory and opens it; failures are swallowed.
        generateSequence(if (f.isDirectory) f else f.parentFile) { it.parentFile }
            .firstOrNull { it.isDirectory }?.let { dir ->
                runCatching { if (AppDirs.isMac) ProcessBuilder("open", dir.absolutePath).start() else Desktop.getDesktop().open(dir) }
            }
    }

    /**
     * Failures such as a malformed URI or no desktop browse support are silently ignored.
     */
    fun openUrl(url: String) { runCatching { Desktop.getDesktop().browse(URI(url)) } }

    /** Cihaz adı: OS + sürüm, en fazla 60 karakter. */
    fun device(): String = "${System.getProperty("os.name")} ${System.getProperty("os.version")}".take(60)
}
