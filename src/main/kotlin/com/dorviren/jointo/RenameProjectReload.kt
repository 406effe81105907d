/*
 * Renames a project on the IO dispatcher, then reloads the visible project list into the shared
 * state.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun renameProject(p: Project, name: String, store: ProjectStore, projects: MutableState<List<Project>>) {
    withContext(Dispatchers.IO) { renameProjectIn(p, name, store) }
    projects.value = withContext(Dispatchers.IO) { visibleProjects(store) }
}
