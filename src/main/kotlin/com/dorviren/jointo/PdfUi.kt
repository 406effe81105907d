package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

object PdfUi {
    var dialog by mutableStateOf<Pair<String, PdfTarget>?>(null) // (araç, hedef)
    var prompt by mutableStateOf<Pair<File, (String) -> Unit>?>(null)
    /** Belge dışı bağlamlar için toast. */
    var toast: ((String) -> Unit)? = null

    fun open(kind: String, t: PdfTarget) { dialog = kind to t }

    /** Hedefe göre bildirim: belgelerde durum çubuğu, dışarıda toast (yoksa açık editör). */
    fun notify(t: PdfTarget?, msg: String) {
        // A Doc target uses its own status bar. Otherwise the toast is used, then the open editor.
        // With neither, the message is dropped.
        if (t is PdfTarget.Doc) t.st.message = msg else (toast?.invoke(msg)
            ?: DocNav.editor?.let { it.message = msg })
    }

    /** Hedefi bir PDF dosyasına dönüştürür (gerekiyorsa şifreyi çözer). */
    fun pdfOf(t: PdfTarget, docCopy: DocProject? = null): File = when (t) {
        is PdfTarget.Doc ->
            PdfTools.export(docCopy ?: t.st.doc.copy(), File(AppDirs.cache, "pdftool-${System.nanoTime()}.pdf"))
        is PdfTarget.FileIn -> if (t.password != null)
            // Decrypting writes to a pdftool- file in the cache, so cleanup can delete it
            // afterwards.
            PdfSecurity.decryptFile(t.file, File(AppDirs.cache, "pdftool-${System.nanoTime()}.pdf"), t.password)
        else t.file
    }

    /** Uygulamanın kendi önbellek geçicisiyse siler — kullanıcının kaynak dosyasına dokunmaz. */
    fun cleanup(t: PdfTarget, f: File) {
        // Only pdftool- files in the cache are deleted, and never the FileIn's own file, even if
        // it sits there.
        if (f.parentFile == AppDirs.cache && f.name.startsWith("pdftool-") &&
            !(t is PdfTarget.FileIn && t.file == f)) f.delete()
    }

    /** PDF seç; şifreliyse sor, sonra [then]'i çağırır (seçim yoksa hiçbir şey olmaz). */
    fun pickPdf(title: String, then: (PdfTarget) -> Unit) {
        val f = DocNav.pickFiles(title, listOf("pdf"), false).firstOrNull() ?: return
        withPassword(f) { pw -> then(PdfTarget.FileIn(f, pw)) }
    }

    /** Şifre gerekiyorsa sorar ve gireni, gerekmiyorsa null'ı [then]'e verir. */
    fun withPassword(f: File, then: (String?) -> Unit) {
        // If the check throws, the file is treated as not needing a password.
        if (runCatching { PdfSecurity.needsPassword(f) }.getOrDefault(false))
            // then runs only when the stored prompt callback is invoked.
            prompt = f to { pw -> then(pw) }
        else then(null)
    }
}
