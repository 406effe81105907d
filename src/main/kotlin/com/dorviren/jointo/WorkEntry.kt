/*
 * Wraps one work item, taking its id, name and kind from project, else film, else doc, which must
 * then be non-null.
 */
package com.dorviren.jointo

/** Tek bir çalışma kaydı: proje, film ya da belge. */
class WorkEntry(
    val project: Project?, val film: Film?, val doc: DocProject?, val at: Long,
) {
    val id: String get() = project?.id ?: film?.id ?: doc!!.id
    val name: String get() = project?.name ?: film?.name ?: doc!!.name.ifBlank { td("Adsız belge") }
    val kind: WorkKind get() = when {
        project != null -> if (project.scene3d != null) WorkKind.D3 else WorkKind.ANIM
        film != null -> WorkKind.VIDEO
        // Slides are checked before sources, so a slides document with sources still counts as
        // SLIDES.
        doc!!.kind == "slides" -> WorkKind.SLIDES
        doc.sources.isNotEmpty() -> WorkKind.PDF
        else -> WorkKind.DOC
    }
}
