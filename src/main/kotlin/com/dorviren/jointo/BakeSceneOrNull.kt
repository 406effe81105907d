package com.dorviren.jointo

import com.dorviren.jointo.scene3d.Scene3DBake

/**
 * Randeaza scena 3D a proiectului; la eroare o scrie pe stderr si intoarce null.
 */
internal fun bakeSceneOrNull(project: Project): Scene3DBake.Result? {
    // runCatching catches every Throwable, so any render failure yields null rather than
    // propagating.
    return runCatching { Scene3DBake.render(project) }
        .onFailure { System.err.println("Jointo 3B: pi\u015firme: $it") }
        .getOrNull()
} // end fun bakeSceneOrNull
