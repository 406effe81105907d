/*
 * Shows a desktop notification, skipped when JOINTO_NO_OS_NOTIFY is 1 or there is no display. On
 * macOS it runs osascript; elsewhere it adds a tray icon, shows a balloon and removes the icon 15
 * seconds later on a daemon thread. Any failure is printed to stderr instead of thrown.
 */
package com.dorviren.jointo

import java.awt.GraphicsEnvironment
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.image.BufferedImage
import javax.imageio.ImageIO

/** Sistem bildirimi: macOS'ta osascript, diğer işletim sistemlerinde sistem
 *  tepsisi balonu. JOINTO_NO_OS_NOTIFY=1 ise ya da ekran yoksa gösterilmez. */
object OsNotify {
    fun show(title: String, body: String) {
        if (System.getenv("JOINTO_NO_OS_NOTIFY") == "1") return
        if (GraphicsEnvironment.isHeadless()) return
        try {
            if (AppDirs.isMac) mac(title, body) else tray(title, body)
        } catch (t: Throwable) { System.err.println("Jointo: bildirim gösterilemedi: $t") }
    }

    private fun mac(title: String, body: String) {
        // Backslashes are escaped before quotes so the escapes added for quotes are not doubled;
        // a"b becomes "a\"b".
        fun q(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
        ProcessBuilder("osascript", "-e",
            "display notification ${q(body)} with title ${q(title)}")
            .redirectErrorStream(true).start()
    }

    private fun tray(title: String, body: String) {
        if (!SystemTray.isSupported()) return
        val tray = SystemTray.getSystemTray()
        val img = runCatching {
            OsNotify::class.java.getResourceAsStream("/drawable/app_icon.png").use { ImageIO.read(it) }
        }.getOrNull() ?: BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB)
        val icon = TrayIcon(img, "Jointo").apply {
            isImageAutoSize = true
            addActionListener {          // tıklanınca uygulamayı öne al
                AppWindow.window?.run { isVisible = true; toFront(); requestFocus() }
            }
        }
        tray.add(icon)
        icon.displayMessage(title, body, TrayIcon.MessageType.INFO)
        // Balon kısa süre görünür ama ikon kalıcı olmasın: 15 sn sonra kaldır.
        Thread({
            runCatching { Thread.sleep(15_000) }
            runCatching { tray.remove(icon) }
        }, "jointo-notify").apply { isDaemon = true; start() }
    }
}
