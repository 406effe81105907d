/*
 * Picks the export by what.value: stems, MIDI, or a package for any other value. Exceptions become
 * a failed Result.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import java.io.File

fun exportSheetWork(
    f: File,
    p: MusicProject,
    what: MutableState<String>,
    progress: MutableState<Float>
): Result<File> = runCatching {
    when (what.value) {
        "stems" -> {
            // Uzantı varsa dosyayla aynı adlı bir klasöre yazılır
            val dir = if (f.extension.isNotEmpty())
                // With no extension, f itself serves as the stems folder.
                File(f.parentFile, f.nameWithoutExtension) else f
            MusicStems.export(p, dir) { progress.value = it }
            dir
        }
        "midi" -> { MusicMidi.export(p, f); f }
        else   -> MusicPackage.export(p, f)
    }
}
