/*
 * Picks a camera source once, on first use. If the JOINTO_MOCAP_SOURCE environment variable or the
 * jointo.mocap.source property is set, it reads frames from that file. Otherwise it uses WinCam on
 * Windows, MacCam on macOS and null elsewhere. It can also open the system's camera privacy
 * settings.
 */
package com.dorviren.jointo

import java.io.File

object Cameras {
    private val os = System.getProperty("os.name").lowercase()
    val isMac = os.contains("mac")
    val isWindows = os.contains("win")

    /**
     * The environment variable is read before the property, so it wins when both are set. Because
     * of lazy, the result, including null, is never recomputed.
     */
    val backend: CamBackend? by lazy {
        // 1) Test yolu: dosyadan besleme
        (System.getenv("JOINTO_MOCAP_SOURCE") ?: System.getProperty("jointo.mocap.source"))
            ?.let { return@lazy FileCam(File(it)) }
        // 2) Platforma göre gerçek kamera arka ucu
        when {
            // If WinCam throws while being built, the error goes to stderr and backend stays null.
            isWindows -> runCatching { WinCam() }
                .onFailure { System.err.println("Jointo: kamera arka ucu yüklenemedi: $it") }
                .getOrNull()
            isMac -> MacCam()
            else -> null
        }
    }

    fun fromFile(src: File): CamBackend = FileCam(src)

    /** Kamera izinleri için işletim sistemi ayar ekranını açar (varsa). */
    fun openPrivacySettings() {
        // runCatching swallows any failure to start the settings process; on other systems nothing
        // is launched.
        runCatching {
            when {
                isMac -> ProcessBuilder(
                    "open",
                    "x-apple.systempreferences:com.apple.preference.security?Privacy_Camera",
                ).start()
                isWindows -> ProcessBuilder("cmd", "/c", "start", "", "ms-settings:privacy-webcam").start()
                else -> null
            }
        }
    }
}
