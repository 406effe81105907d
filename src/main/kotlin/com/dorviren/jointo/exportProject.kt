/*
 * Writes a project package to a file off the main thread and shows the outcome as a toast.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun exportProject(dst: File, p: Project, toast: MutableState<String?>) {
    val ok = withContext(Dispatchers.IO) {
        // Any exception, including failing to open dst, becomes false instead of propagating.
        runCatching {
            BufferedOutputStream(FileOutputStream(dst), 8192).use { Backup.writePackage(p, it) }
        }.isSuccess
    }
    toast.value = if (ok) trf("Kaydedildi: %s", dst.name) else tr("Dosya kaydedilemedi")
}
