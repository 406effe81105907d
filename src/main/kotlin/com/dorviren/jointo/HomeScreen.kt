/*
 * Builds the home screen: a fixed-width side column of navigation rows with a Pro area at its
 * foot, and a content box that shows the page picked by the `nav` state. HomeScreen keeps every
 * list, flag and message in remembered state and fills the lists on the IO dispatcher from effects
 * keyed on the home, company and cloud revisions, plus a folder poll every 1.5 s. User actions are
 * gathered into two lambda bundles, HubActions and HomeActions, which the header, the area
 * shortcut chips, the pages and the shell requests all call. Menu commands, OS-offered files and
 * ShellBus requests are each taken by an effect and then cleared, so the same request can arrive
 * again. A delete only hides the item at first and reaches the store after a five-second undo
 * window.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The home screen: the navigation column ([HomeNav]) and the page it picks. It reloads its lists
 * when [homeRev] changes, takes the menu commands waiting in [AppMenu.pending] (new, import, backup
 * all), the files the OS offered ([OpenRequests]) and the requests posted on [ShellBus]
 * ("home", "nav:<page>", "hub:<intent>:<action>[:<choice>]", "brand", "account").
 */
@Composable
fun HomeScreen(
    store: ProjectStore,
    homeRev: Int,
    streak: Int,
    open: (Project, Lesson?) -> Unit,
    onOpenGuide: () -> Unit,
    filmStore: FilmStore,
    openFilm: (Film, Lesson?) -> Unit = { _, _ -> },
) {
    // Coroutines launched here are cancelled when HomeScreen leaves the composition, so the
    // five-second timer in delete never fires after that.
    val scope = rememberCoroutineScope()
    // Kept only in local remembered state, so the page goes back to HOME whenever HomeScreen
    // enters the composition again.
    var nav by remember { mutableStateOf(HomeNav.HOME) }
    // Kept as MutableState objects rather than delegated vars, so the suspend helpers that take
    // them as arguments can write the lists themselves.
    val projects = remember { mutableStateOf(listOf<Project>()) }
    val films = remember { mutableStateOf(listOf<Film>()) }
    val trashP = remember { mutableStateOf(listOf<ProjectStore.Trashed>()) }
    val trashF = remember { mutableStateOf(listOf<FilmStore.Trashed>()) }
    // Every change to this counter reruns the effect that reads both trash lists, so any helper
    // that receives it can refresh the trash page.
    val trashRev = remember { mutableIntStateOf(0) }
    // An empty text hides the toast; the effect keyed on this value clears it 3.5 s after it is
    // set.
    val toast = remember { mutableStateOf("") }
    // Helpers post here; the effect moves the text into toast and resets this to null, so the same
    // message sent twice still changes the key and shows again.
    val toastN = remember { mutableStateOf<String?>(null) }
    // Tab and sort sit here rather than in ProjectsPage, so they hold while switching between the
    // Projects, Animation and Video pages.
    var tab by remember { mutableIntStateOf(0) }
    var sort by remember { mutableStateOf(SortBy.DATE) }
    // These three flags open the sheets drawn after the main row; each sheet's dismiss callback
    // sets its flag back to false.
    var pro by remember { mutableStateOf(false) }
    var language by remember { mutableStateOf(false) }
    var account by remember { mutableStateOf(false) }
    // The Eğitim page shows the classes instead of the lessons after "Sınıf oluştur" or "Ödevler".
    var classes by remember { mutableStateOf(false) }
    // Set by the header's notice button; it shows NoticesSheet until that sheet is dismissed.
    var showNotices by remember { mutableStateOf(false) }
    // A delete waits a few seconds for an undo; leaving the screen commits it at once.
    val pending = remember { mutableStateOf<PendingDelete?>(null) }
    // The effect below is keyed on Unit and would otherwise see only the first value, which is
    // null; this state always holds the latest pending delete.
    val pendingNow = rememberUpdatedState(pending.value)
    // The effect runs once; the result it returns does its work when HomeScreen leaves the
    // composition.
    DisposableEffect(Unit) { PendingDeleteOnDispose(pendingNow) }

    // Lists: on entry, when the editor hands back ([homeRev]), when a company switch changes
    // what is visible and when cloud sync changed the stores ([Cloud.changes]). Trashed items
    // older than 30 days are purged first.
    LaunchedEffect(homeRev, Companies.rev.intValue, Cloud.changes) {
        withContext(Dispatchers.IO) { store.purgeExpired(); filmStore.purgeExpired() }
        // trashRev is passed along so the trash lists can be refreshed together with the main
        // lists.
        reloadLists(store, projects, filmStore, films, trashRev)
    }
    // Projects and films written elsewhere (an MCP tool, another window on the same data) change
    // their folders; the lists follow while Home is shown.
    LaunchedEffect(Unit) {
        val dirs = listOf(java.io.File(AppDirs.files, "projects"), java.io.File(AppDirs.files, "films"))
        // The first reading is taken before the loop, so the first tick compares against the
        // folders as they were on entry. File.lastModified gives 0 for a missing folder, so a
        // folder created later also counts as a change.
        var seen = withContext(Dispatchers.IO) { dirs.map { it.lastModified() } }
        while (true) {
            // delay is cancellable, so the loop stops when the effect leaves the composition with
            // Home.
            delay(1500)
            val now = withContext(Dispatchers.IO) { dirs.map { it.lastModified() } }
            // The two timestamps are compared as a list, so a change in either folder triggers one
            // reload of both lists.
            if (now != seen) { seen = now; reloadLists(store, projects, filmStore, films, trashRev) }
        }
    }
    // The two reads run one after the other, each on the IO dispatcher.
    LaunchedEffect(trashRev.intValue) {
        trashP.value = withContext(Dispatchers.IO) { store.trashed() }
        trashF.value = withContext(Dispatchers.IO) { filmStore.trashed() }
    }
    // A toast from the suspend helpers that report through a nullable state.
    LaunchedEffect(toastN.value) { toastN.value?.let { toast.value = it; toastN.value = null } }
    // A new text changes the key and restarts the 3.5 s timer; setting the same text again does
    // not extend it.
    LaunchedEffect(toast.value) { if (toast.value.isNotEmpty()) { delay(3500); toast.value = "" } }

    // Launches without waiting, so callers such as the undo button return at once.
    fun reload() = scope.launch { reloadLists(store, projects, filmStore, films, trashRev) }
    // The save finishes on the IO dispatcher before open runs, so the editor is handed a project
    // that is already stored.
    fun newProject(p: Project) {
        scope.launch {
            withContext(Dispatchers.IO) { store.save(p) }
            open(p, null)
        }
    }
    fun newFilm() {
        scope.launch {
            // A fresh random UUID is the id, and the film starts at 1280 × 720.
            val f = Film(UUID.randomUUID().toString(), tr("Yeni film"), 1280, 720)
            withContext(Dispatchers.IO) { filmStore.save(f) }
            openFilm(f, null)
        }
    }
    fun importFiles(files: List<java.io.File>) {
        // An empty selection launches nothing, so no import run and no toast.
        if (files.isEmpty()) return
        scope.launch { runImportFiles(files, store, filmStore, toast, projects, films) }
    }
    fun delete(id: String, name: String, film: Boolean, commit: () -> Unit) {
        // A delete still waiting is committed at once, so only one undo bar is ever shown.
        pending.value?.let { d -> scope.launch { runCommit(d, trashRev) } }
        val d = PendingDelete(id, name, film, commit)
        pending.value = d
        scope.launch {
            // The identity check makes the timer do nothing when undo cleared pending or a newer
            // delete replaced it. Deleting A at 0 s and B at 2 s commits A at 2 s through the line
            // above; A's timer at 5 s finds B and skips, and B commits at 7 s.
            delay(5000)
            if (pending.value === d) { pending.value = null; runCommit(d, trashRev); reload() }
        }
    }

    // These callbacks serve the intent cards, the area shortcut chips and the "hub:" shell
    // requests, so an action behaves the same from each of them.
    val hub = HubActions(
        // The look placed in the creator becomes a new project (CharacterProjects.make), opened in the studio.
        createCharacter = { CharacterStudio.session = CreatorSession(Characters.newLook()) { l -> newProject(CharacterProjects.make(l)) } },
        newAnimation = { newProject(Templates.create(TemplateKind.BLANK, tr("Yeni proje"), Aspect.SQUARE, 12, -1, null)) },
        new3D = { startNew3DScene() },
        newFilm = { newFilm() },
        record = { CanvacUi.record = true },
        youtube = { nav = HomeNav.VIDEO },
        music = { MusicEntry.newProject() },
        speech = { SpeechNav.open() },
        newSlides = { nav = HomeNav.SLIDES },
        design = { c, a -> newProject(c.create(a)) },
        openPdf = { DocQuick.openPdf() },
        business = { id -> DocQuick.newFromTemplate(id, I18n.lang.code) },
        signPdf = { DocQuick.openPdf() },
        createClass = { nav = HomeNav.EDU; classes = true },
        joinClass = { Collab.joinOpen = true },
        assignments = { nav = HomeNav.EDU; classes = true },
        go = { nav = it },
        templates = { _ -> nav = HomeNav.TEMPLATES },
        mcp = { nav = HomeNav.SETTINGS },
    )
    // Passed to every page; newBlank, createCharacter, new3D, record and youtube reuse the hub
    // entries. delete and deleteFilm remove the item from the visible list at once while its
    // commit waits in pending.
    val acts = HomeActions(
        open = { p -> open(p, null) },
        openFilm = { f -> Recents.note(f.id, true); openFilm(f, null) },
        openTemplate = { k -> newProject(Templates.create(k, k.label, Aspect.SQUARE, 12, -1, null)) },
        newBlank = hub.newAnimation,
        newFilm = { newFilm() },
        `import` = { importFiles(FileDialogs.openMany(tr("İçe aktar"), IMPORT_EXTS.toList())) },
        backup = {
            FileDialogs.save(tr("Tümünü yedekle"), "jointo-yedek.zip", "zip")?.let { dst ->
                scope.launch { runBackupAll(dst, store, filmStore, toast) }
            }
        },
        delete = { p -> delete(p.id, p.name, false) { store.trash(p) }; projects.value = projects.value - p },
        deleteFilm = { f -> delete(f.id, f.name, true) { filmStore.trash(f) }; films.value = films.value - f },
        rename = { p, name -> scope.launch { renameProject(p, name, store, projects) } },
        duplicate = { p -> scope.launch { duplicateProject(p, store, projects) } },
        share = { p -> DocShares.compose = ShareTarget.project(p) },
        lesson = { l ->
            val p = Templates.create(l.template, l.title, Aspect.SQUARE, 12, -1, null)
            scope.launch { withContext(Dispatchers.IO) { store.save(p) }; open(p, l) }
        },
        guide = onOpenGuide,
        pro = { pro = true },
        account = { account = true },
        language = { language = true },
        createCharacter = hub.createCharacter,
        placeCharacter = { look -> CharacterStudio.session = CreatorSession(look) { l -> newProject(CharacterProjects.make(l)) } },
        go = { nav = it },
        toast = { toast.value = it },
        restore = { id, film -> scope.launch { restoreAction({ reload() }, film, filmStore, id, store, toastN) } },
        purge = { id, film -> scope.launch { deleteTrashedEntry(id, film, filmStore, store, trashRev) } },
        emptyTrash = { scope.launch { clearTrash(trashP, trashF, store, filmStore, trashRev) } },
        openCatalog = { t -> newProject(TemplateCatalog.build(t)) },
        newBlankAspect = { a -> newProject(Templates.create(TemplateKind.BLANK, tr("Yeni proje"), a, 12, -1, null)) },
        new3D = hub.new3D,
        record = hub.record,
        youtube = hub.youtube,
    )

    // Menu commands wait in AppMenu.pending until the home screen is up.
    val cmd = AppMenu.pending
    // Keyed on the command, so the effect runs each time AppMenu.pending takes a new value.
    LaunchedEffect(cmd) {
        when (cmd) {
            AppCmd.NEW -> acts.newBlank()
            AppCmd.IMPORT -> acts.`import`()
            AppCmd.BACKUP -> acts.backup()
            AppCmd.GUIDE -> onOpenGuide()
            null -> {}
        }
        // Clearing a handled command lets the same command, given again, change the key and run
        // once more.
        if (cmd != null) AppMenu.pending = null
    }
    // Files offered on the command line or by the OS.
    val offered = OpenRequests.files
    // The effect runs again whenever the offered list changes; the files passed on are the ones
    // take() returns.
    LaunchedEffect(offered) { if (offered.isNotEmpty()) importFiles(OpenRequests.take()) }
    // Shell requests from the title bar, the mega menu and the company sheet.
    val req = ShellBus.request
    LaunchedEffect(req) {
        // A null request does nothing, so clearing it on the next line does not start a second
        // round of work.
        val r = req ?: return@LaunchedEffect
        // Cleared before acting, so a request is handled only once, and an identical later request
        // changes the key again.
        ShellBus.request = null
        // Any ':' splits the text; "hub:<intent>:<action>:2" gives four parts, and the fourth
        // picks the third choice. An unknown first part matches no branch and is ignored.
        val part = r.split(':')
        when (part[0]) {
            "home" -> nav = HomeNav.HOME
            "nav" -> HomeNav.parse(part.getOrElse(1) { "" })?.let { nav = it }
            "brand" -> nav = HomeNav.BRAND
            "account" -> nav = HomeNav.SETTINGS
            "fn" -> if (part.getOrNull(1) == "youtube") hub.youtube()
            "hub" -> {
                // The intent must match an enum name exactly; an unknown or missing name ends the
                // request quietly.
                val i = HomeIntent.entries.firstOrNull { it.name == part.getOrNull(1) } ?: return@LaunchedEffect
                val a = intentActions(i, hub).firstOrNull { it.id == part.getOrNull(2) } ?: return@LaunchedEffect
                // A fourth part that is not a number counts as absent, so the request falls
                // through to the action's run or to the intent's page.
                val k = part.getOrNull(3)?.toIntOrNull()
                // With an index, only that choice runs, and an index out of range does nothing.
                // Without one, the action's own run wins, and when it has none the screen opens
                // the intent's page.
                if (k != null) a.choices.getOrNull(k)?.run?.invoke() else if (a.run != null) a.run.invoke() else nav = i.nav
            }
        }
    }

    // The lesson index is whole days since the epoch modulo the number of lessons: day 20000 with
    // 7 lessons gives 20000 % 7 = 1. It is remembered, so it does not change at midnight while the
    // screen stays up.
    val todays = remember { Lessons.all[((System.currentTimeMillis() / 86_400_000L) % Lessons.all.size).toInt()] }
    // Rebuilt only when the project count or the last backup time changes; lastBackup serves only
    // as a key.
    val notices = remember(projects.value.size, Notices.lastBackup) { Notices.build(projects.value.size, todays) }
    Row(Modifier.fillMaxSize().background(HomeColors.main)) {
        // The side column: the wordmark in a 64 dp head, the navigation rows, the Pro area at the
        // foot. Rows and the Pro area report their bounds to HomeProbe (the home self-test checks
        // that rows stay between the head and the Pro area).
        // On a short window the Pro area shrinks to one line, so every row stays in view.
        BoxWithConstraints(Modifier.width(220.dp).fillMaxHeight()) {
        // Any window shorter than 740 dp gets the one-line Pro area.
        val compact = maxHeight < 740.dp
        Column(Modifier.fillMaxSize().background(HomeColors.side).padding(horizontal = 12.dp)) {
            Box(Modifier.height(64.dp), contentAlignment = Alignment.CenterStart) { Wordmark(28.dp) }
            // The weight gives the rows all the height between the head and the Pro area, and the
            // scroll keeps rows reachable when they do not fit.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Main rows also reset classes, so Eğitim opens on the lessons again; quick rows
                // leave classes as it is.
                HomeNav.main.forEach { n -> NavRow(n, n == nav) { nav = n; classes = false } }
                Spacer(Modifier.height(10.dp))
                HomeNav.quick.forEach { n -> NavRow(n, n == nav) { nav = n } }
            }
            // The outer padding comes before the probe, so the reported bounds leave out the
            // vertical margin. Clipping before background and click keeps the fill and ripple
            // rounded.
            val proArea = Modifier.padding(vertical = if (compact) 6.dp else 12.dp).fillMaxWidth().homeProbe("pro")
                .clip(RoundedCornerShape(14.dp)).background(HomeColors.navSel).clickable(onClick = acts.pro)
                .padding(if (compact) 8.dp else 12.dp)
            val proText = if (Pro.active) tr("Etkin") else tr("Pro'ya geç")
            // In compact mode the badge and the label share one row, and the label is held to one
            // line.
            if (compact) Row(proArea, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ProBadge()
                Text(proText, color = HomeColors.ink, fontWeight = FontWeight.Bold, fontSize = 13.sp, maxLines = 1)
            } else Column(proArea, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                ProBadge()
                Text(proText, color = HomeColors.ink, fontWeight = FontWeight.Bold, fontSize = 13.sp)
            }
        }
        }
        Box(Modifier.weight(1f).fillMaxHeight()) {
            // Each nav value maps to exactly one page; the undo bar and the toast below are drawn
            // over whichever page is shown.
            when (nav) {
                HomeNav.HOME -> Column(Modifier.fillMaxSize()) {
                    // The unread count goes to the header, and its callback opens the notices
                    // sheet.
                    HomeHeader(streak, hub, acts, Notices.unread(notices), projects.value, films.value) { showNotices = true }
                    Box(Modifier.weight(1f)) { RecentPage(projects.value, films.value, acts) }
                }
                HomeNav.TEMPLATES -> TemplatesPage(acts)
                HomeNav.SLIDES -> SlidesPage { toast.value = it }
                HomeNav.DOCS -> Column(Modifier.fillMaxSize()) {
                    AreaShortcuts(HomeIntent.DOCS, hub)
                    Box(Modifier.weight(1f)) { DocsPage { toast.value = it } }
                }
                // The three navs share ProjectsPage; the first intent whose nav matches supplies
                // the shortcut chips, and no row is drawn if none matches.
                HomeNav.PROJECTS, HomeNav.ANIMATION, HomeNav.VIDEO ->
                    Column(Modifier.fillMaxSize()) {
                        HomeIntent.entries.firstOrNull { it.nav == nav }?.let { AreaShortcuts(it, hub) }
                        Box(Modifier.weight(1f)) {
                            ProjectsPage(tab, { tab = it }, projects.value, films.value, sort, { sort = it },
                                0, store, acts, nav, onDismissFailed = {})
                        }
                    }
                HomeNav.EDU -> Column(Modifier.fillMaxSize()) {
                    AreaShortcuts(HomeIntent.EDU, hub)
                    // After "Sınıf oluştur" or "Ödevler" the classes page shows until a main
                    // navigation row is clicked.
                    Box(Modifier.weight(1f)) { if (classes) ClassesPage(acts, projects.value) else LessonsPage(todays, acts) }
                }
                HomeNav.BRAND -> BrandKitPage(acts)
                HomeNav.SHARED -> SharedPage(acts)
                HomeNav.SETTINGS -> SettingsPage(acts)
                HomeNav.FAVORITES -> FavoritesPage(projects.value, films.value, acts)
                HomeNav.RECENT -> RecentPage(projects.value, films.value, acts)
                HomeNav.TRASH -> TrashPage(trashP.value, trashF.value, acts)
            }
            // The undo bar of a delete, then the toast.
            pending.value?.let { d ->
                Row(
                    Modifier.align(Alignment.BottomCenter).padding(20.dp).clip(RoundedCornerShape(14.dp))
                        .background(HomeColors.ink).padding(horizontal = 16.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(trf("%s çöp kutusuna taşındı", d.name), color = HomeColors.side, fontSize = 13.sp)
                    // Clearing pending before the timer fires means the commit never runs; the
                    // reload brings back the item that delete had removed from the list.
                    TextButton(onClick = { pending.value = null; reload() }) { Text(tr("Geri al")) }
                }
            }
            // The toast shares the undo bar's spot, so it is hidden while a delete waits, but its
            // 3.5 s timer keeps running and it may expire unseen.
            if (toast.value.isNotEmpty() && pending.value == null) {
                Text(toast.value,
                    Modifier.align(Alignment.BottomCenter).padding(20.dp).clip(RoundedCornerShape(14.dp))
                        .background(HomeColors.ink).padding(horizontal = 16.dp, vertical = 10.dp),
                    color = HomeColors.side, fontSize = 13.sp)
            }
        }
    }
    // The sheets are drawn after the main row so they lie above it; the Pro sheet's account link
    // also switches to the Settings page.
    if (pro) ProSheet(onAccount = { pro = false; nav = HomeNav.SETTINGS }) { pro = false }
    if (language) LanguageSheet { language = false }
    if (account) AccountSheet { account = false }
    // The sheet's lesson button starts today's lesson through acts.lesson, the same path the
    // lessons page uses.
    if (showNotices) NoticesSheet(notices, lesson = { acts.lesson(todays) }, backup = acts.backup) { showNotices = false }
}

/** Reports this element's bounds to [HomeProbe] under [key] while probing is on. */
private fun Modifier.homeProbe(key: String): Modifier =
    onGloballyPositioned { if (HomeProbe.enabled) HomeProbe.bounds[key] = it.boundsInRoot() }

/** One row of the navigation column. */
@Composable
private fun NavRow(n: HomeNav, on: Boolean, onClick: () -> Unit) {
    val icon: ImageVector = n.icon
    val label = n.label
    // The probe comes before the clip, so HomeProbe gets each row's full bounds under "nav:" plus
    // the enum name.
    Row(
        Modifier.fillMaxWidth().homeProbe("nav:${n.name}").clip(RoundedCornerShape(10.dp)).background(if (on) HomeColors.navSel else HomeColors.side)
            .clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The selected row gets the brand tint on its icon and bold ink on its label; the others
        // are muted.
        Icon(icon, null, Modifier.size(18.dp), tint = if (on) JointoPurple else HomeColors.muted)
        Text(label, color = if (on) HomeColors.ink else HomeColors.ink2, fontSize = 13.sp,
            fontWeight = if (on) FontWeight.Bold else FontWeight.Medium, maxLines = 1)
    }
}

/** The top of the home page: greeting with the day streak, the intent cards and quick actions. */
@Composable
private fun HomeHeader(
    streak: Int, hub: HubActions, acts: HomeActions, unread: Int, projects: List<Project>, films: List<Film>,
    onNotices: () -> Unit,
) {
    // The greeting row and the intent cards stack 12 dp apart, with side padding matching the area
    // pages.
    Column(Modifier.fillMaxWidth().padding(start = 24.dp, top = 22.dp, end = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("Ne yaratmak istersin?"), color = HomeColors.ink, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.weight(1f))
            // A streak of one day or less shows no badge.
            if (streak > 1) Text(trf("%d gün üst üste", streak), color = JointoPurple, fontWeight = FontWeight.Bold)
            HomeSearchField(projects, films, acts)
            // The button label carries the unread count only when it is above zero.
            TextButton(onClick = onNotices) { Text(if (unread > 0) trf("Bildirimler (%d)", unread) else tr("Bildirimler")) }
            TextButton(onClick = acts.guide) { Text(tr("Rehber")) }
            TextButton(onClick = acts.`import`) { Text(tr("İçe aktar")) }
            TextButton(onClick = acts.backup) { Text(tr("Tümünü yedekle")) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Cards follow the order Personas gives for the selected persona, and each takes an
            // equal share of the row through weight 1f.
            for (i in Personas.order(Personas.selected)) {
                Column(
                    Modifier.weight(1f).clip(RoundedCornerShape(16.dp)).background(i.bg)
                        .clickable { hub.go(i.nav) }.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(i.title, color = i.accent, fontWeight = FontWeight.ExtraBold, fontSize = 15.sp)
                    // A label click runs the action, or else its first choice; a click elsewhere
                    // on the card opens the intent's page through hub.go.
                    intentActions(i, hub).forEach { a ->
                        Text(a.label, Modifier.clickable { a.run?.invoke() ?: a.choices.firstOrNull()?.run?.invoke() },
                            color = HomeColors.ink2, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

/**
 * The shortcuts of an area page: the intent's actions as chips. Each reports its bounds to
 * [HomeProbe] as "area:<id>" while probing is on.
 */
@Composable
private fun AreaShortcuts(i: HomeIntent, hub: HubActions) {
    Row(Modifier.fillMaxWidth().padding(start = 24.dp, top = 20.dp, end = 24.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The chips use the same rule as the header labels: run the action, or else its first
        // choice.
        intentActions(i, hub).forEach { a ->
            Row(
                Modifier.homeProbe("area:${a.id}")
                    .clip(RoundedCornerShape(14.dp)).background(i.bg)
                    .clickable { a.run?.invoke() ?: a.choices.firstOrNull()?.run?.invoke() }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Icons take the intent's accent colour, and chip backgrounds its bg colour, so
                // chips match that intent's header card.
                Icon(a.icon, null, Modifier.size(18.dp), tint = i.accent)
                Text(a.label, color = HomeColors.ink, fontWeight = FontWeight.Bold, fontSize = 13.sp)
            }
        }
    }
}
