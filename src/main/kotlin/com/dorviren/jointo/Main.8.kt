package com.dorviren.jointo

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/** Root of the app: splash, first-run onboarding, then the editor or one of the root screens. */
@Composable
private fun Root(store: ProjectStore, filmStore: FilmStore) {
    val prefs = remember { Prefs() }
    val localeCode = rememberLocaleCode()
    JoinToTheme(localeCode = localeCode) {

    var stage by remember { mutableStateOf(Stage.SPLASH) }
    var editor by remember { mutableStateOf<EditorState?>(null) }
    var film by remember { mutableStateOf<Film?>(null) }
    // Bumped whenever the editor or a film closes, so screens that take it reload their project
    // lists.
    var homeRev by remember { mutableIntStateOf(0) }
    // How many days in a row the user has been around.
    val streak = remember { Streak.touchAndGet(prefs) }
    // Which root screen is showing.
    var screen by remember { mutableStateOf(Screen.HOME) }
    // The split-screen "lesson" panel a film can open alongside the player (null = not open).
    var filmLesson by remember { mutableStateOf<Lesson?>(null) }

    // Onboarding is shown only until the "onboarded" flag is written when it finishes.
    val next = { stage = if (prefs.bool("onboarded", false)) Stage.APP else Stage.ONBOARDING }
    val open = { p: Project, msg: String? ->
        editor = EditorState(store, p.open(), initialMessage = msg)
    }

    // Any open editor is stopped and saved first, so a film never starts while a project is still
    // playing or unsaved.
    val openFilm = { f: Film, lessonId: String? ->
        filmLesson = lessonId?.let { Lessons[it] }
        editor?.let { it.setPlaying(false); it.saveNow() }
        editor = null
        homeRev++
        film = f
        screen = Screen.FILM
    }

    Box(modifier = Modifier.fillMaxSize().background(c.bg)) {
        Crossfade(
            targetState = stage,
            animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessLow),
            label = "stage",
        ) { s ->
            when (s) {
                Stage.SPLASH -> SplashScreen(next)
                Stage.ONBOARDING -> OnboardingScreen {
                    prefs.put("onboarded", true)
                    stage = Stage.APP
                }
                Stage.APP -> {
                    val e = editor
                    if (e != null) {
                        // Playback stops and the project saves before the editor is dropped.
                        // Bumping homeRev makes the screens that take it pick up the saved
                        // changes.
                        val close = { e.setPlaying(false); e.saveNow(); homeRev++; editor = null }
                        // Keying on the EditorState gives each opened project a fresh composition,
                        // so state remembered inside EditorScreen never carries over from the
                        // previous project.
                        key(e) {
                            EditorScreen(
                                editor = e,
                                store = store,
                                onBack = close,
                                // A select-and-save from the preview opens that project, then the
                                // message is shown in the fresh editor.
                                onSaveOpen = { p, msg -> open(p, null); editor?.setMessage(msg) },
                            )
                        }
                    } else when (screen) {
                        Screen.HOME -> HomeScreen(
                            store, homeRev, streak, open,
                            onOpenGuide = { screen = Screen.GUIDE },
                            filmStore, openFilm,
                        )
                        // With no film chosen, this falls back to HOME instead of showing an empty
                        // page.
                        Screen.FILM -> film?.let { f ->
                            FilmScreen(f, filmStore, store, homeRev,
                                onBack = { screen = Screen.HOME; homeRev++ },
                                openAndPlay = { p -> open(p, null) },
                                splitLesson = filmLesson)
                        } ?: run { screen = Screen.HOME }
                        // The guide, shown as its own page in place of the HOME screen.
                        Screen.GUIDE -> GuideScreen(store,
                            onBack = { screen = Screen.HOME },
                            openAndPlay = open,
                            filmsIn = filmStore,
                            openFilm = openFilm)
                    }
                }
            }
        }

        // A document opened from anywhere sits above the current screen; its links close the
        // editor or the document before moving on.
        DocNav.Host {
            // The editor is already null when openFilm runs, so its own save step does nothing a
            // second time.
            DocPanel(
                openFilm = { f: Film ->
                    editor?.let { it.setPlaying(false); it.saveNow() }
                    editor = null
                    homeRev++
                    openFilm(f, null)
                },
                openAndPlay = { p: Project ->
                    DocNav.close()
                    editor?.let { it.setPlaying(false); it.saveNow() }
                    homeRev++
                    open(p, null)
                },
            )
        }
    }
    }
}

/** Top-level app stages: splash, first-run onboarding, then the app itself. */
private enum class Stage { SPLASH, ONBOARDING, APP }
