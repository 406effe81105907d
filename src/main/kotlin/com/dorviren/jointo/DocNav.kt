package com.dorviren.jointo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

// holds the document open in the editor, if any
object DocNav {
    var editor by mutableStateOf<DocEditorState?>(null)
    fun open(doc: DocProject) { DocStore.save(doc, false); Recents.note(doc.id, false); editor = DocEditorState(doc) }
    /**
     * The editor is cleared only once the document has been saved; a failed save keeps it open and
     * says so.
     */
    fun close() { val e = editor ?: return; if (runCatching { DocStore.save(e.doc) }.isSuccess) editor = null else e.message = td("Dosya kaydedilemedi") }

    /** Shows [content] (the editor screen) above the app while a document is open. */
    @Composable
    fun Host(content: @Composable () -> Unit) { if (editor != null) content() }

    /** PDF içe aktar: çoklu seçimde dosyalar tek belgede birleştirilir. */
    fun openPdfs(files: List<java.io.File>): DocProject? {
        val pdfs = files.filter { it.isFile && it.extension.equals("pdf", true) }
        if (pdfs.isEmpty()) return null
        // With several PDFs, the first one creates the document under the merged title, and the
        // rest are appended in list order.
        val d = PdfImport.open(pdfs.first(), if (pdfs.size > 1) td("Birleştirilmiş PDF")
        else pdfs.first().nameWithoutExtension)
        pdfs.drop(1).forEach { PdfImport.add(d, it) }
        open(d)
        return d
    }

    fun pickFiles(title: String, exts: List<String>, multiple: Boolean): List<File> =
        FileDialogs.openMany(title, exts, multiple)
}
