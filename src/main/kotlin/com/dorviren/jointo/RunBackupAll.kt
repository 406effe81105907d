package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * "Tümünü yedekle" işini çalıştıran süreç: yedek arka planda (IO) `dst` dosyasına yazılır; başarıda
 * son yedek zamanı kaydedilir, sonuç toast'a yansır.
 */
internal suspend fun runBackupAll(dst: File, store: ProjectStore, films: FilmStore?, toast: MutableState<String>) {
    val ok = withContext(Dispatchers.IO) { backupAllOk(store, dst, films) }
    // Only a successful write updates the last-backup time; on failure the previous time stays and
    // only the toast reports it.
    if (ok) Notices.lastBackup = System.currentTimeMillis()
    toast.value = if (ok) trf("Kaydedildi: %s", dst.name) else tr("Dosya kaydedilemedi")
}
