package com.dorviren.jointo

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import java.io.ByteArrayOutputStream
import java.io.File

/** Builds a one-page PDF (from a project page or the first page of the input file), applies [op] to it and renders the result as a preview bitmap. */
internal suspend fun renderToolPreview(
    docCopy: DocProject?, pageIdx: Int, target: PdfTarget?,
    op: (PDDocument, Int) -> Unit,
): Result<ImageBitmap> = runCatching {
    // The temp file is deleted even when export or rendering fails.
    val tmp = File(AppDirs.cache, "pdfprev-${System.nanoTime()}.pdf")
    try {
        val pd = if (docCopy != null) {
            // Single-page copy of the project, keeping only field boxes, exported to a temp PDF.
            val one = docCopy.copy()
            // An empty page list throws here, which runCatching turns into a failure.
            val pg = one.pages[pageIdx.coerceIn(0, one.pages.size - 1)]
            one.pages.clear(); one.pages.add(pg)
            pg.elements.removeAll { it !is DocFieldBox }
            one.header = null; one.footer = null; one.watermark = null
            one.pageNumbers = PageNumPos.NONE; one.notice = false
            PdfExport.export(one, tmp)
            Loader.loadPDF(tmp)
        } else {
            val f = target as PdfTarget.FileIn
            val d = Loader.loadPDF(f.file, f.password ?: "")
            if (d.isEncrypted) d.setAllSecurityToBeRemoved(true)
            // Only the first page is kept.
            while (d.numberOfPages > 1) d.removePage(d.numberOfPages - 1)
            d
        }
        // The document is saved and reloaded so the preview shows what op wrote.
        val bytes = pd.use { op(it, pageIdx); ByteArrayOutputStream().also { s -> it.save(s) }.toByteArray() }
        Loader.loadPDF(bytes).use { out ->
            PDFRenderer(out).renderImage(0, 0.55f).toComposeImageBitmap()
        }
    } finally { tmp.delete() }
}
