package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * İçe aktarmayı arka planda (IO) koşup sonucu toast'a yansıtan süreç. Her dosyanın raporu toplama
 * eklenir, hatalar biriktirilir; hiçbir şey aktarılamadıysa ilk hata gösterilir. Bitince ızgara ve
 * sayaçlar diskten yeniden okunur.
 */
internal suspend fun runImportFiles(
    files: List<File>,
    store: ProjectStore,
    films: FilmStore?,
    toast: MutableState<String>,
    projects: MutableState<List<Project>>,
    filmList: MutableState<List<Film>>,
) {
    val failures = mutableListOf<Throwable>()
    val total = Backup.Report()
    withContext(Dispatchers.IO) {
        for (f in files) {
            // A failing file does not stop the loop; its error is kept and later files still
            // import.
            runCatching { total.merge(Backup.importReport(store, f, films)) }
                .onFailure { e -> failures.add(e); System.err.println("Jointo: içe aktarma hatası: $e") }
        }
    }
    // The first error shows only when all counts are zero; any import, skip or film shows the
    // merged report instead.
    toast.value = if (total.imported + total.skipped + total.films == 0 && failures.isNotEmpty())
        "${tr("Dosya içe aktarılamadı")}: ${friendlyError(failures.first())}" else total.message()
    // Bitince diskten yeniden oku: eklenen çekim + film ızgarada/sayaçlarda görünsün (aktif şirkete göre).
    projects.value = withContext(Dispatchers.IO) { store.list().filter { Companies.visible(it.company) } }
    // With no film store the list becomes empty.
    filmList.value = withContext(Dispatchers.IO) { films?.list().orEmpty().filter { Companies.visible(it.company) } }
}
