package com.dorviren.jointo

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * File › "save as project file": writes the project open in [e] as a `.jointo` package to [dst].
 * The stored copy is packaged when there is one (the caller saved it just before), so the package
 * holds what is on disk.
 */
internal suspend fun rootSavePackage(e: EditorState, dst: File, store: ProjectStore) {
    withContext(Dispatchers.IO) {
        val p = store.load(e.project.id) ?: e.project
        BufferedOutputStream(FileOutputStream(dst), 8192).use { Backup.writePackage(p, it) }
    }
}
