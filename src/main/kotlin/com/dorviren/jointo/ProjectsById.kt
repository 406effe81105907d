package com.dorviren.jointo

/** Projeler haritası (id → Project); oynatıcı/ihracat için. */
fun projectsById(store: ProjectStore): Map<String, Project> =
    store.list().associateBy { it.id }
