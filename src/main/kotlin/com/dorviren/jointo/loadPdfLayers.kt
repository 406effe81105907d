package com.dorviren.jointo

/**
 * The editable layers of the PDF page behind [lp]: its text blocks and its images, both read from
 * the source file. Slow (it opens the PDF twice), so the page view calls it off the main thread.
 */
internal fun loadPdfLayers(doc: DocProject, lp: LPage): Pair<List<PdfBlock>, List<PdfImageRef>> =
    PdfBlocks.blocks(doc, lp.src) to PdfImages.find(doc, lp.src)
