/*
 * Forwards project creation, loading, listing and mode opening to MusicStore, MusicNav and
 * MusicModes.
 */
package com.dorviren.jointo

object MusicEntry {

  fun openHome() = MusicNav.openHome()

  fun newProject(name: String = td("Yeni müzik")) {
    MusicNav.open(MusicStore.create(name))
  }

  fun open(id: String) {
    // An id that cannot be loaded returns without navigating.
    val p = MusicStore.load(id) ?: return
    MusicNav.open(p)
  }

  fun projects() = MusicStore.list()

  fun openMode(mode: String) {
    MusicModes.open(MusicMode.of(mode))
  }

}
