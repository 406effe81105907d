/*
 * Exports each page range of a document to its own numbered PDF next to the given file. It reads
 * the PDF/A, compression and flatten toggles at call time.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import java.io.File

private fun exportRanges(
    ranges: List<IntRange>,
    dirF: File,
    doc: DocProject,
    pdfA: MutableState<Boolean>,
    compress: MutableState<Boolean>,
    flatten: MutableState<Boolean>,
): Result<List<File>> = runCatching {
    // The first failing export stops the remaining ranges, and the whole result becomes that
    // failure.
    ranges.mapIndexed { i, r ->
        val f = File(dirF.parentFile, "${dirF.nameWithoutExtension}-${i + 1}.pdf")
        PdfExport.export(
            doc, f, PdfExport.Opts(
                r.toList(), pdfA.value,
                compress.value, flatten.value
            )
        )
        f
    }
}
