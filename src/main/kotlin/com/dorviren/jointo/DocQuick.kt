/*
 * Quick actions for opening, organizing, merging and splitting PDFs and for starting a document
 * from a template. Files are picked through DocNav, and the work is handed to DocNav, PdfOps,
 * PdfMerge or BusinessTemplates. Open failures are printed to stderr, and split results or
 * failures go to onDone instead of being thrown.
 */
package com.dorviren.jointo

import java.io.File

/** Hızlı PDF ve şablon işlemleri. */
object DocQuick {

    fun openPdf() {
        val fs = DocNav.pickFiles(td("PDF aç / düzenle"), listOf("pdf"), true)
        if (fs.isNotEmpty()) pdfOpenWithPasswords(fs) { l -> runCatching { DocNav.openPdfs(l) }.onFailure { System.err.println("Jointo: PDF açılamadı: $it") } }
    }

    fun mergePdfs() { PdfMerge.start() }

    fun organizePdf() {
        val f = DocNav.pickFiles(td("Sayfaları düzenle"), listOf("pdf"), false)
        if (f.isEmpty()) return
        pdfOpenWithPasswords(f) { l ->
            runCatching { DocNav.openPdfs(l) }.onFailure { System.err.println("Jointo: PDF açılamadı: $it") }
            DocNav.editor?.let { PdfToolsUi.of(it).grid = true }
        }
    }

    fun splitPdf(onDone: (String) -> Unit) {
        val f = DocNav.pickFiles(td("Bölünecek PDF"), listOf("pdf"), false).firstOrNull() ?: return
        runCatching {
            val n = PdfOps.pageCount(f)
            // There is one single-page range per page, so a 3-page file gives 0..0, 1..1 and 2..2.
            val ranges = (0 until n).map { it..it }
            val out = PdfOps.split(f, ranges, File(f.parentFile, f.nameWithoutExtension + "-" + td("sayfalar")))
            // If split returns no files, first() throws, and onDone receives the failure message
            // instead.
            Shell.reveal(out.first()); onDone(tdf("%d sayfa ayrı PDF olarak kaydedildi", out.size))
        }.onFailure { onDone(td("PDF bölünemedi") + ": " + friendlyError(it)) }
    }

    fun newFromTemplate(id: String, lang: String) {
        val d = BusinessTemplates.create(id, lang)
        DocStore.save(d); DocNav.open(d)
    }
}
