/*
 * Drives the Home, sharing, account and class screens off-screen against a local cloud stub, and
 * keeps one instance of the test class for every test. The stub and Cloud are started once in
 * start and torn down in stop. Each test that needs a user first calls account, which logs out and
 * registers a new address, so no test reuses another's sign-in. Screens are built with scene and
 * driven through their semantics nodes by the type and key helpers, then checked with until polls,
 * and each scene is closed in a finally block. Projects all go into one shared ProjectStore, so
 * cards saved by one test can still be there in later ones.
 */
package com.dorviren.jointo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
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
 * Home search and renaming, the lists following other writers, share-link switches, invites by
 * e-mail, sharing a document, the profile name, sign-in messages and join requests: drawn
 * off-screen and driven as a user would, against the cloud stand-in (JOINTO_API, see the pom).
 */
@OptIn(ExperimentalComposeUiApi::class, androidx.compose.ui.InternalComposeUiApi::class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class HomeAccountShareTest {
    private lateinit var stub: CloudStub
    /**
     * One store for the whole class. Projects made by project land here, and the HomeScreen test
     * reads the same store.
     */
    private val store = ProjectStore()

    /**
     * The stub gets port 18787 and a throwaway data folder, and Cloud.init is called only after
     * the stub has started.
     */
    @BeforeAll fun start() { stub = CloudStub(18787, Files.createTempDirectory("stub").toFile()).start(); Cloud.init() }
    /**
     * Logging out comes first, while the stub is still up to answer.
     */
    @AfterAll fun stop() { Cloud.logout(); stub.stop() }

    // ── accounts ──
    private fun settle() { Thread.sleep(300); waitFor { !Cloud.syncing } }

    /**
     * Registers a new account and returns its e-mail, and later steps such as createShare run as
     * this account. settle sleeps 300 ms and then waits until Cloud.syncing is false, so the
     * logout does not cut into a running sync. Cloud.register returns null when it succeeds.
     */
    private fun account(name: String): String {
        settle(); Cloud.logout()
        // Keeping only the letters of the name and adding System.nanoTime() makes each address
        // unique, even when names repeat. For example "Ev sahibi" gives
        // "Evsahibi-<nanos>@okul.test".
        val mail = "${name.filter { it.isLetter() }}-${System.nanoTime()}@okul.test"
        assertNull(Cloud.register(name, mail, "gizli-sifre"))
        return mail
    }

    /**
     * Uses the same password that account registers, and null from Cloud.login means success.
     */
    private fun signIn(mail: String) { settle(); Cloud.logout(); assertNull(Cloud.login(mail, "gizli-sifre")) }

    // ── the off-screen window ──
    /** Types [value] into the text field whose label (or current text) is [label]. */
    private fun ImageComposeScene.type(label: String, value: String) {
        // A node matches if it accepts SetText and either shows the label or already holds it as
        // its trimmed value. Because of the second case, a value typed once can serve as the label
        // for the next call.
        val f = node("field $label") { n ->
            n.config.getOrNull(SemanticsActions.SetText) != null &&
                (all(n).any(text(label)) || n.config.getOrNull(SemanticsProperties.EditableText)?.text?.trim() == label)
        }
        // Replaces the whole text with one SetText action instead of typing key by key. The !!
        // fails the test if the node has no such action.
        f.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        frames()
    }

    /** Presses and lets go of a key, as the keyboard sends it to the focused field. */
    private fun ImageComposeScene.key(key: Key, c: Char) {
        // c.code goes in as the code point on both events, so the focused field receives a full
        // press and release.
        sendKeyEvent(KeyEvent(key, KeyEventType.KeyDown, c.code))
        sendKeyEvent(KeyEvent(key, KeyEventType.KeyUp, c.code))
        frames()
    }

    /**
     * Each project gets a random id and a 64×48 canvas, and is saved at once so the store holds it
     * before any screen is built.
     */
    private fun project(name: String) = Project(UUID.randomUUID().toString(), name, 64, 48).also { store.save(it) }

    /**
     * Every callback is a no-op except open. The slots that take two arguments get { _, _ -> } to
     * match their arity.
     */
    private fun acts(open: (Project) -> Unit = {}) = HomeActions(open, {}, {}, {}, {}, {}, {}, {}, {}, { _, _ -> }, {}, {},
        {}, {}, {}, {}, {}, {}, {}, {}, {}, { _, _ -> }, { _, _ -> }, {})

    @Test
    fun theHomeSearchFindsAProjectByPartOfItsNameAndOpensIt() {
        val p = project("Uçan kedi macerası")
        var opened: Project? = null
        // A second project that does not match is listed too, so the search has something to leave
        // out.
        val s = scene { HomeSearchField(listOf(project("Köpek"), p), emptyList(), acts { opened = it }) }
        try {
            s.frames()
            // Upper-case "KEDİ" is searched against the lower-case "kedi" in the name. A hit
            // therefore needs matching that ignores case, including the Turkish dotted İ.
            s.type(tr("Ara…"), "KEDİ")
            s.until("the hit") { s.nodes().any(text("Uçan kedi macerası")) }
            s.click("the hit", text("Uçan kedi macerası"))
            assertEquals(p.id, opened?.id)
        } finally { s.close() }
    }

    @Test
    fun aNameWithSpacesRenamesTheCardWithoutOpeningIt() {
        val p = project("Eski ad")
        var opened = false
        var renamed: String? = null
        val s = scene(400, 500) { ProjectTile(p, open = { opened = true }, delete = {}, rename = { renamed = it }, duplicate = {}, share = {}) }
        try {
            s.frames()
            // The more-options button is found by its content description, since it shows no text.
            s.click("the menu") { n -> n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(tr("Daha fazla")) == true }
            s.click("rename", text(tr("Yeniden adlandır")))
            // A click in the name field and a name with spaces.
            s.click("the name field") { n -> n.config.getOrNull(SemanticsProperties.EditableText)?.text == "Eski ad" }
            s.type("Eski ad", "Uçan kedi")
            // A real space key press, not SetText, so the field's own key handling sees the space.
            // The test then checks that this press does not open the card.
            s.key(Key.Spacebar, ' ')
            s.type("Uçan kedi", "Uçan kedi 2")
            // Done is triggered through its OnClick semantics action rather than a pointer click.
            s.node("done") { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && text(tr("Tamam"))(n) }
                .config[SemanticsActions.OnClick].action!!()
            assertFalse(opened, "editing the name opened the project")
            assertEquals("Uçan kedi 2", renamed)
        } finally { s.close() }
    }

    @Test
    fun theHomeListsFollowAProjectWrittenElsewhere() {
        // Only the card list is checked, so the open and guide callbacks do nothing.
        val s = scene(1440, 900) { HomeScreen(store, 0, 0, open = { _, _ -> }, onOpenGuide = {}, filmStore = FilmStore()) }
        try {
            s.frames(10)
            // What an MCP tool (or a sync) does: the project is written, Home is not left.
            val name = "Başka yerden ${System.nanoTime()}"
            // The short sleep separates the save from the scene's first frames. The card then has
            // to appear while Home stays open.
            Thread.sleep(20); project(name)
            s.until("the new card") { s.nodes().any(text(name)) }
        } finally { s.close() }
    }

    @Test
    fun turningALinksCommentsOffMakesItsWatchPageRefuseAComment() {
        account("Yayın")
        // A throwaway file with an .mp4 suffix, deleted when the JVM exits.
        val video = Files.createTempFile("share", ".mp4").toFile().apply { writeBytes(byteArrayOf(0, 0, 0, 24) + "ftypisom".toByteArray() + ByteArray(52)); deleteOnExit() }
        // Comments start enabled and review starts off, so the first switch on the card turns
        // comments off.
        val share = CollabApi.default.createShare("Bağlantı", video, ByteArray(8), 1000, comments = true, review = false)
        val s = scene { ShareCard(share, onChanged = {}, toast = {}) }
        try {
            s.frames()
            // The card's first switch is Comments.
            s.click("the comments switch") { n -> n.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            // Polls the server's list of shares, not the card, so the switch's change must have
            // reached the stub.
            s.until("the server's answer") { !CollabApi.default.shares().first.single { it.id == share.id }.commentsEnabled }
        } finally { s.close() }
        // Once the scene is closed, a viewer posts a comment as JSON straight to the share's
        // comments URL.
        val c = URL(share.url + "/comments").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(JSONObject().put("nickname", "İzleyici").put("body", "Güzel").toString().toByteArray()) }
        // 403 is the refusal expected once comments are off.
        assertEquals(403, c.responseCode)
    }

    @Test
    fun anEmailInviteFromTheInviteSheetReachesTheOtherAccount() {
        // The invitee registers first. Registering the host second leaves the host as the current
        // account.
        val bob = account("Davetli")
        account("Ev sahibi")
        val host = EditorState(Project("invite-host", "Davet odası", 64, 48), store)
        // Hosts a REMOTE room for the editor. getOrThrow fails the test if hosting fails, and
        // hs.end() runs in finally.
        val hs = CollabSession.host(host, CollabMode.REMOTE, false, "Ev").getOrThrow()
        val s = scene { CollabInviteSheet {} }
        try {
            s.frames()
            // The field is found by its placeholder text, and bob is the invitee's e-mail.
            s.type(tr("E-postayla davet et: ornek@eposta.com"), bob)
            s.press(tr("Davet gönder"))
            s.until("sent") { s.nodes().any(text(trn(1, "1 davet gönderildi", "%d davet gönderildi"))) }
            signIn(bob)
            // Signed in as the invitee, there must be exactly one invitation, and its room code
            // must be the host's.
            assertEquals(hs.code, CollabApi.default.myInvitations().single().roomCode)
        } finally { s.close(); hs.end() }
    }

    @Test
    fun aDocumentSharedFromItsEditorArrivesInTheOtherAccount() = runBlocking {
        val bob = account("Alıcı")
        account("Gönderen")
        val d = BusinessTemplates.create(BusinessTemplates.all.first().id, "tr")
        DocStore.save(d); DocNav.open(d)
        // Cleared first, so a non-null value afterwards can only have come from the click.
        DocShares.compose = null
        val s = scene(1400, 900) { DocPanel(openFilm = {}, openAndPlay = {}) }
        try {
            s.frames()
            s.click("share", text(tr("Kişiyle paylaş…")))
        } finally { s.close(); DocNav.close() }
        // The click leaves its target in DocShares.compose instead of sending it. The !! fails the
        // test if nothing was set there.
        val target = DocShares.compose!!
        assertEquals("doc", target.kind)
        // What the sheet's Share button sends.
        val error = mutableStateOf("")
        // Only the second list holds an entry, the invitee's address. An empty error value
        // afterwards means the share went through.
        shareDocAndReport(target, mutableStateListOf(), mutableStateListOf(bob), mutableStateOf(""),
            mutableStateOf(true), mutableStateOf(""), error)
        DocShares.compose = null
        assertEquals("", error.value)
        signIn(bob)
        // Signed in as the invitee, fetch must return a result, and its list must hold a share
        // titled with the document's name.
        val (list, _) = DocShares.fetch()!!
        assertTrue(list.any { it.title == d.name })
    }

    @Test
    fun aNewProfileNameReachesTheAccount() {
        val mail = account("Ada")
        val s = scene { AccountSheet {} }
        try {
            s.frames()
            s.type("Ada", "Ada Lovelace")
            s.press(tr("Kaydet"))
            // The sheet's own answer; Cloud.user may still be overwritten by the sign-up's /me refresh.
            s.until("saved") { s.nodes().any(text(tr("Kaydedildi"))) }
        } finally { s.close() }
        // Another device reads it from /me.
        signIn(mail)
        // The new name must come back from a fresh sign-in, not from the sheet that saved it.
        assertEquals("Ada Lovelace", Cloud.user?.name)
    }

    @Test
    fun thePasswordFieldsHideThePassword() {
        settle(); Cloud.logout()
        val s = scene { AccountSheet {} }
        try {
            s.frames()
            s.type(tr("Şifre"), "gizli-sifre")
            val f = s.node("the password field") { n -> n.config.getOrNull(SemanticsActions.SetText) != null && n.config.getOrNull(SemanticsProperties.Password) != null }
            // The node with the Password property must not expose the typed password as its
            // editable text.
            assertTrue(f.config.getOrNull(SemanticsProperties.EditableText)?.text != "gizli-sifre")
        } finally { s.close() }
    }

    @Test
    fun aWrongPasswordSaysSo() {
        val mail = account("Yanlış")
        Cloud.logout()
        // Cloud.login returns the error as text, and it must be exactly this message.
        assertEquals(tr("E-posta ya da şifre hatalı."), Cloud.login(mail, "yanlis-sifre"))
    }

    @Test
    fun aReaderThatSawNoSessionIsToldOfTheSignIn() = runBlocking {
        val mail = account("Okur")
        settle(); Cloud.logout()
        // What InvitationHost's polling is keyed on.
        val seen = launch(Dispatchers.Default) { withTimeout(15_000) { snapshotFlow { Invitations.reachable }.first { it } } }
        // Gives the collector time to start before the sign-in changes the state.
        Thread.sleep(200)
        assertNull(Cloud.login(mail, "gizli-sifre"))
        // snapshotFlow only notices changes once snapshots are applied, so apply notifications are
        // sent by hand every 50 ms until the job ends.
        while (seen.isActive) { Snapshot.sendApplyNotifications(); Thread.sleep(50) }
        // A job that timed out ends cancelled, so a job that was not cancelled means the sign-in
        // was seen.
        assertFalse(seen.isCancelled, "the reader never saw the sign-in")
    }

    @Test
    fun aJoinRequestShowsToAHostOutsideTheInviteSheet() {
        Cloud.logout()
        // Reset first, so the later wait shows that the join request opened the sheet by itself.
        CollabUi.inviteOpen = false
        val host = EditorState(Project("join-host", "Ortak", 64, 48), store).also { it.frozen = true }
        val hs = CollabSession.host(host, CollabMode.LAN, false, "Ev").getOrThrow()
        Collab.openProject = {}
        val s = scene(1400, 900) { EditorScreen(host, store, onBack = {}, onSaveOpen = { _, _ -> }) }
        try {
            s.frames()
            // The guest joins the host's LAN room by its code, and getOrThrow fails the test if
            // joining fails.
            val gs = CollabSession.join(hs.code, "Misafir", CollabMode.LAN).getOrThrow()
            // The guest runs in this process too; the host's window keeps its own session.
            Collab.session = hs
            // Waits on the host session itself before looking at the UI.
            waitFor { hs.joinRequests.isNotEmpty() }
            s.until("the sheet opens") { CollabUi.inviteOpen }
            s.until("the request") { s.nodes().any(text(tr("Katılanları onayla"))) }
            gs.end()
        } finally { s.close(); hs.end(); CollabUi.inviteOpen = false }
    }

    @Test
    fun theClassAfterADeletedOneIsNotArmedForDeletion() {
        account("Öğretmen")
        // Two classes, so that once 5-A is deleted, 5-B is the one left to open.
        CollabApi.default.createClass("5-A"); CollabApi.default.createClass("5-B")
        val s = scene { ClassesPage(acts(), emptyList()) }
        try {
            s.until("the classes") { s.nodes().any(text("5-B")) }
            // Opens the first class, presses delete, then presses the confirming label that the
            // first press brings up.
            s.press(tr("Aç"))
            s.press(tr("Sınıfı sil"))
            s.press(tr("Silmek için yeniden bas"))
            s.until("5-A gone") { s.nodes().none(text("5-A")) }
            // This now opens 5-B, and its delete button must show the first-step label again.
            s.press(tr("Aç"))
            s.until("5-B open") { s.nodes().any(text(tr("Yeni kod"))) }
            assertTrue(s.nodes().any(text(tr("Sınıfı sil"))), "5-B took over the armed delete of 5-A")
        } finally { s.close() }
    }

    @Test
    fun theAssignmentAfterADeletedOneDoesNotShowItsSubmissions() {
        account("Öğretmen")
        val c = CollabApi.default.createClass("6-A")
        CollabApi.default.createAssignment(c.id, "Ödev Bir", null, null, null)
        CollabApi.default.createAssignment(c.id, "Ödev İki", null, null, null)
        val s = scene { ClassesPage(acts(), emptyList()) }
        try {
            s.until("the class") { s.nodes().any(text("6-A")) }
            s.press(tr("Aç"))
            s.until("the assignments") { s.nodes().any(text("Ödev İki")) }
            // The submissions are opened on Ödev Bir before that assignment is deleted.
            s.press(tr("Teslimler"))
            s.press(tr("Ödevi sil"))
            s.until("Ödev Bir gone") { s.nodes().none(text("Ödev Bir")) }
            // If Ödev İki had taken over the open submissions view, its empty-submissions message
            // would be showing.
            assertFalse(s.nodes().any(text(tr("Henüz teslim yok."))), "Ödev İki shows the submissions opened on Ödev Bir")
        } finally { s.close() }
    }
}
