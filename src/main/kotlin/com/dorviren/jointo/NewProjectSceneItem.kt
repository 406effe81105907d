package com.dorviren.jointo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Draws one scene thumbnail in a lazy list and marks it selected when its res equals bgImage.
 */
@Composable
fun LazyItemScope.NewProjectSceneItem(items: List<Scene>, bgImage: MutableState<String?>, index: Int) {
    val sc: Scene = items[index]
    // Reading bgImage here makes the item recompose when the selection changes.
    val selected: Boolean = bgImage.value == sc.res
    // The click handler is rebuilt only when the scene's ordinal changes. Otherwise the cached
    // handler is kept.
    val onClick: () -> Unit = remember(sc.ordinal) { SceneBackgroundClick(sc, bgImage) }
    SceneThumb(sc, selected, onClick)
}
