package com.dorviren.jointo

/**
 * The editor state, the layout and the callbacks the studio UI invokes.
 */
class StudioActions(
    val state: EditorState,
    val layout: StudioLayout,
    val save: () -> Unit,
    val export: () -> Unit,
    val settings: () -> Unit,
    val addImage: () -> Unit,
    val close: () -> Unit,
    val zoom: (Float) -> Unit,
    val fit: () -> Unit,
    val layers: () -> Unit,
    val pad: () -> Unit,
    val tour: () -> Unit,
    val help: () -> Unit,
    val puppet: () -> Unit,
    val music: () -> Unit,
    val voice: () -> Unit,
    val actual: () -> Unit = {},
    val fitWorld: () -> Unit = {},
    val fitCamera: () -> Unit = {},
)
