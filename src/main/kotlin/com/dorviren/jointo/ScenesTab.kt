package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The library's "Sahneler" tab: one [NewProjectSceneItem] thumbnail per built-in [Scene]; the
 * chosen one is the project's background. A tap (through [SceneBackgroundClick]) writes the
 * scene into [sceneBackground].
 */
@Composable
fun ScenesTab(state: EditorState) {
    state.tick
    val scenes = remember { Scene.entries.toList() }
    val bg = remember(state) { sceneBackground(state) }
    // The tab sits in the library's scrolling column, so the list gets a bounded height.
    LazyColumn(
        Modifier.fillMaxWidth().heightIn(max = 2000.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        items(
            scenes.size,
            key = NewProjectItemKeyLambda({ (it as Scene).name }, scenes),
            contentType = NewProjectItemContentTypeLambda(NewProjectItemNullLambda, scenes),
        ) { i -> NewProjectSceneItem(scenes, bg, i) }
    }
}

/**
 * The project's background image as the state the scene thumbnails read and set: setting a scene
 * puts it and its mode ([Scene.modeFor], tiled or cover) on the project in one studio edit, as
 * the MCP tool set_background does.
 */
internal fun sceneBackground(state: EditorState): MutableState<String?> = object : MutableState<String?> {
    override var value: String?
        // Reading tick makes the thumbnails follow a background set elsewhere (undo, MCP).
        get() { state.tick; return state.project.bgImage }
        set(v) {
            if (v == state.project.bgImage) return
            state.studioAction { state.project.bgImage = v; state.project.bgMode = Scene.modeFor(v) }
            state.touchAll()
        }
    override fun component1(): String? = value
    override fun component2(): (String?) -> Unit = { value = it }
}
