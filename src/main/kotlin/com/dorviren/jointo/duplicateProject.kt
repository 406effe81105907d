/*
 * Duplicates a project on the IO dispatcher, then reloads the shared project list.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun duplicateProject(p: Project, store: ProjectStore, projects: MutableState<List<Project>>) {
    // Runs before the reload so that the new copy appears in the list.
    withContext(Dispatchers.IO) { Backup.duplicate(store, p, "${p.name} ${tr("kopya")}") }
    // Reload the list, keeping only projects of visible companies
    projects.value = withContext(Dispatchers.IO) { store.list().filter { Companies.visible(it.company) } }
}
