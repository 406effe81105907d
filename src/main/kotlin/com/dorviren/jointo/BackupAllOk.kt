/*
 * Runs a backup into dst, returning false and logging to stderr if it throws.
 */
package com.dorviren.jointo

import java.io.File

fun backupAllOk(store: ProjectStore, dst: File, films: FilmStore?): Boolean = runCatching {
    Backup.backupFile(store, dst, films)
}.onFailure { System.err.println("Jointo: yedekleme hatası: $it") }.isSuccess
