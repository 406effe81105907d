package com.dorviren.jointo

// Projects whose company is visible.
fun visibleProjects(store: ProjectStore): List<Project> =
    store.list().filter { Companies.visible(it.company) }
