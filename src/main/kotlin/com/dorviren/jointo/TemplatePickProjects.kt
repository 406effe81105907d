/*
 * Returns at most the first 40 projects from the collab store's list.
 */
package com.dorviren.jointo

internal suspend fun templatePickProjects(): List<Project> = Collab.store.list().take(40)
