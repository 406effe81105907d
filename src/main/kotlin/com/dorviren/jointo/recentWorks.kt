package com.dorviren.jointo

/**
 * Projects, films and documents in one list, newest first: an item counts from its last change or,
 * if later, from when it was last opened ([Recents]). [openedOnly] keeps just the opened ones. At
 * most [limit] entries.
 */
fun recentWorks(
    projects: List<Project>, films: List<Film>, docs: List<DocProject>, limit: Int, openedOnly: Boolean = false,
): List<WorkEntry> {
    val opened = Recents.items.associate { it.id to it.at }
    val all = projects.map { WorkEntry(it, null, null, maxOf(it.updatedAt, opened[it.id] ?: 0L)) } +
        films.map { WorkEntry(null, it, null, maxOf(it.updatedAt, opened[it.id] ?: 0L)) } +
        docs.map { WorkEntry(null, null, it, maxOf(it.updatedAt, opened[it.id] ?: 0L)) }
    return all.filter { !openedOnly || it.id in opened }.sortedByDescending { it.at }.take(limit)
}
