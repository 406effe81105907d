package com.dorviren.jointo

import java.io.File

/**
 * Opens [files] one after another, asking for the password of each protected PDF through
 * [PdfUi.withPassword], and hands [then] the files in the same order: an unprotected PDF as it is,
 * a protected one as a decrypted copy in the cache. A PDF whose password is wrong is left out, so
 * the list is then shorter than [files]. A prompt that is dismissed ends the chain without [then].
 */
fun pdfOpenWithPasswords(files: List<File>, then: (List<File>) -> Unit) {
    val out = ArrayList<File>(files.size)
    fun next(i: Int) {
        if (i == files.size) { then(out); return }
        val f = files[i]
        PdfUi.withPassword(f) { pw ->
            if (pw == null) out += f
            else runCatching {
                PdfSecurity.decryptFile(f, File(AppDirs.cache, "pdftool-${System.nanoTime()}.pdf"), pw)
            }.onSuccess { out += it }
                .onFailure { PdfUi.notify(null, td("PDF açılamadı") + ": " + friendlyError(it)) }
            next(i + 1)
        }
    }
    next(0)
}
