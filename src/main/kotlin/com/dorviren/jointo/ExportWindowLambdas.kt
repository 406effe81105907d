package com.dorviren.jointo

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/** Çıkış klasöründeki kullanılabilir alan; okunamazsa veya 0 ise sınırsız sayılır. */
internal fun freeBytesOf(dir: MutableState<File>): Long = runCatching { dir.value.usableSpace }.getOrDefault(0L).takeIf { it > 0 } ?: Long.MAX_VALUE
/** Projeyi dışa aktarır; kapsam iptal edilince durur, ilerlemeyi [progress]'e yazar. */
internal fun CoroutineScope.exportOut(copy: Project, opts: ExportOpts, progress: MutableFloatState) = Exporter.export(copy, opts, { isActive }) { progress.floatValue = it }
/** Geçerli önizleme karesi; alınamazsa null. */
internal fun frameAt(frames: PreviewFrames, cur: MutableIntState): ImageBitmap? = runCatching { frames[cur.intValue] }.getOrNull()
/** Oluşturulan dosyayı çıkış klasörüne kaydet, kaydedilen yolu döndür. */
internal suspend fun saveRendered(out: File, dir: MutableState<File>): File = Exporter.saveToOutput(out, dir.value)
