/*
 * Tests the document editor and its tools by composing DocHost, PresenterView and the sheets
 * off-screen in an ImageComposeScene, driven by key events, pointer events and semantics actions.
 * Each test opens its document through the global DocNav, reads the state from DocNav.editor and
 * checks the resulting document, export or UI text. @AfterEach closes the PDF dialog, the
 * presentation and the document so the next test starts clean. Rendering is driven by hand: frames
 * flushes snapshot changes and moves a clock forward 50 ms per frame, and until keeps rendering
 * while it polls. The last test calls the crop math directly, without a scene.
 */
package com.dorviren.jointo

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** The document editor's keys, sheets and views, driven in the editor drawn off-screen. */
@OptIn(ExperimentalComposeUiApi::class, InternalComposeUiApi::class)
class DocEditorJoinsTest {
    /**
     * PdfUi.dialog, PresentUi and DocNav are global, so a dialog, presentation or document opened
     * by one test would otherwise carry over into the next.
     */
    @AfterEach
    fun close() { PdfUi.dialog = null; PresentUi.end(); DocNav.close() }

    /**
     * Frame time in nanoseconds, shared by every scene of a test instance; it only moves forward.
     */
    private var t = 0L
    /**
     * sendApplyNotifications runs first, so state changed outside composition, by the test or by
     * Shortcuts, is seen before rendering. Each frame is 50 ms later than the last, so the default
     * three frames cover 150 ms.
     */
    private fun ImageComposeScene.frames(n: Int = 3) = repeat(n) { Snapshot.sendApplyNotifications(); render(t); t += 50_000_000L }
    /**
     * Matches a node whose content description contains s.
     */
    private fun desc(s: String): (SemanticsNode) -> Boolean =
        { n -> n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(s) == true }
    private fun ImageComposeScene.has(match: (SemanticsNode) -> Boolean) = nodes().any(match)

    /** Presses the clickable that holds [label]. */

    private fun ImageComposeScene.mouse(type: PointerEventType, at: Offset, down: Boolean) =
        sendPointerEvent(type, at, buttons = PointerButtons(isPrimaryPressed = down), button = PointerButton.Primary)

    /**
     * A press followed by a release at one point is a single primary click; two calls in a row
     * make the double click the shape test needs.
     */
    private fun ImageComposeScene.click(at: Offset) {
        mouse(PointerEventType.Press, at, true); mouse(PointerEventType.Release, at, false); frames(1)
    }

    /**
     * Polls ok for up to 20 s and renders one frame after each 50 ms sleep, so loading and timers
     * can move on; the timeout message names what was awaited.
     */
    private fun ImageComposeScene.until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!ok()) { check(System.currentTimeMillis() < end) { "timed out: $what" }; Thread.sleep(50); frames(1) }
    }

    /**
     * A key-down event only, with Ctrl set when asked; c supplies the character code, and 0 is
     * used when it is absent.
     */
    private fun key(k: Key, ctrl: Boolean = false, c: Char? = null) =
        KeyEvent(k, KeyEventType.KeyDown, c?.code ?: 0, isCtrlPressed = ctrl)

    /** A new one-page document open in the editor, drawn off-screen. */
    private fun editor(vararg els: DocElement): Pair<DocEditorState, ImageComposeScene> {
        // The document is opened through DocNav before the scene is composed, so DocHost shows it
        // on its first frame and DocNav.editor already holds its state.
        DocNav.open(DocProject(name = "belge").also { d -> d.pages.add(DocPage().also { it.elements.addAll(els) }) })
        // Density 1 makes one dp one pixel, so node bounds and pixel positions can be compared
        // directly.
        val scene = ImageComposeScene(1400, 900, Density(1f)) { JointoTheme { DocHost() } }
        scene.frames()
        return DocNav.editor!! to scene
    }

    /**
     * An opaque red rectangle (0xFFFF0000 as ARGB), which the double-click test finds by looking
     * for Color.Red pixels.
     */
    private fun red() = DocShape(DocShapeKind.RECT).apply { fill = 0xFFFF0000.toInt() }.at(40f, 40f, 60f, 30f) as DocShape

    @Test
    fun undoCopyPasteDeleteAndFindActInADocument() {
        val (st, scene) = editor(red())
        try {
            // With the shape selected, Ctrl+C and Ctrl+V copy and paste it; handle returns whether
            // the shortcut was taken.
            st.select(st.doc.pages[0].elements[0].id)
            assertTrue(Shortcuts.handle(key(Key.C, ctrl = true)) && Shortcuts.handle(key(Key.V, ctrl = true)))
            assertEquals(2, st.doc.pages[0].elements.size)
            // Delete takes the count down to 1, and undo brings back the state with 2.
            assertTrue(Shortcuts.handle(key(Key.Delete)))
            assertEquals(1, st.doc.pages[0].elements.size)
            Shortcuts.handle(key(Key.Z, ctrl = true))
            assertEquals(2, st.doc.pages[0].elements.size)
            // Ctrl+F must be handled and must also open the find bar of this editor's PdfToolsUi.
            assertTrue(Shortcuts.handle(key(Key.F, ctrl = true)) && PdfToolsUi.of(st).findOpen)
        } finally { scene.close() }
    }

    @Test
    fun textSelectedInAPdfIsCopied(@TempDir dir: File) {
        val d = DocProject(name = "kaynak").also { it.pages.add(DocPage().also { p -> p.elements.add(DocText(RichText.plain("Merhaba dunya")).at(20f, 20f, 150f, 10f)) }) }
        // The exported file is opened as a PDF through the password-aware opener, which hands the
        // files to DocNav.openPdfs.
        pdfOpenWithPasswords(listOf(PdfExport.export(d, File(dir, "k.pdf")).file)) { DocNav.openPdfs(it) }
        val st = DocNav.editor!!
        val scene = ImageComposeScene(1400, 900, Density(1f)) { JointoTheme { DocHost() } }
        try {
            scene.frames()
            // The text tool's drag leaves the glyphs of the page and the selected range.
            val ts = PdfToolsUi.of(st)
            ts.pickText()
            // The glyphs are loaded directly and stored under the page's key, so the selection
            // does not depend on a mouse drag. selA and selB span five characters: indexes 8 to 13
            // if the page text is "Merhaba dunya".
            val g = runBlocking { loadPageGlyphs(st.doc, 0) }!!
            ts.glyphs[ts.glyphKey(st.doc.pages[0])] = g
            ts.selPage = 0; ts.selA = g.text.indexOf("dunya"); ts.selB = ts.selA + 5
            assertTrue(Shortcuts.handle(key(Key.C, ctrl = true)))
            // The message tells of a copy only when the clipboard took it; headless, it refuses.
            val copied = runCatching { java.awt.Toolkit.getDefaultToolkit().systemClipboard }.isSuccess
            // One pair checks both results: the selection text must be "dunya", and the message
            // must be the copy notice when a clipboard exists and null otherwise.
            assertEquals("dunya" to td("Metin kopyalandı").takeIf { copied }, ts.selectionText() to st.message)
        } finally { scene.close() }
    }

    @Test
    fun aDrawnSignatureIsPlacedAndExported(@TempDir dir: File) {
        val (st, scene) = editor()
        try {
            // Opens the signature sheet and then its drawing tab.
            scene.press(td("İmza"))
            scene.press(td("Çiz"))
            val box = scene.nodes().first(text(td("Buraya imzanızı çizin"))).boundsInWindow
            scene.mouse(PointerEventType.Press, box.centerLeft, true)
            // Ten moves, each 20 px further right, with y cycling through 0, 15 and 30 below the
            // start: i = 1 gives (+20, +15) and i = 3 gives (+60, 0). A frame after each move lets
            // the pad record the point.
            for (i in 1..10) { scene.mouse(PointerEventType.Move, box.centerLeft + Offset(i * 20f, (i % 3) * 15f), true); scene.frames(1) }
            scene.mouse(PointerEventType.Release, box.centerLeft + Offset(200f, 15f), false)
            scene.frames()
            scene.press(td("Belgeye ekle"))
            val ink = st.doc.pages[0].elements.filterIsInstance<DocInk>().single()
            assertTrue(ink.strokes.isNotEmpty())
            val out = PdfExport.export(st.doc, File(dir, "imzali.pdf")).file
            // Renders the exported page at 40 DPI; any pixel that isn't white shows the ink
            // reached the PDF. The 0xFFFFFF mask drops the alpha from getRGB.
            val img = Loader.loadPDF(out).use { PDFRenderer(it).renderImageWithDPI(0, 40f) }
            assertTrue((0 until img.width).any { x -> (0 until img.height).any { y -> img.getRGB(x, y) and 0xFFFFFF != 0xFFFFFF } })
        } finally { scene.close() }
    }

    @Test
    fun anInvoiceTakesTheSavedCompanyAndAPickedCustomer(@TempDir dir: File) {
        // The customer is saved beforehand so the picker can list it.
        BusinessCustomers.upsert(Party(name = "Deniz Ticaret Ltd.", address = "Kordon 5 İzmir"))
        DocQuick.newFromTemplate("proforma", "tr")
        val st = DocNav.editor!!
        val scene = ImageComposeScene(1400, 900, Density(1f)) { JointoTheme { DocHost() } }
        try {
            scene.frames()
            scene.press(td("Firma bilgilerim"))
            // The field under the label of the company's name.
            val label = scene.nodes().first(text(Party.label("name"))).boundsInWindow
            // Of the editable fields whose top is at or below the label's bottom, the highest is
            // taken as the name field, and its text is set through SetText.
            scene.nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null && it.boundsInWindow.top >= label.bottom }
                .minBy { it.boundsInWindow.top }.config[SemanticsActions.SetText].action!!(AnnotatedString("Kiwi Yazılım A.Ş."))
            scene.frames()
            scene.press(td("Müşteri"))
            scene.press(td("Kayıtlı müşteriden seç") + " ▾")
            scene.press("Deniz Ticaret Ltd.")
            // Apply puts the picked customer into the document; the PDF's text must then hold the
            // saved company name and the customer's name and address.
            scene.press(td("Uygula"))
            assertEquals("Kiwi Yazılım A.Ş.", BusinessProfile.company().name)
            val txt = PdfText.text(PdfExport.export(st.doc, File(dir, "proforma.pdf")).file)
            assertTrue("Kiwi Yazılım A.Ş." in txt && "Deniz Ticaret Ltd." in txt && "Kordon 5" in txt, txt)
        } finally { scene.close() }
    }

    @Test
    fun aDoubleClickTypesInAShapeAndBothFitZoomsWork() {
        val (st, scene) = editor(red())
        try {
            // An undo puts a new document in place; the page's clicks act on it.
            st.change {}
            assertTrue(Shortcuts.handle(key(Key.Z, ctrl = true)))
            scene.frames()
            // single() fails unless the undo left exactly the one shape.
            val shape = st.doc.pages[0].elements.single() as DocShape
            // The red shape where the page shows it.
            val pm = scene.render(t).toComposeImageBitmap().toPixelMap()
            // Every third pixel in each direction is sampled, and pixels that exactly match
            // Color.Red are collected; their average is the shape's centre on screen. Red spanning
            // x 100 to 160 is sampled at 102 to 159, giving an x of about 130.
            val hits = (0 until pm.height step 3).flatMap { y -> (0 until pm.width step 3).filter { pm[it, y] == Color.Red }.map { Offset(it.toFloat(), y.toFloat()) } }
            val at = Offset(hits.map { it.x }.average().toFloat(), hits.map { it.y }.average().toFloat())
            // Two clicks at the same point make a double click on the shape.
            scene.click(at); scene.click(at)
            val txt = st.doc.pages[0].elements.filterIsInstance<DocText>().singleOrNull()
            // The double click must create one DocText in the shape's group and make it the
            // element being edited.
            assertEquals(shape.group to txt?.id, txt?.group to st.edit?.id)
            // Typed into the edited box's own field.
            scene.frames()
            // Exactly one text field must exist, the edited box's own.
            scene.nodes().single { it.config.getOrNull(SemanticsActions.SetText) != null }
                .config[SemanticsActions.SetText].action!!(AnnotatedString("Kutu"))
            scene.frames()
            assertEquals("Kutu", txt!!.rich.plain)
            // Fit page on the second page fits it and scrolls to it.
            scene.press(td("Sayfa ekle"))
            // Setting page to 1 makes the second page current before fitting.
            st.page = 1
            scene.press(td("Sayfaya sığdır"))
            val lp = st.layoutCache[1]
            // Fit page takes the smaller of the width and height ratios. With viewW 1000, viewH
            // 800 and a 600 by 800 page, that is min(928/600, 744/800) = 0.93, while fit width
            // below gives 928/600 ≈ 1.55.
            assertEquals(minOf((st.viewW - 72f) / lp.w, (st.viewH - 56f) / lp.h), st.zoom, 0.001f)
            // After fitting the second page, the first value that viewCenter returns must be 1.
            assertEquals(1f, st.viewCenter!!()!![0])
            scene.press(td("Genişliğe sığdır"))
            assertEquals((st.viewW - 72f) / lp.w, st.zoom, 0.001f)
        } finally { scene.close() }
    }

    @Test
    fun theWatermarkToolShowsItsPreview() {
        val (st, scene) = editor()
        try {
            // Opening the watermark tool on the document must bring up a preview, found by its
            // content description.
            PdfUi.open("watermark", PdfTarget.Doc(st))
            scene.until("the preview") { scene.has(desc(td("Önizleme"))) }
        } finally { scene.close() }
    }

    @Test
    fun aLibraryElementIsPlacedInADocument() {
        val (st, scene) = editor()
        try {
            scene.press(td("Öğeler"))
            // The catalog's first item is clicked through its name in the current language.
            // Placing it adds one DocImage whose src is "element:" plus the item's id.
            val item = ElementCatalog.items.first()
            scene.click(scene.nodes().first(desc(item.nameIn(I18n.lang.code)!!)).boundsInWindow.center)
            assertEquals("element:" + item.id, st.doc.pages[0].elements.filterIsInstance<DocImage>().single().src)
        } finally { scene.close() }
    }

    @Test
    fun thePresenterViewShowsTheNextSlideAndARunningTimer() {
        SlideQuick.newBlank("Deneme", SlideAspect.WIDE, SlideTheme.default())
        val st = DocNav.editor!!
        // A content slide is added to the blank deck before presenting from slide 0.
        SlideOps.add(st, SlideLayout.CONTENT)
        PresentUi.start(st.doc, 0)
        val s = PresentUi.session!!
        val scene = ImageComposeScene(1400, 900, Density(1f)) { JointoTheme { PresenterView(s) } }
        try {
            scene.until("the next slide") { scene.has(desc(td("Sonraki"))) }
            // The counter must read slide 1 of the total number of entries in nav.order.
            assertTrue(scene.has(text(tdf("Slayt %d / %d", 1, s.nav.order.size))))
            // until keeps rendering until the timer shows one second.
            scene.until("a second on the timer") { scene.has(text("00:01")) }
            scene.press(td("Duraklat"))
            // Pausing must set timerPaused on the session itself.
            assertTrue(s.timerPaused)
            // Forward to the last slide, past its builds.
            repeat(8) { if (s.nav.upcoming() != null) scene.press(td("İleri")) }
            // At most 8 presses, each made only while a next step exists, must reach the last
            // entry of nav.order.
            assertEquals(s.nav.order.last(), s.nav.page)
            scene.until("the end after the last slide") { scene.has(text(td("Sunumun sonu"))) }
        } finally { scene.close() }
    }

    @Test
    fun aCropEdgeDraggedOnATurnedImageKeepsTheOppositeEdgeInPlace() {
        // An image turned 90°: its left crop handle (7) is dragged 20 along the image's own x.
        val m = DocImage().apply { rot = 90f }.at(0f, 0f, 100f, 50f) as DocImage
        // handlePos gives the position of handle 3 from the image's box and rotation; it is read
        // before and after the drag.
        val right = DocXf.handlePos(floatArrayOf(m.x, m.y, m.w, m.h), m.rot, 3, 0f)
        // The array is the box before the drag (0, 0, 100, 50) followed by 0, 0, 1, 1. Dragging
        // handle 7 by 20 must shrink w from 100 to 80 and leave handle 3 where it was.
        DocImageOps.cropDrag(m, floatArrayOf(0f, 0f, 100f, 50f, 0f, 0f, 1f, 1f), 7, 0f, 20f)
        assertEquals(80f, m.w, 0.01f)
        val now = DocXf.handlePos(floatArrayOf(m.x, m.y, m.w, m.h), m.rot, 3, 0f)
        assertEquals(right[0], now[0], 0.01f); assertEquals(right[1], now[1], 0.01f)
    }
}
