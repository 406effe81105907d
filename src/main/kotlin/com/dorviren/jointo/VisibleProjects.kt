package com.dorviren.jointo

/** Yalnızca görünür şirketlere ait projeleri verir. */
fun visibleProjects(store: ProjectStore): List<Project> =
    store.list().filter { Companies.visible(it.company) }
