package com.dorviren.jointo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key

/**
 * What [Root] shows for the stage [s]: the splash (a tap or the timer calls [next]), the
 * first-run onboarding (its end writes the "onboarded" flag), or in the APP stage the open project
 * editor, else the top-level [screen]: home, a film or the guide.
 */
@Composable
internal fun rootStageContent(
    s: Stage, next: () -> Unit, prefs: Prefs, store: ProjectStore,
    open: (Project, Lesson?) -> Unit, streak: Int, filmStore: FilmStore,
    openFilm: (Film, Lesson?) -> Unit, stage: MutableState<Stage>,
    editor: MutableState<EditorState?>, homeRev: MutableIntState, screen: MutableState<Screen>,
    film: MutableState<Film?>, filmLesson: MutableState<Lesson?>,
) {
    when (s) {
        Stage.SPLASH -> SplashScreen(next)
        Stage.ONBOARDING -> OnboardingScreen {
            prefs.put("onboarded", true)
            stage.value = Stage.APP
        }
        Stage.APP -> {
            val e = rootEditor(editor)
            if (e != null) {
                // Playback stops and the project saves before the editor is dropped; the home
                // revision bump makes the home lists pick up the saved changes.
                val close = { e.playing = false; e.saveNow(); homeRev.intValue++; rootSetEditor(editor, null) }
                // Keyed on the EditorState, so each opened project gets a fresh composition.
                key(e) {
                    // Quitting (AppMenu.quit, the window's close) saves the open project first.
                    DisposableEffect(e) { CloseGuard.onClose = { e.playing = false; e.saveNow() }; CloseGuardReset() }
                    EditorScreen(
                        editor = e,
                        store = store,
                        onBack = close,
                        onSaveOpen = { p: Project, msg: String? -> open(p, null); rootEditor(editor)?.message = msg },
                    )
                }
            } else when (rootScreen(screen)) {
                Screen.HOME -> HomeScreen(
                    store, rootHomeRev(homeRev), streak, open,
                    onOpenGuide = { rootSetScreen(screen, Screen.GUIDE) },
                    filmStore, openFilm,
                )
                // With no film chosen this falls back to HOME instead of an empty page.
                Screen.FILM -> rootFilm(film)?.let { f ->
                    FilmScreen(f, filmStore, store, rootHomeRev(homeRev),
                        onBack = { rootSetScreen(screen, Screen.HOME); homeRev.intValue++ },
                        openAndPlay = { p: Project -> open(p, null) },
                        splitLesson = filmLesson.value)
                } ?: rootSetScreen(screen, Screen.HOME)
                Screen.GUIDE -> GuideScreen(store,
                    onBack = { rootSetScreen(screen, Screen.HOME) },
                    openAndPlay = open,
                    filmsIn = filmStore,
                    openFilm = openFilm)
            }
        }
    }
}
