/*
 * Builds a three-slide deck through the same calls the slides home page and editor use, then
 * checks it four ways. It is reloaded from DocStore, presented with F5 and driven by keys and the
 * phone remote's HTTP endpoint, exported to PDF, notes PDF, PNG and MP4, and written to PPTX and
 * read back. makeDeck leaves the deck open in DocNav. The AfterEach close ends any presentation
 * and closes the editor, so the next test starts with no open session.
 */
package com.dorviren.jointo

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.unit.Density
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The slide jobs from the slides home page: make a deck, present it, export it, PPTX out and back. */
class SlideJobsTest {
    /**
     * One text per slide; index i in this list matches page i of the deck.
     */
    private val texts = listOf("Birinci slayt", "İkinci slayt", "Üçüncü slayt")

    @AfterEach
    fun close() { PresentUi.end(); DocNav.close() }

    /** Home › Sunumlar › "Yeni sunum", two "+ Yeni slayt", a text on each slide, a dropped picture. */
    private fun makeDeck(dir: File): DocEditorState {
        // newBlank opens the deck in DocNav, and checkNotNull fails the test if no editor was
        // opened. The test expects three pages after the two SlideOps.add calls.
        SlideQuick.newBlank("Deneme", SlideAspect.WIDE, SlideTheme.default())
        val st = checkNotNull(DocNav.editor)
        SlideOps.add(st, SlideLayout.CONTENT); SlideOps.add(st, SlideLayout.CONTENT)
        for ((i, t) in texts.withIndex()) {
            // Below the layout's own placeholders, so no two texts overlap.
            val p = st.doc.pages[i]
            // Each text block is placed at 80% of the page height and made 12% tall, in mm. For
            // example, a 100 mm high page gives y 80 and h 12.
            st.add(SlideInsert.bulletsElement(st.doc, p, t).also { it.y = p.hMm * 0.8f; it.h = p.hMm * 0.12f }, i)
            // The notes Not 0 to Not 2 are checked later, in the notes PDF and in the PPTX round
            // trip.
            st.doc.pages[i].slide?.notes = "Not $i"
        }
        val png = File(dir, "pic.png")
        // A 64 by 48 single-colour PNG, encoded with Skia and written to the temp dir so it can be
        // dropped like a file.
        val bmp = Bitmap().apply { allocN32Pixels(64, 48) }
        Canvas(bmp).drawRect(Rect(0f, 0f, 64f, 48f), Paint().apply { color = 0xFF2F6FED.toInt() })
        png.writeBytes(Image.makeFromBitmap(bmp).encodeToData(EncodedImageFormat.PNG)!!.bytes)
        // The drop lands on page 1, the second slide.
        st.page = 1
        DocActions.dropFiles(st, listOf(png))
        return st
    }

    @OptIn(InternalComposeUiApi::class)
    private fun key(k: Key) = KeyEvent(k, KeyEventType.KeyDown)

    @Test
    fun aNewDeckFromHomeIsSavedWithThreeSlidesTextAndPicture(@TempDir dir: File) {
        val st = makeDeck(dir)
        val id = st.doc.id
        // Closing the editor is expected to have saved the deck; the reload by id reads what was
        // stored.
        DocNav.close()
        val back = checkNotNull(DocStore.load(id))
        assertEquals("slides", back.kind)
        assertEquals(3, back.pages.size)
        for ((i, t) in texts.withIndex())
            assertTrue(back.pages[i].elements.any { it is DocText && t in it.rich.plain }, "slide $i text")
        assertTrue(back.pages.flatMap { it.elements }.any { it is DocImage }, "the picture")
    }

    @Test
    fun f5PresentsAndKeysAndThePhoneRemoteStep(@TempDir dir: File) {
        makeDeck(dir)
        // The editor drawn off-screen installs the slide shortcuts; F5 starts the show in place.
        val scene = ImageComposeScene(1280, 800, Density(1f)) { DocHost() }
        try {
            scene.render(0L)
            // handle returns true when a shortcut took the key.
            assertTrue(Shortcuts.handle(key(Key.F5)), "F5 is taken by the slide editor")
            val s = checkNotNull(PresentUi.session)
            // A later frame time lets the show's composition run before its page is read.
            scene.render(50_000_000L)
            assertEquals(0, s.nav.page)
            PresentUi.onKey(s, key(Key.DirectionRight))
            assertEquals(1, s.nav.page)
            // Q turns the phone remote on; a POST to /r/<key>/cmd?c=next steps the show.
            PresentUi.onKey(s, key(Key.Q))
            val url = URI(checkNotNull(PresentRemote.url) { PresentRemote.error ?: "" }).let {
                "http://127.0.0.1:${it.port}${it.path}"
            }
            assertEquals(200, call("$url/cmd?c=next", "POST"))
            assertEquals(2, s.nav.page)
            // Only POST steps; a wrong key looks like nothing is there.
            assertEquals(405, call("$url/cmd?c=prev", "GET"))
            // dropLast(2) replaces the last two characters of the URL with xx, giving a key that
            // does not match.
            assertEquals(404, call(url.dropLast(2) + "xx/state", "GET"))
            // Neither refused call moved the show.
            assertEquals(2, s.nav.page)
            scene.render(100_000_000L)
        } finally { scene.close() }
    }

    /**
     * Opens a connection, sets the method, reads the status code and disconnects without reading a
     * body.
     */
    private fun call(url: String, method: String): Int =
        (URI(url).toURL().openConnection() as HttpURLConnection).run { requestMethod = method; responseCode.also { disconnect() } }

    @Test
    fun exportsPdfNotesPngAndMp4(@TempDir dir: File) = runBlocking {
        val doc = makeDeck(dir).doc
        // exportSlides yields a Result of files: getOrThrow raises any failure, and single insists
        // on exactly one file.
        val pdf = exportSlides(doc, File(dir, "d.pdf"), "pdf", false, 1f) {}.getOrThrow().single()
        Loader.loadPDF(pdf).use { assertEquals(3, it.numberOfPages); assertTrue(texts[2] in PDFTextStripper().getText(it)) }
        val notes = exportSlides(doc, File(dir, "n.pdf"), "notes", false, 1f) {}.getOrThrow().single()
        Loader.loadPDF(notes).use { assertEquals(3, it.numberOfPages); assertTrue("Not 2" in PDFTextStripper().getText(it)) }
        val pngs = exportSlides(doc, File(dir, "p.png"), "png", false, 1f) {}.getOrThrow()
        assertEquals(3, pngs.size)
        // PNG export gives one file per slide, and at scale 1f the first one is 1920 pixels wide.
        assertEquals(1920, Image.makeFromEncoded(pngs[0].readBytes()).width)
        val mp4 = exportSlides(doc, File(dir, "v.mp4"), "mp4", false, 1f) {}.getOrThrow().single()
        // In an MP4 file, bytes 4 to 8 hold the first box's type, ftyp.
        assertEquals("ftyp", String(mp4.readBytes().copyOfRange(4, 8)))
    }

    @Test
    fun pptxOutAndBackKeepsTheTexts(@TempDir dir: File) = runBlocking {
        val doc = makeDeck(dir).doc
        val f = exportSlides(doc, File(dir, "d.pptx"), "pptx", false, 1f) {}.getOrThrow().single()
        // An empty list from validate means it found no problems.
        assertEquals(emptyList<String>(), PptxCheck.validate(f))
        val back = PptxReader.read(f)
        assertEquals("slides", back.kind)
        assertEquals(3, back.pages.size)
        for ((i, t) in texts.withIndex())
            assertTrue(back.pages[i].elements.any { it is DocText && t in it.rich.plain }, "slide $i text")
        assertEquals(listOf("Not 0", "Not 1", "Not 2"), back.pages.map { it.slide?.notes })
        // A package whose slide part is gone is reported.
        val broken = File(dir, "broken.pptx")
        // Copies every zip entry except ppt/slides/slide2.xml into broken.pptx, so the second
        // slide's part is missing.
        java.util.zip.ZipFile(f).use { z ->
            java.util.zip.ZipOutputStream(broken.outputStream()).use { out ->
                for (e in z.entries()) if (e.name != "ppt/slides/slide2.xml") {
                    out.putNextEntry(java.util.zip.ZipEntry(e.name)); z.getInputStream(e).use { it.copyTo(out) }; out.closeEntry()
                }
            }
        }
        assertTrue(PptxCheck.validate(broken).any { "slide2.xml" in it })
    }
}
