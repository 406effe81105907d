package com.dorviren.jointo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Baslangic asamasini prefs'teki "onboarded" bayragina gore kur. */
internal fun rootNext(prefs: Prefs, stage: MutableState<Stage>) {
    // A missing flag counts as false, which shows onboarding.
    stage.value = if (prefs.getBoolean("onboarded", false)) Stage.APP else Stage.ONBOARDING
}

/** Projeyi (varsa secili dersle) acar: son dosyalara not eder ve editor durumunu kurar. */
internal fun rootOpen(store: ProjectStore, editor: MutableState<EditorState?>, p: Project, l: Lesson?) {
    Recents.note(p.id, false)
    editor.value = EditorState(p, store).apply {
        tool = Tool.SELECT
        lesson = l
        // A lesson's start tool overrides the SELECT default; without a lesson the tool stays
        // SELECT.
        l?.startTool?.let { st -> tool = st }
    }
}

/** APP asamasindayken acik olan ogeyi sekme olarak bildirir ve sekme secimini [selectTab]'e baglar. */
internal fun rootSync(
    docEd: DocEditorState?, musicEd: MusicEditorState?, filmNow: Film?,
    stage: MutableState<Stage>, editor: MutableState<EditorState?>,
    store: ProjectStore, filmStore: FilmStore, homeRev: MutableIntState, screen: MutableState<Screen>,
    open: (Project, Lesson?) -> Unit, openFilm: (Film, Lesson?) -> Unit,
) {
    // Branch order sets precedence: the merge tool, then speech, document, music, project, film;
    // only the first open item becomes the active tab.
    if (stage.value == Stage.APP) when {
        PdfMerge.open         -> Tabs.note(TabKind.TOOL, "merge", td("Dosyaları birleştir"))
        SpeechNav.open        -> Tabs.note(TabKind.TOOL, "speech", tr("Ses ve Yazı"))
        docEd != null         -> Tabs.note(TabKind.DOC, docEd.doc.id, docEd.doc.name)
        musicEd != null       -> Tabs.note(TabKind.MUSIC, musicEd.project.id, musicEd.project.name)
        editor.value != null  -> editor.value?.let { Tabs.note(TabKind.PROJECT, it.project.id, it.project.name) }
        filmNow != null       -> Tabs.note(TabKind.FILM, filmNow.id, filmNow.name)
        else                  -> Tabs.active = null
    }
    // Reassigned on every call so the handler uses the current arguments.
    Tabs.select = { selectTab(store, filmStore, stage, editor, homeRev, screen, open, openFilm, it) }
}

/** Sekme secimi: `t` null = sekmesiz ana ekran. Acik editorleri kapatir ve secilen sekmenin ogesini
 *  acar; bulunamayan kimligi sekmelerden duser. */
private fun selectTab(
    store: ProjectStore, filmStore: FilmStore, stage: MutableState<Stage>,
    editor: MutableState<EditorState?>, homeRev: MutableIntState, screen: MutableState<Screen>,
    open: (Project, Lesson?) -> Unit, openFilm: (Film, Lesson?) -> Unit, t: AppTab?,
) {
    val cur = Tabs.active
    // Teardown runs only for a different tab (kind or id differs) or for null, so reselecting the
    // active tab leaves open editors untouched.
    if (stage.value == Stage.APP && (t == null || cur == null || t.kind != cur.kind || t.id != cur.id)) {
        // Playback stops and the project is saved before the editor is cleared, so unsaved changes
        // are written first.
        DocNav.close(); if (MusicNav.screen != null) MusicNav.close(); ToolTabs.hideAll(); editor.value?.let { it.playing = false; it.saveNow(); editor.value = null }
        homeRev.intValue++; when (t?.kind) {
            null -> screen.value = Screen.HOME
            // An id that no longer loads drops its tab; the editors are already closed at this
            // point.
            TabKind.PROJECT -> { val p = store.load(t.id); if (p != null) open(p, null) else Tabs.forget(t.id) }
            TabKind.FILM -> { val f = filmStore.load(t.id); if (f != null) openFilm(f, null) else Tabs.forget(t.id) }
            TabKind.DOC -> { val d = DocStore.load(t.id); if (d != null) DocNav.open(d) else Tabs.forget(t.id) }
            TabKind.MUSIC -> { val m = MusicStore.load(t.id); if (m != null) MusicNav.open(m) else Tabs.forget(t.id) }
            // araç sekmesi: ana ekranın üstünde gösterilir
            TabKind.TOOL -> { screen.value = Screen.HOME; ToolTabs.show(t.id) }
        }
    } else if (t == null) screen.value = Screen.HOME
    // Sekmesiz donuste katmanlari kapat ve (bekleyen istek yoksa) ana ekran istegi gonder.
    if (stage.value == Stage.APP && t == null) {
        DocNav.close(); if (MusicNav.screen != null) MusicNav.close(); ToolTabs.hideAll()
        // Only fills an empty request, so a pending shell request is never overwritten.
        if (ShellBus.request == null) ShellBus.request = "home"
    }
}

/** Açık projeyi kaydeder ve oynatmayı keser, gerekirse APP aşamasına geçer, sonra projeyi açar. */
internal fun rootOpenProject(
    open: (Project, Lesson?) -> Unit,
    editor: MutableState<EditorState?>, stage: MutableState<Stage>, p: Project,
) {
    editor.value?.let { it.playing = false; it.saveNow() }
    if (stage.value != Stage.APP) stage.value = Stage.APP
    open(p, null)
}

/** [rootOpenProject] gibi; ardından açılan editörü [OpsHub.editor]'e yayınlar. */
internal fun rootOpenInEditor(
    open: (Project, Lesson?) -> Unit, editor: MutableState<EditorState?>,
    stage: MutableState<Stage>, p: Project,
) {
    editor.value?.let { it.playing = false; it.saveNow() }     /* MEVCUT projeyi kaydet + oynatmayi kes */
    if (stage.value != Stage.APP) stage.value = Stage.APP
    open(p, null)
    // Read after open() so the newly opened editor is published, not the previous one.
    OpsHub.editor = editor.value
}

/** Yalnızca APP aşamasında: açık projeyi kaydeder ve oynatmayı keser, ana ekran sürümünü artırır,
 *  seçileni açar. */
internal fun rootOpen3d(
    open: (Project, Lesson?) -> Unit,
    stage: MutableState<Stage>, editor: MutableState<EditorState?>, homeRev: MutableIntState, p: Project,
) {
    if (stage.value != Stage.APP) return
    editor.value?.let { it.playing = false; it.saveNow() }   /* MEVCUT projeyi kaydet + oynatmayi kes */
    homeRev.intValue++
    open(p, null)                               /* seciliyi ac */
}

/** Menü komutunu yalnızca APP aşamasında işler: açık editörü kaydedip kapatır; GUIDE rehberi açar,
 *  diğer komutlar ana ekranda bekletilir. */
internal fun rootRun(
    stage: MutableState<Stage>, editor: MutableState<EditorState?>,
    homeRev: MutableIntState, screen: MutableState<Screen>, cmd: AppCmd,
) {
    if (stage.value != Stage.APP) return
    editor.value?.let {
        it.playing = false; it.saveNow()
        // The home revision changes only when an editor was actually closed.
        homeRev.intValue++
        editor.value = null
    }
    // GUIDE is not stored in AppMenu.pending; other commands wait there for the home screen.
    if (cmd == AppCmd.GUIDE) screen.value = Screen.GUIDE
    else { screen.value = Screen.HOME; AppMenu.pending = cmd }
}

/** Kimlikle proje açar (yalnızca APP aşamasında); proje bulunamazsa hiçbir şey yapmaz. */
internal fun rootOpenProjectById(
    store: ProjectStore, stage: MutableState<Stage>,
    open: (Project, Lesson?) -> Unit, editor: MutableState<EditorState?>, id: String,
) {
    if (stage.value != Stage.APP) return
    // Loading comes before saving, so an unknown id leaves the open editor as it was.
    val p = store.load(id) ?: return
    editor.value?.let { it.playing = false; it.saveNow() }   /* başka proje açılıyor: açık olanı kaydet */
    open(p, null)
}
