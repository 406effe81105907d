package com.dorviren.jointo

import com.dorviren.jointo.scene3d.Assets3D
import com.dorviren.jointo.scene3d.Scene3DEval
import com.dorviren.jointo.scene3d.SceneModel

/**
 * The scene's pickable objects and actors at time t with their world boxes (the rest-pose bounds
 * of the asset under its placement). The ground and anything drawn without an id are left out.
 */
internal fun picks(scene: SceneModel, t: Float): List<Pick3D> =
    Scene3DEval.evaluate(scene, t).items
        .filter { it.pickable && it.key.isNotEmpty() }
        .map { d -> Assets3D.boundsUnder(d.asset, d.root).let { (lo, hi) -> Pick3D(d.key, lo, hi) } }
