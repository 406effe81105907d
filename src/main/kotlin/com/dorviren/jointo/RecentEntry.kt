package com.dorviren.jointo

/** Son açılanlar: ya bir proje, ya bir film (birleşik liste). */
class RecentEntry(
    val project: Project?,
    val film: Film?,
    val at: Long,
) {
    /**
     * Either project or film must be set; with both null, !! throws.
     */
    val id: String get() = project?.id ?: film!!.id
    val name: String get() = project?.name ?: film!!.name
}
