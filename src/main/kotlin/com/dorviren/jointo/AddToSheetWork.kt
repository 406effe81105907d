/*
 * Wraps MusicActions.addTo so that any thrown exception becomes a failed Result.
 */
package com.dorviren.jointo

import java.io.File

fun addToSheetWork(project: MusicProject, kind: String, id: String): Result<File> = runCatching {
    MusicActions.addTo(project, kind, id)
}
