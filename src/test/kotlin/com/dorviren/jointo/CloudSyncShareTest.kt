/*
 * Composes editor screens, share cards, project tiles and the collaboration panel off-screen
 * against a CloudStub server, and checks how they react to cloud changes. A change from another
 * device is made by sending raw HTTP requests to the items endpoint with this account's bearer
 * token; syncAll then pulls it in. The tests wait for a banner or list to appear and press buttons
 * through their semantics actions. The store, the Cloud client, Companies and the collab prefs are
 * global, so tests log out, switch back or restore them in finally blocks.
 */
package com.dorviren.jointo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import stubs.cloud.CloudStub
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.util.UUID

/**
 * The studio's cloud banner (a newer version, a deletion elsewhere), deleting a share link, moving
 * a project to another company and handing a stored project to one student: drawn off-screen and
 * driven as a user would, against the cloud stand-in (JOINTO_API, see the pom).
 */
@OptIn(ExperimentalComposeUiApi::class, androidx.compose.ui.InternalComposeUiApi::class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CloudSyncShareTest {
    private lateinit var stub: CloudStub
    /**
     * A single ProjectStore that the editors and tiles built here also receive, so what they save
     * is what load returns.
     */
    private val store = ProjectStore()

    @BeforeAll fun start() { stub = CloudStub(18787, Files.createTempDirectory("stub").toFile()).start(); Cloud.init() }
    @AfterAll fun stop() { Cloud.logout(); stub.stop() }

    /**
     * Sleeps 300 ms for any sync a sign-in may have started, then waits until none is running, so
     * that sync can't carry over into the next account.
     */
    private fun settle() { Thread.sleep(300); waitFor { !Cloud.syncing } }

    /**
     * Registers and signs in a new account. The address keeps the letters of name plus
     * System.nanoTime(), so every run gets a new one; Cloud.register returns null on success.
     */
    private fun account(name: String) {
        settle(); Cloud.logout()
        assertNull(Cloud.register(name, "${name.filter { it.isLetter() }}-${System.nanoTime()}@okul.test", "gizli-sifre"))
    }

    /**
     * A random UUID keeps ids apart across tests, and the project is saved before it is returned.
     */
    private fun project(name: String) = Project(UUID.randomUUID().toString(), name, 64, 48).also { store.save(it) }

    // ── the off-screen window ──
    /** Presses the button [label] in the row that shows [row] (the banner's, not another of that name). */
    private fun ImageComposeScene.pressBeside(row: String, label: String) {
        // The row's bounds are found first. A button qualifies only if it is clickable, holds
        // label somewhere in its subtree and overlaps the row vertically. With a row from y 100 to
        // 140, a button from 110 to 130 qualifies, while one with the same label from 300 to 330
        // does not. Its OnClick action is called directly, not through pointer events.
        val r = node("the row $row", text(row)).boundsInWindow
        node("button $label") { n ->
            val b = n.boundsInWindow
            n.config.getOrNull(SemanticsActions.OnClick) != null && all(n).any(text(label)) && b.top < r.bottom && b.bottom > r.top
        }.config[SemanticsActions.OnClick].action!!()
        frames()
    }

    /**
     * Matches nodes by content description, for icon buttons that show no text.
     */
    private fun described(s: String): (SemanticsNode) -> Boolean =
        { n -> n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(s) == true }

    /** A sync of its own that runs to its end. */
    private fun syncAll() = runBlocking {
        settle()
        // Calls Cloud.sync every 20 ms until lastSync moves past before, because a call made
        // during another sync returns without syncing. This loop has no deadline.
        val before = Cloud.lastSync
        while (Cloud.lastSync <= before) { Cloud.sync(); Thread.sleep(20) }
        assertNull(Cloud.syncError)
    }

    /** What the other device's sync sends for item [id], with this account's session. */
    private fun otherDevice(method: String, id: String, body: JSONObject) {
        // The request goes straight to apiBase/items/<id> and bypasses the Cloud client, so the
        // local store learns of it only through the next sync.
        val c = URL(Cloud.apiBase + "/items/" + id).openConnection() as HttpURLConnection
        // doOutput is set for every method, so a DELETE also sends its JSON body with the rev.
        c.requestMethod = method; c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.setRequestProperty("Authorization", "Bearer " + Cloud.bearer)
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        // Any status other than 200 fails the test at once.
        assertEquals(200, c.responseCode)
    }

    /** The other device saves its version of [p], named "Öbür cihazda", as its sync does. */
    private fun otherDeviceRenames(p: Project, rev: Long) =
        otherDevice("PUT", p.id, JSONObject().put("kind", "project").put("name", "Öbür cihazda").put("rev", rev)
            .put("data", Json.toJson(p).put("name", "Öbür cihazda").toString()).put("frames", 1))

    @Test
    fun aNewerVersionFromAnotherDeviceShowsTheBannerAndLoads() {
        account("İki cihaz")
        val p = project("Bu cihazda")
        syncAll()
        val editor = EditorState(store.load(p.id)!!, store)
        var opened: Project? = null
        val s = scene(1400, 900) { EditorScreen(editor, store, onBack = {}, onSaveOpen = { q, _ -> opened = q }) }
        try {
            s.frames()
            // A rev 1000 above the local updatedAt makes the server's copy the newer one.
            otherDeviceRenames(p, p.updatedAt + 1000)
            syncAll()
            // The sync left the open project alone and the banner tells of the newer one.
            assertEquals("Bu cihazda", store.load(p.id)?.name)
            val newer = tr("Bu projenin bulutta daha yeni bir sürümü var.")
            // The banner may show a few frames after the sync, so until keeps rendering until its
            // text appears.
            s.until("the banner") { s.nodes().any(text(newer)) }
            // pressBeside limits the press to the button in the banner's row. Its action must pass
            // the newer project to onSaveOpen and write it to the store.
            s.pressBeside(newer, tr("Yenile"))
            s.until("the newer version opens") { opened != null }
            assertEquals("Öbür cihazda", opened?.name)
            assertEquals("Öbür cihazda", store.load(p.id)?.name)
        } finally { s.close() }
    }

    @Test
    fun leavingAnUneditedProjectKeepsTheNewerVersionFromAnotherDevice() {
        account("Bakan cihaz")
        val p = project("Bu cihazda")
        syncAll()
        val editor = EditorState(store.load(p.id)!!, store)
        // Here the rev is only 1 above the local updatedAt. The test requires that a save with
        // nothing edited does not outrank it, so after closing, the sync keeps the other device's
        // name.
        otherDeviceRenames(p, p.updatedAt + 1)
        // Leaving the tab: the editor saves, closes and syncs, with nothing edited.
        editor.saveNow(); EditorClosedNotifier(editor, editor.project, store).dispose()
        syncAll()
        assertEquals("Öbür cihazda", store.load(p.id)?.name)
    }

    @Test
    fun aProjectDeletedOnAnotherDeviceIsDeletedHereFromTheBanner() {
        account("Silen cihaz")
        val p = project("Silinecek proje")
        syncAll()
        val editor = EditorState(store.load(p.id)!!, store)
        var left = false
        val s = scene(1400, 900) { EditorScreen(editor, store, onBack = { left = true }, onSaveOpen = { _, _ -> }) }
        try {
            s.frames()
            // A DELETE whose rev is newer than the local copy marks the project deleted on the
            // server.
            otherDevice("DELETE", p.id, JSONObject().put("rev", p.updatedAt + 1000))
            syncAll()
            // The open project must survive the sync; only the banner's delete button may remove
            // it.
            assertTrue(store.load(p.id) != null, "the sync deleted the open project")
            val gone = tr("Bu proje başka bir cihazda silindi.")
            s.until("the banner") { s.nodes().any(text(gone)) }
            s.pressBeside(gone, tr("Sil"))
            // Deleting from the banner must leave the editor through onBack and remove the project
            // from the store.
            assertTrue(left)
            assertNull(store.load(p.id))
        } finally { s.close() }
    }

    @Test
    fun aDeletedShareLinksWatchPageIsGone() {
        account("Yayın")
        // A small .mp4 file of fixed bytes, deleted on exit; the share is created directly through
        // CollabApi.
        val video = Files.createTempFile("share", ".mp4").toFile().apply { writeBytes(byteArrayOf(0, 0, 0, 24) + "ftypisom".toByteArray() + ByteArray(52)); deleteOnExit() }
        val share = CollabApi.default.createShare("Silinecek", video, ByteArray(8), 1000, comments = true, review = false)
        var changed = false
        val s = scene { ShareCard(share, onChanged = { changed = true }, toast = {}) }
        try {
            s.frames()
            // Deleting takes two presses. The first changes the button's description, and only the
            // second press, matched by that new description, deletes the link and calls onChanged.
            s.click("delete", described(tr("Sil")))
            s.click("delete again", described(tr("Silmek için yeniden bas")))
            s.until("the list reloads") { changed }
        } finally { s.close() }
        // The stand-in answers a link that is gone with 410.
        val c = URL(share.url).openConnection() as HttpURLConnection
        // responseCode reads the status without throwing on an error code, so 410 can be compared
        // directly.
        assertEquals(410, c.responseCode)
    }

    @Test
    fun aProjectMovedToASecondCompanyShowsOnlyThere() {
        // Companies is global. The test starts from MAIN, and the finally block switches back and
        // removes the added company.
        val second = Companies.add("İkinci şirket")
        Companies.switch(Companies.MAIN)
        val p = project("Taşınacak")
        // Only the tile is composed, and the project is moved through its menu. The save is
        // awaited with waitFor rather than checked right after the click.
        val s = scene(400, 700) { ProjectTile(p, open = {}, delete = {}, rename = {}, duplicate = {}, share = {}) }
        try {
            s.frames()
            s.click("the menu", described(tr("Daha fazla")))
            s.click("the company", text("İkinci şirket"))
            waitFor { store.load(p.id)?.company == second.id }
            // visibleProjects follows the current company: the moved project is missing under MAIN
            // and present after switching to the second company.
            assertTrue(visibleProjects(store).none { it.id == p.id })
            Companies.switch(second.id)
            assertTrue(visibleProjects(store).any { it.id == p.id })
        } finally { s.close(); Companies.switch(Companies.MAIN); Companies.remove(second.id) }
    }

    @Test
    fun aChosenStoredProjectReachesOneStudentAndNotTheOther() {
        settle(); Cloud.logout()
        // The session runs with no account. The uid stored in the collab prefs is kept, so the
        // finally block can restore it after the loop rewrites it.
        val prefs = Prefs.of("collab")
        val uid = CollabIdentity.uid
        val host = EditorState(Project("class-host", "Ders", 64, 48), store)
        // getOrThrow fails the test at once if hosting fails.
        val hs = CollabSession.host(host, CollabMode.LAN, true, "Öğretmen").getOrThrow()
        // No guest editor is needed here, so openProject does nothing.
        Collab.openProject = {}
        val kids = listOf("ogrenciElif0001" to "Elif", "ogrenciCan00002" to "Can")
        val guests = ArrayList<CollabSession>()
        val tpl = project("Ödev şablonu ${System.nanoTime()}")
        try {
            // Two students, each with an id of its own, as two computers would have.
            for ((id, nick) in kids) {
                // Each guest joins right after its uid is written, and it is admitted by that same
                // id.
                prefs.put("uid", id)
                guests += CollabSession.join(hs.code, nick, CollabMode.LAN).getOrThrow()
                // A request waits for the teacher's yes unless the session lets them straight in.
                waitFor { hs.joinRequests.any { it.uid == id } || hs.members.any { it.uid == id } }
                // admit is called whether the student is still waiting or is already a member.
                hs.admit(id)
            }
            // Both students must be online members before the panel opens.
            waitFor { hs.members.count { m -> m.online && kids.any { it.first == m.uid } } == 2 }
            // Collab.session is set to the host session before the panel is composed.
            Collab.session = hs
            val s = scene(1000, 1400) { CollabPanel(host) {} }
            try {
                s.frames()
                s.press(tr("Şablon dağıt"))
                // tpl's name carries System.nanoTime(), so the text match finds this project and
                // not one left from another run.
                s.until("the projects") { s.nodes().any(text(tpl.name)) }
                s.press(tpl.name)
                // Only the first student is picked.
                s.press("Elif")
            } finally { s.close() }
            waitFor { guests[0].notice?.contains(tpl.name) == true }
            // The extra second gives a notice sent by mistake time to reach the other guest before
            // the negative check.
            Thread.sleep(1000)
            assertFalse(guests[1].notice?.contains(tpl.name) == true, "the other student got it too")
        } finally {
            // Guests end before the host, and the saved uid is restored even if the test failed.
            guests.forEach { it.end() }; hs.end(); prefs.put("uid", uid)
        }
    }
}
