package com.dorviren.jointo

import java.io.File

/**
 * Kullanıcının seçtiği dışa aktarma klasörü. Seçilmemişse ya da klasör yoksa
 * [AppDirs.output] kullanılır.
 */
object ExportFolder {
    private const val KEY = "export.dir"

    fun dir(): File {
        val s = Prefs.of("jointo").getString(KEY, null)
        // A saved path that is no longer a directory falls back to the default output.
        if (s != null) { val f = File(s); if (f.isDirectory) return f }
        return AppDirs.output
    }

    fun set(f: File) { Prefs.of("jointo").put(KEY, f.absolutePath) }
}
