/*
 * When invoked, sets bgImage to the scene's res, which NewProjectSceneItem compares against to
 * mark a scene as selected.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState

internal class SceneBackgroundClick(
    private val scene: Scene,
    private val bgImage: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        bgImage.value = scene.res
    }
}
