package com.dorviren.jointo

import java.io.File

/**
 * Writes [p] into a temporary .jointo package and returns it; deleting the file is left to the
 * caller. A failed write removes the partial file and rethrows.
 */
fun packageOf(p: Project): File {
    val f = File.createTempFile("jointo-paket", ".jointo", AppDirs.cache)
    try {
        f.outputStream().buffered().use { Backup.writePackage(p, it) }
    } catch (t: Throwable) {
        f.delete(); throw t
    }
    return f
}
