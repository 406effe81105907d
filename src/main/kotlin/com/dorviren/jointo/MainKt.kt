/*
 * Root chooses a starting stage and keeps the app's navigation state in remembered Compose state:
 * the screen, the open editor, the film and lesson, and a home revision counter. The root* helpers
 * read and change that state. After each composition, side effects publish callbacks and the
 * current editor into global objects, so code outside the composition can open projects, save, or
 * run menu commands. One launched effect opens the pinned project and applies start-up routes
 * taken from environment variables. Another refreshes the recent-project list. The stages
 * crossfade, and global overlays appear above them only in the APP stage.
 */
package com.dorviren.jointo

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dorviren.jointo.scene3d.Scene3DChecks
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app's stages and screens; [openId] is a project to open at once (a pinned window's). Without
 * [intro] the splash and onboarding are skipped.
 */
@Composable
internal fun Root(store: ProjectStore, filmStore: FilmStore, openId: String? = null, intro: Boolean = true) {
    val prefs = remember { Prefs.of("jointo") }
    val streak = remember { updateStreak() }

    // Read once per Root instance; null means no start route was requested.
    val start = remember { System.getenv("JOINTO_START") }
    val stage = remember {
        mutableStateOf(
            when (start) {
                // A pinned window (openId set) or intro = false goes straight to APP, so the
                // splash is shown only for a plain launch.
                null -> if (openId != null || !intro) Stage.APP else Stage.SPLASH
                "onboarding" -> Stage.ONBOARDING
                else -> Stage.APP // any other start value skips splash and onboarding
            }
        )
    }

    // These holders are passed to the root* helpers as whole objects rather than read here, so
    // each helper reads or writes the current value itself.
    val screen = remember { androidx.compose.runtime.mutableStateOf(Screen.HOME) }
    val editor = remember { androidx.compose.runtime.mutableStateOf<EditorState?>(null) }
    val homeRev = remember { androidx.compose.runtime.mutableIntStateOf(0) }
    val film = remember { androidx.compose.runtime.mutableStateOf<Film?>(null) }
    val filmLesson = remember { androidx.compose.runtime.mutableStateOf<Lesson?>(null) }

    // Film and lesson are set before the screen switches to FILM.
    val openFilm: (Film, Lesson?) -> Unit = remember {
        { f, l ->
            rootSetFilm(film, f)
            rootSetFilmLesson(filmLesson, l)
            rootSetScreen(screen, Screen.FILM)
        }
    }
    // Rebuilt only when prefs changes; rootNext gets both prefs and the stage holder to advance
    // the stage.
    val next = remember(prefs) { { rootNext(prefs, stage) } }

    // Splash'a birkac frame boyanma verip (ilk sahne cizilsin diye) sonra gec.
    LaunchedEffect(Unit) {
        withFrameNanos { }
        withFrameNanos { }
        kotlinx.coroutines.delay(1800)
        // The stage may already have moved on during the wait, so next runs only if the splash is
        // still showing.
        if (rootStage(stage) == Stage.SPLASH) next()
    }

    // The trailing Unit gives the lambda the type (Project, Lesson?) -> Unit whatever rootOpen
    // returns.
    val open = remember(store) {
        { p: Project, l: Lesson? -> rootOpen(store, editor, p, l); Unit }
    }

    // These three are read during composition, so the SideEffect below passes rootSync the values
    // of the composition that just finished.
    val docEd = DocNav.editor
    val musicEd = MusicNav.editor.takeIf { MusicNav.screen == "editor" }
    // Non-null only on the FILM screen with no editor open; opening an editor over a film makes
    // this null.
    val filmNow = if (rootScreen(screen) == Screen.FILM && rootEditor(editor) == null) rootFilm(film) else null
    SideEffect {
        rootSync(
            docEd, musicEd, filmNow, stage,
            editor, store, filmStore, homeRev,
            screen, open, openFilm
        )
    }
    // Reassigned after every composition; the lambdas read the editor holder when they are called,
    // so they act on whichever editor is open at that time.
    SideEffect {
        Shortcuts.save = { rootEditor(editor)?.saveNow() }
        Collab.openProject = { p -> rootOpenProject(open, editor, stage, p) }
        // Unlike the lambdas, this is a plain value and only changes when Root recomposes.
        OpsHub.editor = rootEditor(editor)
        OpsHub.openInEditor = { p -> rootOpenInEditor(open, editor, stage, p) }
    }

    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Son proje listesi (AppMenu.recent) — homeRev, düzenleyici ya da şirketler değişince yenilenir.
    val homeRevRecent = rootHomeRev(homeRev)
    // A Boolean key refreshes the list when an editor opens or closes, but not when one editor
    // replaces another.
    val editorRecent = rootEditor(editor) == null
    val companyRecent = Companies.rev.intValue
    LaunchedEffect(homeRevRecent, editorRecent, companyRecent) {
        // The store is listed on the IO dispatcher, so composition does not wait on it.
        val recents = kotlinx.coroutines.withContext(Dispatchers.IO) { store.list() }
        AppMenu.recent = recents.map { it.id to it.name }
    }
    SideEffect {
        Scene3DEntry.store = store
        Scene3DEntry.open = { p -> rootOpen3d(open, stage, editor, homeRev, p) }
        AppMenu.ready = (rootStage(stage) == Stage.APP)
        AppMenu.run = { c -> rootRun(stage, editor, homeRev, screen, c) }
        AppMenu.openProject = { s -> rootOpenProjectById(store, stage, open, editor, s) }
        AppMenu.saveCopy = {
            rootEditor(editor)?.let { e ->
                e.saveNow()
                // saveNow is called before the coroutine starts, so the copy is made after the
                // editor has saved.
                scope.launch { rootSaveCopy(e, store, homeRev) }
            }
        }
        AppMenu.savePackage = {
            rootEditor(editor)?.let { e ->
                e.saveNow()
                // The dialog offers the project's safe name plus .jointo; if it returns null,
                // nothing is launched.
                FileDialogs.save(
                    tr("Proje dosyası olarak kaydet"),
                    Exporter.safeName(e.project) + ".jointo", "jointo"
                )?.let { dst -> scope.launch { rootSavePackage(e, dst, store) } }
            }
        }
    }

    // Start-up routes chosen by JOINTO_START and the other JOINTO_* environment variables.
    LaunchedEffect(Unit) {
        // The pinned project loads on IO; if load gives null, nothing is opened.
        openId?.let { id -> withContext(Dispatchers.IO) { store.load(id) } }?.let { p -> open(p, null) }
        // Each start value matches at most one of these checks, but the JOINTO_SCENE3D_*,
        // HOME_DEMO and COLLAB steps further down run in addition and act on whatever editor is
        // open by then.
        if (start == "editor" || start == "mocap") {
            // Matched case-insensitively, so "square" selects SQUARE; an unset or unknown value
            // falls back to SQUARE.
            val asp = Aspect.entries.firstOrNull {
                it.name.equals(System.getenv("JOINTO_ASPECT"), ignoreCase = true)
            } ?: Aspect.SQUARE
            val p = Templates.create(TemplateKind.PITIR, "Pıtır", asp, 8, -1, Scene.MEADOW.res)
            store.save(p)
            open(p, null)
        }
        if (start == "studio" || start == "export") {
            val p = StudioDemo.create()
            store.save(p)
            open(p, null)
            // Any value counts; only the presence of the variable matters.
            if (System.getenv("JOINTO_APPLY") != null) {
                FrameApplyUi.request = ApplyRequest(0, ApplyTarget.ALL)
            }
        }
        if (start == "canvab") {
            // This route passes the store to the demo instead of saving the project here.
            val p = CanvaBDemo.create(store)
            open(p, null)
        }
        if (start == "chars") {
            val p = StudioDebug.charScene()
            store.save(p)
            open(p, null)
        }
        if (start == "longscene") {
            val p = LongSceneDemo.create()
            store.save(p)
            open(p, null)
        }
        if (start == "scene3d-editor") {
            // A value such as "30" gives 30 fps; an unset or non-numeric value gives 24.
            val fps3 = System.getenv("JOINTO_SCENE3D_FPS")?.toIntOrNull() ?: 24
            val p = Scene3DChecks.acceptanceProject(1920, 1080, fps3, 10f).also { it.name = tr("3B sahne") }
            store.save(p)
            open(p, null)
            // Skipped if no editor is set at this point.
            rootEditor(editor)?.let { e ->
                e.layerIndex = e.layer3d
                val s3 = e.s3
                s3.selected = p.scene3d?.actors?.firstOrNull()?.id
            }
        }
        if (start == "scene3d-new") {
            startNew3DScene()
        }
        // Applied to the current editor, whichever route opened it.
        System.getenv("JOINTO_SCENE3D_STEP")?.toIntOrNull()?.let { step ->
            rootEditor(editor)?.let { e -> Scene3DDemoSteps.apply(e, step) }
        }
        // Covers both scene3d-editor and scene3d-new.
        if (start?.startsWith("scene3d") == true) {
            StudioLayout(Prefs.of("jointo")).show(LibTab.SCENE3D)
        }
        // Only the exact value "1" turns this on.
        if (System.getenv("JOINTO_SCENE3D_PLAY") == "1") {
            rootEditor(editor)?.playing = true
        }
        if (System.getenv("JOINTO_SCENE3D_MOCAP") == "1") {
            rootEditor(editor)?.let { e -> e.s3.mocapFor = e.s3.selected }
        }
        // The value is split on colons, so "a.glb:b.glb" gives two files.
        System.getenv("JOINTO_SCENE3D_IMPORT")?.let { list ->
            rootEditor(editor)?.let { e ->
                Scene3DDemoSteps.importFlow(e, list.split(':').map { File(it) })
            }
        }
        if (start == "film") {
            openFilm(withContext(Dispatchers.IO) { FilmDemo.create(store, filmStore, tr("Örnek film")) }, null)
        }
        // Seeds only an empty store; bumping homeRev re-keys the recent-list effect and signals
        // the home view to reload.
        if (System.getenv("JOINTO_HOME_DEMO") != null && store.list().isEmpty()) {
            HomeDemo.seed(store, filmStore)
            rootSetHomeRev(homeRev, rootHomeRev(homeRev) + 1)
        }
        if (start == "sunpath") {
            val p = SunPathDemo.create(store)
            store.save(p)
            open(p, null)
        }
        if (start == "bubbles") {
            val p = BubbleDemo.create()
            store.save(p)
            open(p, null)
        }
        if (start == "align") {
            val p = AlignDemo.create()
            store.save(p)
            open(p, null)
        }
        if (start == "animdemo") {
            val p = AnimDemo.create(true)
            store.save(p)
            open(p, null)
            rootEditor(editor)?.let { AnimDemo.debug(it, System.getenv("JOINTO_ANIM_SHOT")) }
        }
        if (start == "creator") {
            CharacterStudio.session = CreatorSession(
                Characters.newLook().copy(joints = System.getenv("JOINTO_CREATOR_JOINTS")),
                onPlace = { }
            )
        }
        if (start == "parallax") {
            val p = withContext(Dispatchers.IO) { DemoProjects.parallax() }
            store.save(p)
            open(p, null)
        }
        if (start == "voice") {
            val p = withContext(Dispatchers.IO) { DemoProjects.voice() }
            store.save(p)
            open(p, null)
        }
        if (start == "skin") {
            val p = withContext(Dispatchers.IO) { DemoProjects.skin() }
            store.save(p)
            open(p, null)
        }
        if (start == "canvac") {
            val p = withContext(Dispatchers.IO) { CanvacDemo.create() }
            store.save(p)
            open(p, null)
        }
        if (System.getenv("JOINTO_COLLAB_JOINSHEET") != null) {
            Collab.joinOpen = true
        }
        // The effect waits on IO until the join call returns.
        System.getenv("JOINTO_COLLAB_JOIN")?.let { code ->
            withContext(Dispatchers.IO) { Collab.join(code) }
        }
    }

    Box(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).observeInputMode(),
        Alignment.TopStart
    ) {
        // Fades for 450 ms whenever the stage changes.
        Crossfade(
            targetState = rootStage(stage),
            modifier = Modifier.fillMaxSize(),
            animationSpec = tween(450),
            label = "stage"
        ) { s ->
            rootStageContent(s, next, prefs, store, open, streak, filmStore, openFilm, stage, editor, homeRev, screen, film, filmLesson)
        }
        // Global system overlays — drawn above everything.
        if (rootStage(stage) == Stage.APP) CharacterCreatorHost()
        if (rootStage(stage) == Stage.APP) DocHost()
        if (rootStage(stage) == Stage.APP) PdfMergeHost()
        if (rootStage(stage) == Stage.APP) MusicHost()
        if (rootStage(stage) == Stage.APP) SpeechHost()
        // The sheet closes itself by clearing joinOpen, which removes it on the next
        // recomposition.
        if (rootStage(stage) == Stage.APP && Collab.joinOpen) {
            CollabJoinSheet { Collab.joinOpen = false }
        }
        if (rootStage(stage) == Stage.APP) InvitationHost()
        if (rootStage(stage) == Stage.APP) DocShares.compose?.let { t -> DocShareSheet(t) { DocShares.compose = null } }
        if (rootStage(stage) == Stage.APP) {
            UpdateHost { AppMenu.quit() }
        }
        if (rootStage(stage) == Stage.APP) {
            SideEffect {
                // The editor is cleared first because the film counts as current only when no
                // editor is open (see filmNow).
                CanvacUi.openFilm = { f ->
                    rootSetEditor(editor, null)
                    rootSetHomeRev(homeRev, rootHomeRev(homeRev) + 1)
                    openFilm(f, null)
                }
                // Uses the same condition as filmNow, but it is evaluated when called rather than
                // at composition.
                CanvacUi.currentFilm = {
                    if (rootScreen(screen) == Screen.FILM && rootEditor(editor) == null) rootFilm(film) else null
                }
                // Bumps homeRev before opening, so the recent list is refreshed for the shared
                // project.
                DocShares.openProject = { p ->
                    rootSetHomeRev(homeRev, rootHomeRev(homeRev) + 1)
                    open(p, null)
                }
            }
            CanvacHost(rootEditor(editor), filmStore)
        }
        // Drawn last and in every stage, so it sits above all overlays.
        DragGhost()
    }
}
