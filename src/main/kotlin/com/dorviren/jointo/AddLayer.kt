package com.dorviren.jointo

/**
 * Adds an empty layer named "Katman n" on top of the others and makes it the current layer, as
 * one undo step. Every frame gets an empty list so the frames' layer lists stay aligned with
 * project.layers.
 */
fun EditorState.addLayer() {
    pushUndo()
    project.layers.add(Layer(trf("Katman %d", project.layers.size + 1)))
    project.frames.forEach { it.layers.add(mutableListOf()) }
    layerIndex = project.layers.size - 1
    touchAll()
}
