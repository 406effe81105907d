package com.dorviren.jointo

fun EditorState.resizeTo(a: Aspect) {
    // If the size already matches, this returns before stopping playback or clearing the
    // selection.
    if (project.width == a.w && project.height == a.h) return
    playing = false
    studioAction { Reframe.reframe(project, a.w, a.h) }
    clearAllSelection()
    touchAll(); message = trf("Boyut değişti: %s", a.label)
}

/** Saves, then creates a copy of the project in the given aspect. */
fun EditorState.copyInAspect(a: Aspect) {
    // Saves first so the copy is made from the current state.
    saveNow()
    val c = Reframe.copyAs(ProjectStore(), project, a)
    message = if (c != null) trf("Kopya oluşturuldu: %s (Projelerim'de)", c.name) else tr("Kopya oluşturulamadı")
}

/** Saves, then creates reframed copies of the project. */
fun EditorState.tripleCopies() {
    saveNow()
    val made = Reframe.triple(ProjectStore(), project)
    message = if (made.isEmpty()) tr("Kopya oluşturulamadı")
    else trn(made.size, "1 kopya oluşturuldu (Projelerim'de)", "%d kopya oluşturuldu (Projelerim'de)")
}
