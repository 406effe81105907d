/*
 * Turns a format string into one export call and returns the files it produced. Any exception is
 * caught and becomes a failed Result. A format that matches none of the listed strings falls to
 * the PptxWriter branch.
 */
package com.dorviren.jointo

import java.io.File

internal suspend fun exportSlides(
    doc: DocProject,
    file: File,
    fmt: String,
    hidden: Boolean,
    sec: Float,
    prog: (Float) -> Unit,
): kotlin.Result<List<File>> = runCatching {
    when (fmt) {
        "pdf" -> {
            val b = SlideExport.pdf(doc, file, hidden = hidden)
            b.files
        }
        "png" -> {
            // Images go into a folder beside the target, named after it without its extension. For
            // example, /out/deck.png gives /out/deck, and that same name is the third argument.
            val b = SlideExport.pngs(doc, File(file.parentFile, file.nameWithoutExtension), file.nameWithoutExtension, hidden = hidden)
            b.files
        }
        "mp4" -> {
            // Only this branch uses sec and prog. Hidden is not passed here.
            val b = SlideExport.mp4(doc, file, secPerSlide = sec, progress = prog)
            b.files
        }
        "notes" -> {
            val b = SlideExport.pdf(doc, file, notes = true, hidden = hidden)
            b.files
        }
        else -> {
            val b = PptxWriter.write(doc, file, hidden = hidden)
            listOf(b.file)
        }
    }
}
