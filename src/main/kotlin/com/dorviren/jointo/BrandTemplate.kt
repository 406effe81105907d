package com.dorviren.jointo

/** Editor state'e marka şablonu işlemleri. */
val EditorState.selectionIds: Set<String> get() = selection.map { it.id }.filter { it.isNotEmpty() }.toSet()

/**
 * Projeyi marka şablonu olarak kaydeder: [lockIds] içindeki öğeler dokunulmaz (Brand Lock) işaretlenir.
 * [name] şablonun adı olur; boşsa projenin adı kullanılır.
 */
fun EditorState.saveAsBrandTemplate(name: String, lockIds: Set<String>): Project? {
    // Pending text edits are committed and the project saved first, so the template is built from
    // the current content.
    commitTextEdit()
    saveNow()
    val saved = BrandTemplates.save(ProjectStore(), project, name, lockIds)
    // Only an existing template is changed in place; a fresh copy leaves the open project
    // untouched, so no redraw is needed.
    if (saved != null && saved === project) touchAll()   // proje yerinde değişti → ekranı tazele
    message = if (saved != null) trf("“%s” marka şablonu kaydedildi", BrandTemplates.nameOf(saved))
              else tr("Marka şablonu kaydedilemedi")
    return saved
}
