/*
 * Reloads the film list and the visible projects that lack a 3D scene.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState

fun addToSheetRefresh(films: MutableState<List<Film>>, anims: MutableState<List<Project>>) {
    films.value = OpsHub.films.list()
    anims.value = BrandTemplates.visible(OpsHub.store.list()).filter { it.scene3d == null }
}
