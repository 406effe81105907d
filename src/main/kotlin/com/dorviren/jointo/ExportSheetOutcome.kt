/*
 * Builds the export outcome for a page selection: the exact format string "pdf" yields a one-file
 * list from the PDF exporter with the PDF/A, compression and flatten flags, any other string goes
 * to the raster exporter with the DPI, and anything thrown becomes a failed Result.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import java.io.File
import kotlin.ranges.IntRange

/** Yalnız bir sonuç üretir; UI güncellemesi çağıranda kalır. */
fun exportSheetOutcome(
    ranges: List<IntRange>,
    doc: DocProject,
    file: File,
    fmt: MutableState<String>,
    pdfA: MutableState<Boolean>,
    compress: MutableState<Boolean>,
    flatten: MutableState<Boolean>,
    dpi: MutableState<Int>
): Result<List<File>> = runCatching {
    // Overlapping ranges are merged without repeats in first-seen order, so 0..2 and 1..3 give 0,
    // 1, 2, 3.
    val sel = ranges.flatten().distinct()
    if (fmt.value == "pdf") {
        listOf(
            PdfExport.export(
                doc,
                file,
                PdfExport.Opts(
                    sel,
                    pdfA.value,
                    compress.value,
                    flatten.value
                )
            ).file
        )
    } else {
        DocRaster.export(doc, file, fmt.value, dpi.value, sel)
    }
}
