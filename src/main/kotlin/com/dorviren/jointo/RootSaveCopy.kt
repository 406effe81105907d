package com.dorviren.jointo

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * File › "save a copy": stores a clean copy of the project open in [e] (media files included)
 * under the original name plus a translated suffix, then bumps the home revision so the project
 * lists show it.
 */
internal suspend fun rootSaveCopy(e: EditorState, store: ProjectStore, homeRev: MutableIntState) {
    val p = e.project
    withContext(Dispatchers.IO) { Backup.duplicate(store, p, "${p.name} ${tr("kopya")}") }
    homeRev.intValue++
}
