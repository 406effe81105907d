package com.dorviren.jointo

/** Ana ekrandaki eylemlerin geri çağrıları (tek yerde). */
class HomeActions(
    val open: (Project) -> Unit,
    val openFilm: (Film) -> Unit,
    val openTemplate: (TemplateKind) -> Unit,
    val newBlank: () -> Unit,
    val newFilm: () -> Unit,
    val `import`: () -> Unit,
    val backup: () -> Unit,
    val delete: (Project) -> Unit,
    val deleteFilm: (Film) -> Unit,
    val rename: (Project, String) -> Unit,
    val duplicate: (Project) -> Unit,
    val share: (Project) -> Unit,
    val lesson: (Lesson) -> Unit,
    val guide: () -> Unit,
    val pro: () -> Unit,
    val account: () -> Unit,
    val language: () -> Unit,
    val createCharacter: () -> Unit,
    val placeCharacter: (CharacterLook) -> Unit,
    val go: (HomeNav) -> Unit,
    val toast: (String) -> Unit,
    // --- Çöp kutusu ---
    val restore: (id: String, film: Boolean) -> Unit,
    val purge: (id: String, film: Boolean) -> Unit,
    val emptyTrash: () -> Unit,
    // --- İsteğe bağlı eylemler, varsayılanı boş ---
    val openCatalog: (TemplateDef) -> Unit = {},
    val newBlankAspect: (com.dorviren.jointo.Aspect) -> Unit = {},
    val new3D: () -> Unit = {},
    val record: () -> Unit = {},
    val youtube: () -> Unit = {},
    val persona: () -> Unit = {}
) {
    /** Proje kartının ⋯ menüsü; yeniden adlandırma bu menüden verilmez. */
    fun menu(p: Project): ProjectMenu = ProjectMenu(
        { open(p) },
        null,
        { duplicate(p) },
        { share(p) },
        { delete(p) },
        p.id,
        { DocShares.compose = ShareTarget.project(p) },
        p.company,
    )
}
