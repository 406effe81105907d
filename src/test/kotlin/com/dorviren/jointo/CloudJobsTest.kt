/*
 * Runs the app's cloud features end to end against a CloudStub server on port 18787: project sync,
 * sharing, share links, classes, invitations, a LAN collaboration session and the update check.
 * The helpers keep the global Cloud client in order. settle waits out any sync that a sign-in
 * started. account and signIn log out before switching to another person. syncAll keeps calling
 * Cloud.sync until lastSync passes its starting value. Most tests register new accounts with
 * time-stamped addresses, so they don't lean on each other's data.
 */
package com.dorviren.jointo

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.dorviren.jointo.scene3d.ObjectModel
import com.dorviren.jointo.scene3d.SceneModel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import stubs.cloud.CloudStub
import java.io.File
import java.nio.file.Files

/**
 * The cloud jobs through the program's own client code and the sheets' workers, against the
 * stand-in server (JOINTO_API points at it, see the pom). Two people are two accounts signed in
 * one after the other; the student side uses the student token, as a second instance would.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CloudJobsTest {
    private lateinit var stub: CloudStub

    /**
     * The server is already running when Cloud.init() is called, and stop() logs the client out
     * before shutting the server down.
     */
    @BeforeAll fun start() { stub = CloudStub(18787, Files.createTempDirectory("stub").toFile()).start(); Cloud.init() }
    @AfterAll fun stop() { Cloud.logout(); stub.stop() }

    /** Lets the sync that the last sign-in started finish, so its answer can't end the next session. */
    private fun settle() { Thread.sleep(300); waitFor { !Cloud.syncing } }

    private fun account(name: String): String {
        settle()
        Cloud.logout()
        val mail = "${name.filter { it.isLetter() }}-${System.nanoTime()}@okul.test"
        val err = runBlocking { accountAuthSubmitError(AuthMode.REGISTER, mutableStateOf(mail), mutableStateOf("gizli-sifre"), mutableStateOf(name)) }
        assertNull(err)
        return mail
    }

    /**
     * Switches to an existing account with the password every account here gets; Cloud.login
     * returns null on success.
     */
    private fun signIn(mail: String) {
        settle()
        Cloud.logout()
        assertNull(Cloud.login(mail, "gizli-sifre"))
    }

    /** A sync of its own that runs to its end: one that finds another sync running returns at once. */
    private suspend fun syncAll() {
        settle()
        // before is the timestamp that a new sync must pass. A call made while another sync is
        // running returns at once, so the loop retries every 20 ms for up to 15 s. The timeout
        // message carries Cloud.syncError.
        val before = Cloud.lastSync
        val end = System.currentTimeMillis() + 15_000
        while (Cloud.lastSync <= before) {
            check(System.currentTimeMillis() < end) { "sync never finished: ${Cloud.syncError}" }
            Cloud.sync(); Thread.sleep(20)
        }
        // A new lastSync is not enough on its own: the sync must also have ended without an error.
        assertNull(Cloud.syncError)
    }

    /**
     * Makes a blank square template project and saves it at once, so the next sync uploads it and
     * ProjectStore.load can find it by id.
     */
    private fun project(name: String): Project =
        Templates.create(TemplateKind.BLANK, name, Aspect.SQUARE, 12, -1, null).also { ProjectStore().save(it) }

    @Test
    fun aSyncedProjectComesBackToAnEmptyDataFolder() = runBlocking {
        account("Eşitle")
        val p = project("Bulutta")
        syncAll()
        // The other device has no local copy: remove the file and sync again.
        ProjectStore().delete(p, false)
        // The null load proves the local file is gone before the second sync, so the final load
        // can only come from the server.
        assertNull(ProjectStore().load(p.id))
        syncAll()
        assertEquals("Bulutta", ProjectStore().load(p.id)?.name)
    }

    @Test
    fun aModelPlacedInTheSceneComesBackWithTheSyncedProject() = runBlocking {
        account("Model")
        // Eight fixed bytes in a temporary .glb file, which must come back byte for byte after the
        // round trip.
        val glb = Files.createTempFile("ev", ".glb").toFile().apply { writeBytes(byteArrayOf(103, 108, 84, 70, 2, 0, 0, 0)) }
        val p = project("Modelli sahne")
        p.scene3d = SceneModel().apply { place.objects.add(ObjectModel(src = glb.path)) }
        ProjectStore().save(p)
        syncAll()
        // The other device has no local copy: remove the file and sync again.
        ProjectStore().delete(p, false)
        syncAll()
        // The restored src is not compared with glb.path; the file only has to exist and hold the
        // original bytes. single() fails unless exactly one object came back, and orEmpty turns a
        // missing src into an empty path, which fails isFile and shows the value in the message.
        val src = ProjectStore().load(p.id)?.scene3d?.place?.objects?.single()?.src.orEmpty()
        assertTrue(File(src).isFile, "model src after the sync: '$src'")
        assertTrue(glb.readBytes().contentEquals(File(src).readBytes()))
    }

    @Test
    fun aProjectSharedWithAPersonOpensAsTheirCopy() = runBlocking {
        // The recipient registers first. account then registers the sender, who stays signed in,
        // so the project and the share belong to the sender.
        val bob = account("Bora")
        account("Ayşe")
        val p = project("Paylaşılan")
        val done = mutableStateOf(""); val error = mutableStateOf("")
        // The recipient's address goes in the third argument; error still being empty afterwards
        // is the success signal.
        shareDocAndReport(ShareTarget.project(p), mutableStateListOf(), mutableStateListOf(bob), mutableStateOf("Bak!"),
            mutableStateOf(true), done, error)
        assertEquals("", error.value)

        signIn(bob)
        // Acting as the recipient, fetch returns the share list and the student part, and apply
        // stores them so that received is filled. openProject is swapped for a hook that captures
        // whatever open hands over.
        val (list, student) = DocShares.fetch()!!
        DocShares.apply(list, student)
        val s = DocShares.received.single { it.title == "Paylaşılan" }
        var opened: Project? = null
        DocShares.openProject = { opened = it }
        assertTrue(DocShares.open(s).isSuccess)
        assertEquals("Paylaşılan", opened?.name)
        // A different id shows the recipient got a copy of their own, not the sender's project.
        assertTrue(opened?.id != p.id)
    }

    @Test
    fun aShareLinkOfAnExportedVideoOpensItsWatchPage() {
        account("Yayın")
        val p = project("Bağlantı")
        // An MP4 with side 240, watermarked unless Pro is active; the trailing lambda does nothing
        // here.
        val video = Exporter.export(p, ExportOpts(ExportFormat.MP4, side = 240, watermark = !Pro.active)) { }
        // What the export window's "Bağlantı oluştur" sheet uploads.
        val url = Licensing.share(video, "Bağlantı", ByteArray(8), comments = true, review = false)
        // The returned URL is fetched over HTTP, and the watch page must hold a video element and
        // the share's title.
        val page = java.net.URL(url).readText()
        assertTrue("<video" in page && "Bağlantı" in page)
    }

    @Test
    fun aTeacherReviewsWhatAStudentSubmitted() = runBlocking {
        account("Öğretmen")
        val name = mutableStateOf("5-A"); val err = mutableStateOf<String?>(null); val open = mutableStateOf<Long?>(null)
        // teacherPaneCreate writes the new class's id into open, which is how the id is read back;
        // the class's join code then comes from classDetail.
        teacherPaneCreate(name, err, open)
        val classId = open.value!!
        val code = CollabApi.default.classDetail(classId).code
        val title = mutableStateOf("Zıplayan top"); val e2 = mutableStateOf(""); var made = false
        // made turns true only through the done callback; on failure the assertion prints e2's
        // message.
        createNewAssignment(classId, title, mutableStateOf("Top zıplasın"), mutableStateOf(""), mutableStateOf(null),
            { made = true }, e2, mutableStateOf(true))
        assertTrue(made, e2.value)

        // The student joins with the code and a nickname, and submits a project with its preview.
        val api = CollabApi.default
        val joinErr = mutableStateOf<String?>(null)
        // joinErr staying null means the join with the code and nickname worked.
        // studentClass().second then lists the class's tasks, exactly one here.
        joinStudentClass(api, mutableStateOf(code), mutableStateOf("Elif"), mutableIntStateOf(0), joinErr, mutableStateOf(true))
        assertNull(joinErr.value)
        val task = api.studentClass().second.single()
        // preview = true must give a submission that carries a preview.
        val sub = ClassActions.submit(api, task.id, project("Ödevim"), preview = true, note = "Bitti!")
        assertNotNull(sub.preview)

        val subs = mutableStateOf<List<ApiSubmission>>(emptyList())
        // This is the teacher's view. loadSubmissions fills subs for the task, and its single
        // submission is wrapped in state for the review call.
        loadSubmissions(task, subs, mutableStateOf(""))
        val s = mutableStateOf(subs.value.single())
        assertEquals("Elif", s.value.student?.nickname)
        // The score goes in as the text "95". The student's next studentClass call must show it as
        // the number 95, together with the feedback.
        saveSubmissionReview(s, mutableStateOf("Harika"), mutableStateOf("95"), mutableStateOf(null))
        val seen = api.studentClass().second.single().submission
        assertEquals("Harika", seen?.feedback)
        assertEquals(95, seen?.score)
        // Leaving the class must drop the student token.
        leaveStudentClass(api, mutableIntStateOf(0))
        assertNull(api.studentToken())
    }

    @Test
    fun anInvitationReachesThePersonAndIsAccepted() {
        val bob = account("Davetli")
        account("Ev sahibi")
        // The host creates a room and invites the other account by address, passed in the second
        // list; invite returns the sent and failed lists.
        val room = CollabApi.default.createRoom("Oda", "Ev sahibi")
        val (sent, failed) = CollabApi.default.invite(room.code, emptyList(), listOf(bob))
        assertEquals(1, sent.size); assertTrue(failed.isEmpty())
        signIn(bob)
        // After switching to the invitee, exactly one invitation must be waiting, and answering
        // true must mark it accepted.
        val inv = CollabApi.default.myInvitations().single()
        assertEquals("accepted", CollabApi.default.answerInvitation(inv.id, true, false).status)
    }

    @Test
    fun aGuestEditsTheHostsProjectInALiveSession() {
        // The LAN session runs with no account signed in.
        Cloud.logout()
        val host = EditorState(Project("collab-host", "Ortak", 64, 48), ProjectStore())
        val hs = CollabSession.host(host, CollabMode.LAN, false, "Ev").getOrThrow()
        var guest: EditorState? = null
        // The editor that Root opens for a guest binds to the session, as EditorScreen does.
        Collab.openProject = { p -> javax.swing.SwingUtilities.invokeLater { guest = EditorState(p, ProjectStore()).also { Collab.session!!.bind(it) } } }
        try {
            val gs = CollabSession.join(hs.code, "Misafir", CollabMode.LAN).getOrThrow()
            // Joining only files a request; the host must admit that uid before the guest receives
            // the project.
            waitFor { hs.joinRequests.isNotEmpty() }
            hs.admit(hs.joinRequests.single().uid)
            waitFor { guest != null }
            // The edit runs on the Swing thread, as the guest's UI would run it. The host's frame
            // count reaching 2 shows the inserted frame travelled over the session.
            javax.swing.SwingUtilities.invokeAndWait { assertTrue(guest!!.insertFrameAt(1)) }
            waitFor { host.project.frames.size == 2 }
            // The finally block ends the host session even when a step fails, so a live session
            // can't outlast the test.
            gs.end()
        } finally { hs.end() }
    }

    @Test
    fun anUpdateCheckOnLinuxFindsNothing() {
        // Only Updater.error staying null is checked; no update result is asserted.
        Updater.check(true)
        assertNull(Updater.error)
    }

    /**
     * Polls ok every 50 ms and throws IllegalStateException "timed out" once ms has passed, 15 s
     * by default.
     */
    private fun waitFor(ms: Long = 15_000, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!ok()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(50) }
    }
}
