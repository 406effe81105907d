package com.dorviren.jointo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The music overlay of the app window: the music home ([MusicNav.screen] "home", with the quick
 * song sheet when [MusicModes.quickOpen]) or the editor of the open project ("editor"), and the DJ
 * screen over both while [Dj.open]. Nothing is drawn while music is closed.
 */
@Composable
fun MusicHost() {
    // The DJ mode takes the whole overlay while it is open (MusicModes.open(MusicMode.DJ)).
    if (Dj.open) {
        Box(Modifier.fillMaxSize()) { DjScreen(Dj.engine, Dj.library, onClose = { Dj.close() }) }
        return
    }
    when (MusicNav.screen) {
        "home" -> Box(Modifier.fillMaxSize()) { MusicHomeScreen() }
        "editor" -> MusicNav.editor?.let { st -> Box(Modifier.fillMaxSize()) { MusicEditorScreen(st) } }
    }
}
