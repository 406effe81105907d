package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

/** Files offered by the OS for import, kept until taken. */
object OpenRequests {
    var files by mutableStateOf(listOf<File>()); private set
    /**
     * Only existing regular files with an import extension (case-insensitive) are appended;
     * duplicates are kept.
     */
    fun offer(fs: List<File>) { val ok = fs.filter { it.isFile && it.extension.lowercase() in IMPORT_EXTS }; if (ok.isNotEmpty()) files = files + ok }
    /**
     * Each file is handed out once because reading also clears the list.
     */
    fun take(): List<File> = files.also { files = emptyList() }
}
