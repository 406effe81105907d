/*
 * Drives each MCP tool group through McpServer.handle on fresh sessions. It checks the images and
 * files the tools produce, not just their replies. ok wraps call, fails the test on isError and
 * returns structuredContent. project creates a project kept out of the editor, and later tools use
 * it as the session's current project. Output files go to mcp-out under AppDirs.data, renders are
 * compared pixel by pixel with diff, and exports are reopened with jcodec, PDFBox or their raw
 * bytes.
 */
package com.dorviren.jointo

import com.dorviren.jointo.scene3d.Catalog3D
import com.dorviren.jointo.scene3d.UserLibrary3D
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.jcodec.common.io.NIOUtils
import org.jcodec.containers.mp4.demuxer.MP4Demuxer
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO

/** The MCP tool groups, each driven through McpServer.handle as a client would. */
class McpToolGroupsTest {
    /**
     * The counter also numbers the names made by project, so request ids and project names share
     * one sequence.
     */
    private var id = 0
    private val out = File(AppDirs.data, "mcp-out").apply { mkdirs() }
    private fun rpc(s: McpSession, method: String, params: JSONObject = JSONObject()): JSONObject =
        McpServer.handle(JSONObject().put("jsonrpc", "2.0").put("id", ++id).put("method", method).put("params", params), s)!!

    private fun call(s: McpSession, tool: String, args: JSONObject = JSONObject()): JSONObject =
        rpc(s, "tools/call", JSONObject().put("name", tool).put("arguments", args)).getJSONObject("result")

    /** A tool call that must succeed; its structured reply. */
    private fun ok(s: McpSession, tool: String, args: JSONObject = JSONObject()): JSONObject =
        call(s, tool, args).also { assertFalse(it.getBoolean("isError"), "$tool: $it") }.getJSONObject("structuredContent")

    private fun names(s: McpSession) =
        rpc(s, "tools/list").getJSONObject("result").getJSONArray("tools").map { (it as JSONObject).getString("name") }

    /**
     * The ++id here advances the same counter that rpc uses for request ids.
     */
    private fun project(s: McpSession, frames: Int = 2) =
        ok(s, "create_project", JSONObject().put("name", "MCP ${++id}").put("frames", frames).put("show_in_editor", false))

    /**
     * Renders frame f at width 240 and decodes the base64 PNG from the first content item.
     */
    private fun frame(s: McpSession, f: Int): BufferedImage = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(
        call(s, "render_frame", JSONObject().put("frame", f).put("width", 240)).getJSONArray("content").getJSONObject(0).getString("data"))))

    /**
     * Counts the pixels whose RGB values differ. It loops over a's size, so both images must be
     * the same size, as two renders at width 240 of the same project are.
     */
    private fun diff(a: BufferedImage, b: BufferedImage) =
        (0 until a.width).sumOf { x -> (0 until a.height).count { y -> a.getRGB(x, y) != b.getRGB(x, y) } }

    @Test
    fun aPuppetWithAMotionShowsInTheRenderedFrames() {
        val s = McpServer.newSession()
        project(s)
        // A frame with only the background, taken before the puppet is added, as the baseline for
        // diff.
        val bg = frame(s, 0)
        ok(s, "add_puppet", JSONObject().put("kind", "pitir").put("x", 640).put("y", 650))
        // The wave motion reports 8 frames, although the project was made with 2.
        assertEquals(8, ok(s, "apply_motion", JSONObject().put("motion", "wave")).getInt("frame_count"))
        val f0 = frame(s, 0)
        // More than 500 changed pixels means the puppet was drawn. Between frames 0 and 2, more
        // than 20 pixels must differ.
        assertTrue(diff(bg, f0) > 500, "the puppet is drawn over the background")
        assertTrue(diff(f0, frame(s, 2)) > 20, "the wave moves the puppet between frames")
    }

    @Test
    fun exportsAnMp4WithTheFreeWatermark() {
        val s = McpServer.newSession()
        project(s, frames = 6)
        ok(s, "add_text", JSONObject().put("text", "MP4").put("x", 640).put("y", 360))
        // The export asks for no watermark, and the reply's file field gives where the MP4 was
        // actually written.
        val r = ok(s, "export", JSONObject().put("format", "mp4").put("size", 160)
            .put("watermark", false).put("audio", false).put("path", File(out, "t.mp4").path))
        assertTrue(r.getBoolean("watermark"), "an unpaid export keeps the watermark")
        val ch = NIOUtils.readableChannel(File(r.getString("file")))
        try {
            // The video track must hold the project's 6 frames.
            assertEquals(6, MP4Demuxer.createMP4Demuxer(ch).videoTrack.meta.totalFrames)
        } finally { NIOUtils.closeQuietly(ch) }
    }

    @Test
    fun aDocumentWithTextExportsAsPdf() {
        val s = McpServer.newSession()
        // The documents profile is enabled before any document tool is called.
        ok(s, "enable_profile", JSONObject().put("profile", "documents"))
        ok(s, "create_document", JSONObject().put("name", "MCP doc").put("size", "a4"))
        // Both the heading line and the plain line must come out as text in the PDF.
        ok(s, "doc_add_text", JSONObject().put("text", "# Teklif\nMerhaba dünya"))
        val r = ok(s, "export_pdf", JSONObject().put("path", File(out, "doc.pdf").path))
        // The document must export as a single page.
        Loader.loadPDF(File(r.getString("path"))).use { pd ->
            assertEquals(1, pd.numberOfPages)
            val text = PDFTextStripper().getText(pd)
            assertTrue("Teklif" in text && "Merhaba dünya" in text, text)
        }
    }

    @Test
    fun aQuickSongExportsInTheFreeFormat() {
        val s = McpServer.newSession()
        ok(s, "enable_profile", JSONObject().put("profile", "music"))
        // Uses the first mood and first style, 10 seconds long, with seed 7 fixed.
        ok(s, "music_quick_song", JSONObject().put("mood", MusicQuick.MOODS.first().key)
            .put("style", MusicQuick.STYLES.first().key).put("seconds", 10).put("seed", 7))
        val r = call(s, "music_export", JSONObject().put("path", File(out, "song.mp3").path))
        // The expected outcome depends on MusicMix.mp3Available.
        if (MusicMix.mp3Available) {
            assertFalse(r.getBoolean("isError"), r.toString())
            val f = File(r.getJSONObject("structuredContent").getString("path"))
            // The file must be more than 10,000 bytes and have an .mp3 name.
            assertTrue(f.length() > 10_000 && f.name.endsWith(".mp3"), f.path)
            // A real MP3 from the encoder: an ID3 tag or an MPEG audio frame sync first.
            val b = f.readBytes()
            assertTrue(String(b, 0, 3) == "ID3" || (b[0] == 0xFF.toByte() && (b[1].toInt() and 0xE0) == 0xE0), "not MP3: ${b.take(4)}")
        } else {
            // Without ffmpeg or lame the free plan still may not fall back to WAV (Pro).
            assertTrue(r.getBoolean("isError") && "no MP3 encoder" in r.toString(), r.toString())
        }
    }

    @Test
    fun lists3dAssetsInACoreSession() {
        // The bundled catalog (scene3d/catalog.json) and an item of My Assets, as the 3D library reads them.
        val glb = File(out, "box.glb").apply { writeBytes(byteArrayOf(1)) }
        // Adds a one-byte .glb to the user library as the prop my-box. Only how it is listed is
        // checked.
        UserLibrary3D.add(listOf(Catalog3D.Item("my-box", "prop", glb.path, mapOf("en" to "Box"))))
        // The session is limited to the core profile, and list_3d_assets must still answer in it.
        val s = McpServer.newSession().also { it.profiles = setOf("core") }
        val r = ok(s, "list_3d_assets")
        for (k in listOf("place", "char", "prop", "motion"))
            // For each of the four kinds, the ids and their order must match what Catalog3D.of
            // returns.
            assertEquals(Catalog3D.of(k).map { it.id }, r.getJSONArray(k).map { (it as JSONObject).getString("id") }, k)
        val prop = r.getJSONArray("prop").map { it as JSONObject }.single { it.getString("id") == "my-box" }
        // The user's item is flagged user and takes its name from the en entry.
        assertTrue(prop.getBoolean("user") && prop.getString("name") == "Box", prop.toString())
        // A place the catalogue lacks (or an empty catalogue) gets the 3D tools' own answer, not a crash.
        val bad = call(s, "scene3d_create", JSONObject().put("place", "no-such-place").put("new_project", true))
        assertTrue(bad.getBoolean("isError") && "place 'no-such-place' not found" in bad.toString(), bad.toString())
    }

    @Test
    fun enablingAProfileChangesTheToolsList() {
        val s = McpServer.newSession()
        // A new session does not list music_export until the music profile is enabled.
        assertFalse("music_export" in names(s))
        ok(s, "enable_profile", JSONObject().put("profile", "music"))
        assertTrue("music_export" in names(s))
        // drain returns the queued notifications. Exactly one, list_changed, must follow the
        // profile change.
        assertTrue(McpServer.drain(s).single().contains("notifications/tools/list_changed"))
    }
}
