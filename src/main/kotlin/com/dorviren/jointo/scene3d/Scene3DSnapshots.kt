package com.dorviren.jointo.scene3d

import java.util.WeakHashMap

/**
 * Sahnelerin kopyaları; bir sahne yalnızca rev değeri değiştiğinde yeniden kopyalanır.
 */
object Scene3DSnapshots {
    // sahne -> (kopyalandığı rev, kopya)
    private val map = WeakHashMap<SceneModel, Pair<Int, SceneModel>>()

    /**
     * Weak keys let dropped scenes release their copies. An unchanged rev returns the same shared
     * copy.
     */
    fun of(m: SceneModel): SceneModel = synchronized(map) {
        val got = map[m]; if (got != null && got.first == m.rev) got.second
        else m.copy().also { map[m] = m.rev to it }
    }
}
