/*
 * Builds ready-made slide elements (bulleted text, chart, video, animation) sized from the page's
 * millimetre dimensions, and adds them to a page of the editor state. Each *Element function only
 * constructs an element; its wrapper passes the result to st.add with the page index, then may
 * open text editing or the chart sheet.
 */
package com.dorviren.jointo

import java.io.File
import kotlin.math.min

/** Builds ready-made slide elements and inserts them. */
object SlideInsert {

    /**
     * Clamps the index, so pi 5 on a three-page document picks page 2; an empty page list makes
     * coerceIn throw.
     */
    private fun page(st: DocEditorState, pi: Int) = st.doc.pages[pi.coerceIn(0, st.doc.pages.lastIndex)]

    /** Bulleted list, inserted and opened for editing. */
    fun bullets(st: DocEditorState, pi: Int) {
        val t = bulletsElement(st.doc, page(st, pi))
        st.add(t, pi)
        DocTextOps.begin(st, t.id, null, true)
    }

    fun bulletsElement(d: DocProject, p: DocPage, md: String? = null): DocText {
        val th = SlideTheme.of(d)
        // Font size scales with the page's shorter side, so a 381 mm short side gives k 2 and an
        // 18 × 2 = 36 size.
        val k = min(p.wMm, p.hMm) / 190.5f
        val t = DocText(RichText.parse(md ?: ("- " + td("Birinci madde") + "\n- " + td("İkinci madde") + "\n- " + td("Üçüncü madde"))))
        t.size = 18f * k
        t.grow = false
        t.font = th.body
        t.color = th.text
        t.at(p.wMm * 0.1f, p.hMm * 0.3f, p.wMm * 0.5f, p.hMm * 0.4f)
        return t
    }

    /** A chart element; opens the chart sheet. */
    fun chart(st: DocEditorState, pi: Int) {
        st.add(chartElement(st.doc, page(st, pi)), pi)
        st.sheet = "chart"
    }

    fun chartElement(d: DocProject, p: DocPage): DocChart {
        val c = DocChart()
        c.spec = DocChartLink.defaultSpec(accent = SlideTheme.of(d).accent)
        c.at(p.wMm * 0.2f, p.hMm * 0.25f, p.wMm * 0.6f, p.hMm * 0.62f)
        return c
    }

    /** An MP4/MOV video picked from disk. */
    fun video(st: DocEditorState, pi: Int) {
        val f = FileDialogs.open(td("Video ekle (MP4, MOV)"), VideoFiles.EXT.toList()) ?: return
        val m = videoElement(st.doc, page(st, pi), f)
        if (m == null) { st.message = td("Video okunamadı (H.264 MP4 / MOV)"); return }
        st.add(m, pi)
    }

    /** Copy a video into the doc's assets and build its media element (null if unplayable). */
    fun videoElement(d: DocProject, p: DocPage, f: File): DocMedia? {
        // Rejects an unreadable source before anything is copied into the asset folder.
        if (VideoFiles.probe(f.absolutePath) == null) return null
        val dir = DocStore.assetDir(d.id)
        val dst = File(dir, "video-${System.currentTimeMillis()}.${f.extension.lowercase()}")
        val copied = runCatching { f.copyTo(dst, overwrite = true) }
        if (copied.isFailure) return null
        val info = VideoFiles.probe(dst.absolutePath)
        val mw = p.wMm * 0.6f
        // Height follows the copied file's aspect ratio, with 16:9 as the fallback;
        // coerceAtLeast(1) avoids dividing by zero.
        val mh = if (info != null) mw * info.height / info.width.coerceAtLeast(1) else mw * 9f / 16f
        return DocMedia().apply { kind = "video"; src = dst.absolutePath; at((p.wMm - mw) / 2, (p.hMm - mh) / 2, mw, mh) }
    }

    /** A Jointo animation referenced by project id. */
    fun project(st: DocEditorState, pi: Int, id: String) {
        st.add(projectElement(page(st, pi), id), pi)
    }

    fun projectElement(p: DocPage, id: String): DocMedia {
        val pr = SlideMedia.project(id)
        val mw = p.wMm * 0.55f
        val mh = if (pr != null) mw * pr.height / pr.width.coerceAtLeast(1) else mw * 9f / 16f
        return DocMedia().apply {
            kind = "project"; src = id
            // Height is capped at 80% of the page while the width stays: a square project on a
            // 100×50 page gets a 55×40 box at y 5.
            at((p.wMm - mw) / 2, (p.hMm - min(mh, p.hMm * 0.8f)) / 2, mw, min(mh, p.hMm * 0.8f))
        }
    }
}
