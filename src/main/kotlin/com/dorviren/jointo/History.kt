package com.dorviren.jointo

import org.json.JSONObject

/** Projenin o anki halini adlandırılmış bir sürüm olarak kaydeder. */
fun EditorState.nameVersion(name: String): History.Entry? {
    // The pending text edit is saved first so the version holds the latest state.
    commitTextEdit(); saveNow(); History.flush()
    // A blank or whitespace-only name falls back to "Adsız sürüm".
    val e = History.note("p", project.id, Json.toJson(project).toString(), name = name.trim().ifBlank { tr("Adsız sürüm") })
    // Adlandırılan sürüm buluta da kopyalanır; hata sessizce yutulur.
    if (e != null && History.cloudNamed) {
        runCatching { History.cloudCopy(ProjectStore(), project.id, e) }
    }
    message = trf("“%s” sürümü kaydedildi", e?.name ?: name)
    return e
}

/** Bir sürümü geri yükler; proje kimliği korunur, seçim temizlenir. */
fun EditorState.restoreVersion(e: History.Entry): Boolean {
    commitTextEdit(); saveNow(); History.flush()
    // If parsing fails, the project is left untouched and false is returned.
    val root = runCatching { JSONObject(History.restoredJson("p", project.id, e, project.id)) }.getOrNull()
        ?: run { message = tr("Sürüm açılamadı"); return false }
    // The stored id is overwritten so the restore stays on the current project.
    root.put("id", project.id)   // kimlik mevcut projede kalır
    replaceProjectJson(root.toString(), tr("Sürümü geri yükle"))
    project.name = root.optString("name", project.name).ifBlank { project.name }
    clearAllSelection()
    // The restored version may have fewer frames or layers, so indices are clamped.
    frameIndex = frameIndex.coerceIn(0, project.frames.size - 1)
    layerIndex = layerIndex.coerceIn(0, project.layers.size - 1)
    touchAll()
    message = trf("Sürüm geri yüklendi: %s", e.name ?: (homeDate(e.ts) + " " + History.timeOf(e.ts)))
    return true
}
