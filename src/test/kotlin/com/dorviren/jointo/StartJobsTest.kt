package com.dorviren.jointo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import java.io.File
import java.util.UUID
import java.util.zip.ZipFile
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The jobs of the home screen and the window's menu, through the functions their buttons call. */
class StartJobsTest {
    private val store = ProjectStore()
    private val films = FilmStore()
    private fun project(name: String) = Project(UUID.randomUUID().toString(), name, 64, 48).also { store.save(it) }

    /** Draws [content] off-screen, frame after frame, until [done] holds (or about 6 s pass). */
    private fun drive(content: @Composable () -> Unit, done: () -> Boolean) {
        val scene = ImageComposeScene(1440, 900, Density(1f), content = content)
        try {
            for (i in 0..150) { scene.render(i * 40_000_000L); if (done()) break; Thread.sleep(40) }
        } finally { scene.close() }
    }

    @Test
    fun theTrashPurgesAfterThirtyDaysAndRestores() = runBlocking {
        val old = project("Eski"); val recent = project("Yeni")
        val film = Film(UUID.randomUUID().toString(), "Film", 320, 180).also { films.save(it) }
        store.trash(old, record = false, now = System.currentTimeMillis() - 31 * 86_400_000L)
        store.trash(recent, record = false); films.trash(film, record = false)
        // What the home screen does on entry, then the Trash page's restore button.
        store.purgeExpired()
        assertTrue(store.trashed().none { it.project.id == old.id }, "trashed 31 days ago: purged")
        val toast = mutableStateOf<String?>(null)
        restoreAction({ Job() }, false, films, recent.id, store, toast)
        restoreAction({ Job() }, true, films, film.id, store, toast)
        assertEquals("Yeni", store.load(recent.id)?.name)
        assertNotNull(films.load(film.id))
        assertEquals(tr("Geri yüklendi"), toast.value)
    }

    @Test
    fun backUpAllWritesEveryProjectAndFilmIntoOneZip() = runBlocking {
        val p = project("Yedek")
        val f = Film(UUID.randomUUID().toString(), "Yedek film", 320, 180).also { films.save(it) }
        val dst = File.createTempFile("jointo-backup", ".zip").apply { deleteOnExit() }
        val toast = mutableStateOf("")
        runBackupAll(dst, store, films, toast)
        val names = ZipFile(dst).use { z -> z.entries().toList().map { it.name } }
        assertTrue("${p.id}.jointo" in names && "films/${f.id}.json" in names, names.toString())
        assertEquals(trf("Kaydedildi: %s", dst.name), toast.value)
        // The backup imports back: the project's package inside it opens.
        assertTrue(Backup.importReport(store, dst, films).let { it.added + it.updated + it.skipped } > 0)
    }

    @Test
    fun theLanguageSwitchRedrawsTheStrings() {
        val before = I18n.lang
        val seen = mutableListOf<String>()
        val scene = ImageComposeScene(200, 100, Density(1f)) { val s = tr("Ayarlar"); SideEffect { seen += s } }
        try {
            I18n.set(Lang.TR); scene.render(0L)
            // The change reaches the scene once the snapshot's apply notifications go out.
            I18n.set(Lang.DE); androidx.compose.runtime.snapshots.Snapshot.sendApplyNotifications(); scene.render(50_000_000L)
            assertEquals(listOf("Ayarlar", "Einstellungen"), seen)
            // The next start reads the choice back.
            I18n.init(); assertEquals(Lang.DE, I18n.lang)
        } finally { scene.close(); I18n.set(before) }
    }

    @Test
    fun quittingSavesTheOpenProject() {
        val p = project("Açık")
        var quit = false
        // A window opened on the project: the editor comes up and installs the quit guard.
        drive({ AppRoot(store, films, windowProjectId = p.id) }) {
            val e = OpsHub.editor?.takeIf { it.project.id == p.id && CloseGuard.onClose != null }
            if (e != null && !quit) {
                e.project.name = "Çıkarken kaydedildi"
                // Quit's confirm (the save-before-quit question, the same guard AppMenu.quit runs).
                FilmStore.requestSaveQuit(0) { quit = true }
            }
            quit
        }
        assertTrue(quit)
        assertEquals("Çıkarken kaydedildi", store.load(p.id)?.name)
        assertNull(CloseGuard.onClose, "the closed editor leaves no guard behind")
    }

    @Test
    fun aFileFromTheCommandLineIsImportedByTheHomeScreen() {
        val name = "Paket ${UUID.randomUUID()}"
        val p = Project(UUID.randomUUID().toString(), name, 64, 48)
        val pkg = File.createTempFile("jointo-open", ".jointo").apply { deleteOnExit() }
        pkg.outputStream().use { Backup.writePackage(p, it) }
        // main(args) queues its arguments; a file of another kind is left out.
        OpenRequests.offer(listOf(pkg, File.createTempFile("jointo-open", ".txt").apply { deleteOnExit() }))
        assertEquals(listOf(pkg), OpenRequests.files)
        drive({ AppRoot(store, films) }) { store.list().any { it.name == name } }
        assertTrue(store.list().any { it.name == name }, "the package was imported")
        assertTrue(OpenRequests.files.isEmpty())
    }
}
