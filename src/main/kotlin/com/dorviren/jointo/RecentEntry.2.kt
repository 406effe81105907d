package com.dorviren.jointo

/**
 * Getters throw unless the project, or else the film, supplies a non-null id and name.
 */
class RecentEntry(val project: Project?, val film: Film?, val at: Long) {
    // Prefers the project's id and falls back to the film's.
    fun getId() : String {
        val p = project
        if (p != null && p.id != null) {
            return p.id!!
        } else return film!!.id!!
    }

    // Prefers the project's name and falls back to the film's.
    fun getName() : String {
        val p = project
        if (p != null && p.name != null) {
            return p.name!!
        } else return film!!.name!!
    }
}
