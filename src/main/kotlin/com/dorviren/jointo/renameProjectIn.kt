package com.dorviren.jointo

/** Gives [p] the trimmed [name] and saves it; a blank name keeps the old one. */
fun renameProjectIn(p: Project, name: String, store: ProjectStore) {
    val n = name.trim()
    if (n.isEmpty() || n == p.name) return
    p.name = n
    store.save(p)
}
