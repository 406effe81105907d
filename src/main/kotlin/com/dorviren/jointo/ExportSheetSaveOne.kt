/*
 * Saves one export from the sheet by running exportSheetOutcome on the IO dispatcher, then clears
 * the busy flag and either shows the saved file's name, closes the sheet and reveals it, or logs
 * the failure and shows a readable error.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.ranges.IntRange

/** Dışa aktarma çekmecesinden tek dosya kaydet: özet + dosyayı göster. */
suspend fun exportSheetSaveOne(
    ranges: List<IntRange>,
    doc: DocProject,
    file: File,
    fmt: MutableState<String>,
    pdfA: MutableState<Boolean>,
    compress: MutableState<Boolean>,
    flatten: MutableState<Boolean>,
    dpi: MutableState<Int>,
    busy: MutableState<Boolean>,
    state: DocEditorState
) {
    // Export failures come back inside the Result rather than as an exception, so both outcomes
    // are handled below.
    val res = withContext(Dispatchers.IO) {
        exportSheetOutcome(ranges, doc, file, fmt, pdfA, compress, flatten, dpi)
    }
    busy.value = false
    res.onSuccess { fs ->
        state.message = trf("Kaydedildi: %s", fs.first().name)
        state.sheet = null
        Shell.reveal(fs.first())
    }.onFailure { e ->
        System.err.println("Jointo: belge dışa aktarma: " + e)
        state.message = td("Dışa aktarılamadı") + ": " + friendlyError(e)
    }
}
