package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import java.io.File
import kotlin.ranges.IntRange

/**
 * Writes each page range to its own PDF in [dir], named after the document and numbered from 1
 * ("Teklif-1.pdf", "Teklif-2.pdf"). Only produces the result; updating the UI stays with the caller.
 */
fun exportPdfsOutcome(
    ranges: List<IntRange>,
    dir: File,
    doc: DocProject,
    pdfA: MutableState<Boolean>,
    compress: MutableState<Boolean>,
    flatten: MutableState<Boolean>
): Result<List<File>> = runCatching {
    dir.mkdirs()
    val base = safeName(doc.name.ifBlank { "Jointo" })
    ranges.mapIndexed { i, r ->
        PdfExport.export(
            doc,
            File(dir, "$base-${i + 1}.pdf"),
            PdfExport.Opts(r.toList(), pdfA.value, compress.value, flatten.value)
        ).file
    }
}
