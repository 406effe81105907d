/*
 * Returns the project list straight from Collab.store, with no error handling here.
 */
package com.dorviren.jointo

suspend fun loadProjects(): List<Project> = Collab.store.list()
