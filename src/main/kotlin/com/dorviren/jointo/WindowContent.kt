package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import com.dorviren.jointo.scene3d.Scene3DScreen

@Composable
internal fun WindowContent(window: FrameWindowScope, state: WindowState, store: ProjectStore, filmStore: FilmStore) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Custom in-app title bar.
        TitleBar(window, state)
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                // Clip so content can't draw past this box into the title bar above.
                .clipToBounds(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Any value other than "scene3d", or no variable at all, shows Root; the 3D scene then
            // replaces Root rather than opening on top of it.
            if (System.getenv("JOINTO_START") == "scene3d") {
                // Start directly in the 3D scene, full window.
                Scene3DScreen()
            } else {
                DesktopApp(store, filmStore,
                    onJobSubmitted = { AppActivities.recordJob() },
                    onSwitchActivity = { store.pin(it) },
                    onRequestStop = { if (store.onRequestStop(it)) filmStore.requestSaveStop(it) })
            }
            // In-app About sheet; drawn last so it sits above all content.
            if (AboutInfo.visible) {
                // Closing only clears AboutInfo.visible, which removes the sheet on the next
                // recomposition.
                AboutSheet { AboutInfo.visible = false }
            }
        }
    }
    // Resize borders for the window.
    ResizeEdges(window, state)
}

// ---------- helpers ----------

/**
 * Apre un Film sulla sua pagina-lezione: lo registra tra i recenti, poi imposta
 * film e lezione e passa alla schermata FILM.
 */
private fun onFilmOpened(
    filmState: MutableState<Film?>,
    filmLessonState: MutableState<Lesson?>,
    screenState: MutableState<Screen>,
    film: Film,
    lesson: Lesson?,
) {
    Recents.note(film.id, film = true)  // film aperti di recente
    filmState.value = film
    // A null lesson is stored as is, replacing any lesson from a previously opened film.
    filmLessonState.value = lesson
    screenState.value = Screen.FILM
}
