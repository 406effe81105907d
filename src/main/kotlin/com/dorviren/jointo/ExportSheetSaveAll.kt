/*
 * Exports the PDFs on the IO dispatcher, then back on the calling context clears the busy flag and
 * either reports the file count, closes the sheet and reveals the first file, or shows a readable
 * error.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.ranges.IntRange

/** Tüm PDF'leri dışa aktar: özet + ilk dosyayı göster. */
suspend fun exportSheetSaveAll(
    ranges: List<IntRange>,
    dir: File,
    doc: DocProject,
    pdfA: MutableState<Boolean>,
    compress: MutableState<Boolean>,
    flatten: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    state: DocEditorState
) {
    val out = withContext(Dispatchers.IO) { exportPdfsOutcome(ranges, dir, doc, pdfA, compress, flatten) }
    // Cleared before branching so the busy state ends on success and failure alike.
    busy.value = false
    out.onSuccess { fs ->
        state.message = tdf("%d PDF kaydedildi", fs.size)
        state.sheet = null
        Shell.reveal(fs.first())
    }.onFailure { e ->
        state.message = td("Dışa aktarılamadı") + ": " + friendlyError(e)
    }
}
