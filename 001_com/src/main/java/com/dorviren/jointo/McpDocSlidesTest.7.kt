package com.dorviren.jointo

import java.io.File

object McpDocSlidesTest {

    private val docs = mutableListOf<String>()

    private fun importAndPresent(): String {
        val s = session()
        val pres = call(s, "create_presentation",
            j("template" to "status", "lang" to "tr")).getString("id").also { docs += it }
        val slideCount = doc(pres!!).pages.size

        // PPTX export -> import back.
        val pptx = File(dir, "durum.pptx")
        // Hidden slides are exported too, so the imported slide count can equal every page of the
        // source deck.
        call(s, "export_presentation", j("path" to pptx.absolutePath, "format" to "pptx", "include_hidden" to true))
        val im = c(s, "import_pptx", j("path" to pptx.absolutePath)).also { docs += it.getString("id") }
        check(im.getInt("slides") == slideCount) {
            "PPTX içe aktarma ${im.getInt("slides")} ≠ $slideCount"
        }
        check(SlideMcp.current[s.id] == im.getString("id")) { "seçilmedi" }

        // PDF export -> import back as a deck (one slide per page)
        val pdf = File(dir, "durum.pdf")
        // The presentation is named explicitly because the PPTX import just made the imported deck
        // current for this session.
        call(s, "export_presentation", j("path" to pdf.absolutePath, "format" to "pdf", "include_hidden" to true, "presentation" to pres))
        val fp = c(s, "presentation_from_pdf", j("path" to pdf.absolutePath)).also { docs += it.getString("id") }
        check(fp.getInt("slides") == PdfOps.pageCount(pdf) &&
            doc(fp.getString("id")).kind == "slides") { "PDF'ten sunum" }

        // A PDF path must be rejected by its extension.
        check(f(s, "import_pptx", j("path" to pdf.absolutePath))
            .contains("not a .pptx")) { "uzantı" }
        check(f(s, "present_start", j("presentation" to pres))
            .contains("window is not open")) { "pencere yokken" }
        check(!c(s, "present_status").getBoolean("presenting")) { "durum" }

        // Headless mode lets present_start run without a window; it stays off until here so the
        // earlier start fails.
        McpSlidesMore.presentHeadless = true
        try {
            val st = c(s, "present_start", j("presentation" to pres, "from_slide" to 1))
            check(st.getBoolean("presenting") && st.getInt("slide") == 1) { "başlat: $st" }
            check(f(s, "present_start", j("presentation" to pres)).contains("already running")) { "ikinci kez" }
            // advance past every click of the first slide
            val clicks = st.getInt("clicks")
            // Each click of the first slide consumes one "next", so clicks + 1 calls are needed to
            // reach slide 2.
            repeat(clicks + 1) { c(s, "present_control", j("action" to "next")) }
            check(c(s, "present_status").getInt("slide") == 2) { "ileri" }
            c(s, "present_control", j("action" to "goto", "slide" to slideCount))
            check(c(s, "present_control", j("action" to "black")).getString("blank") == "black") { "siyah" }
            c(s, "present_control", j("action" to "black"))
            c(s, "present_control", j("action" to "prev"))
            c(s, "present_control", j("action" to "first"))
            check(c(s, "present_status").getInt("slide") == 1) { "ilk" }
            c(s, "present_control", j("action" to "last"))
            check(c(s, "present_control", j("action" to "white")).getString("blank") == "white") { "beyaz" }
            // Slide 99 lies beyond the deck.
            check(f(s, "present_control", j("action" to "goto", "slide" to 99)).contains("out of range")) { "atla aralık" }
            check(!c(s, "present_control", j("action" to "end")).getBoolean("presenting") &&
                PresentUi.session == null) { "bitir" }
            check(f(s, "present_control", j("action" to "next")).contains("no presentation")) { "bitince" }
        } finally {
            // Runs even when a check fails, so no presentation or headless flag outlives this
            // test.
            OpsHub.onUi { PresentUi.end() }
            McpSlidesMore.presentHeadless = false
        }
        return "PPTX $slideCount slayt, PDF ${fp.getInt("slides")} slayt, sunum kipi"
    }

}
