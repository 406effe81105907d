package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Seçilen projeyi arka planda harmanla; dosya oluşursa yolunu ve adını geri bildir. */
suspend fun projectPickerPick(
    p: MusicProject,
    busy: MutableState<Boolean>,
    onPick: (path: String, name: String) -> Unit,
) {
    // Any mixdown exception becomes null, so busy still clears but onPick is skipped.
    val f = withContext(Dispatchers.IO) { runCatching { MusicMix.mixdownFile(p) }.getOrNull() }
    busy.value = false
    if (f != null) onPick(f.absolutePath, p.name.ifBlank { td("Müzik") })
}
