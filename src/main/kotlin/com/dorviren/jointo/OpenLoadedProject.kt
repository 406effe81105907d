package com.dorviren.jointo

/** Live-session callback: loads the project from the store and opens it in the editor. */
internal val OpenLoadedProject: (MusicProject) -> Unit = { p -> MusicStore.load(p.id)?.let { MusicNav.open(it) } }
