/*
 * Transcribes one file with the selected speech model, downloading the model first if it is not
 * installed, and writes status text and progress into the given Compose states; any exception
 * thrown becomes a failed Result.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import java.io.File

// Downloads the model if it isn't installed yet, then transcribes the file, reporting progress and status.
internal fun transcribeFile(file: File, model: MutableState<Stt.Model>,
                            status: MutableState<String?>, progress: MutableFloatState,
                            cancel: MutableState<Boolean>): Result<Stt.Result> = runCatching {
    if (!model.value.installed) {
        status.value = trf("Model indiriliyor (%d MB, bir kez)…", model.value.sizeMb)
        // The cancel lambda lets the download poll the flag; progress resets to 0 so transcription
        // reports from zero.
        Stt.download(model.value, { progress.floatValue = it }, { cancel.value }); progress.floatValue = 0f
    }
    // Counts stay fixed at 1 of 1 because only this single file is processed.
    val doing = trf("Yazıya çevriliyor: %s (%d / %d)", file.name, 1, 1)
    status.value = tr("Model hazırlanıyor…") + " " + doing
    Stt.transcribe(file, model.value, null, Stt.LONG_SEC) { done -> progress.floatValue = done; status.value = doing }
}
