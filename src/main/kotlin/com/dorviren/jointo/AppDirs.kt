/*
 * Resolves per-platform folders from os.name, environment variables and the user home. data is
 * computed once and cached; cache, output and desktop are recomputed on each access. unique picks
 * a free file name inside a folder.
 */
package com.dorviren.jointo

import java.io.File
import javax.swing.filechooser.FileSystemView

/** 跨平台数据目录（目录在访问 data/cache/output 时才创建）。 */
object AppDirs {
    val os = (System.getProperty("os.name") ?: "").lowercase()
    val isWindows = os.contains("win")
    val isMac = os.contains("mac")

    /** 可写数据根目录；JOINTO_DATA 环境变量优先。 */
    val data: File by lazy {
        val ov = System.getenv("JOINTO_DATA")
        // A non-blank JOINTO_DATA is used as given, without a Jointo subfolder.
        if (!ov.isNullOrBlank()) return@lazy File(ov).also { it.mkdirs() }
        val home = System.getProperty("user.home")
        // Windows uses APPDATA, and other non-macOS systems use XDG_DATA_HOME; each falls back to
        // a fixed path under the home directory when the variable is unset.
        val base =
            if (isWindows) System.getenv("APPDATA")?.let { File(it) } ?: File(home, "AppData/Roaming")
            else if (isMac) File(home, "Library/Application Support")
            else System.getenv("XDG_DATA_HOME")?.let { File(it) } ?: File(home, ".local/share")
        File(base, "Jointo").also { it.mkdirs() }
    }
    /**
     * Returns the same folder as data.
     */
    val files get() = data
    /** 缓存目录：数据根目录下的 cache。 */
    val cache: File get() = File(data, "cache").also { it.mkdirs() }

    /** 导出输出目录：Windows 用"我的文档"，其余用户主目录/Documents；其下 Jointo 子目录。 */
    val output: File get() {
        val docs = if (isWindows)
            runCatching { FileSystemView.getFileSystemView().defaultDirectory }
                .getOrNull()?.takeIf { it.isDirectory }
                ?: File(System.getProperty("user.home"), "Documents")
        else File(System.getProperty("user.home"), "Documents")
        return File(docs, "Jointo").also { it.mkdirs() }
    }

    /** 桌面目录：Windows 跟随可能被重定向的真实「桌面」，其余用 ~/Desktop；不存在时回退到用户主目录。 */
    val desktop: File get() {
        val home = File(System.getProperty("user.home"))
        val d = if (isWindows)
            runCatching { FileSystemView.getFileSystemView().homeDirectory }.getOrNull()?.takeIf { it.isDirectory }
                ?: File(home, "Desktop")
        else File(home, "Desktop")
        return if (d.isDirectory) d else home
    }

    fun unique(dir: File, name: String): File {
        var f = File(dir, name)
        if (!f.exists()) return f
        // With no dot, base is the whole name and ext is empty, so the counter goes at the end.
        val base = name.substringBeforeLast('.'); val ext = name.substringAfterLast('.', "")
        var i = 2
        // Numbering starts at 2: if a.txt exists, it tries a (2).txt, then a (3).txt, until a name
        // is free.
        while (f.exists()) { f = File(dir, if (ext.isEmpty()) "$base ($i)" else "$base ($i).$ext"); i++ }
        return f
    }
}
