package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap

// ============================ Host bağlama ============================

/** Sürümü ayrı bir kopya proje olarak açar; başarıda true. */
internal fun EditorState.openVersionCopy(e: History.Entry): Boolean =
    History.openAsCopy(ProjectStore(), project.id, e)?.let { p ->
        AppMenu.openProject(p.id)
        // The let block yields true, so the elvis fallback runs only when openAsCopy returns null.
        true
    } ?: run {
        message = tr("Sürüm açılamadı")
        false
    }

/** Düzenlenen projenin sürüm küçüğü. */
internal fun EditorState.projectVersionThumb(e: History.Entry, side: Int): Bitmap? =
    History.thumbnail("p", project.id, e, side)

/** Film sürümünü FilmEditor'ın kendi geri yüklemesine bırakır. */
internal fun FilmEditor.restoreHostVersion(e: History.Entry): Boolean =
    restoreVersion(e)

/** Film sürümünün küçüğü. */
internal fun FilmEditor.hostVersionThumb(e: History.Entry, side: Int): Bitmap? =
    versionThumb(e, side)

/** Adlandırma bittiğinde: ad verildiyse sürüme yaz, sonra sürüm sayfasını kapat. */
internal fun finishVersionNaming(ed: FilmEditor, n: String?) {
    // A null name means naming was cancelled, so nothing is written.
    if (n != null) ed.nameVersion(n)
    // The versions page closes either way.
    FilmUi.versions = null
}
