package com.dorviren.jointo

/** Projenin adını değiştirip kaydeder. */
fun renameProject(p: Project, name: String, store: ProjectStore) {
    // The name is set before saving, so a failed save leaves it changed in memory.
    p.name = name; store.save(p)
}
