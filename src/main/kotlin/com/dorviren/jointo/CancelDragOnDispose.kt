package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.layout.LayoutCoordinates

// Small helpers that read and write Compose state for the timeline's menu request, root layout
// coordinates, lane drag and span animation, plus a disposable effect that installs a drag-cancel hook.

private fun setMenu(menu: MutableState<MenuReq?>, req: MenuReq?) { menu.value = req }

private fun getRootCoords(rootCoords: MutableState<LayoutCoordinates?>): LayoutCoordinates? = rootCoords.value

private fun setRootCoords(rootCoords: MutableState<LayoutCoordinates?>, value: LayoutCoordinates?) { rootCoords.value = value }

private fun getLaneDrag(laneDrag: MutableState<Pair<String, Float>?>): Pair<String, Float>? = laneDrag.value

private fun setLaneDrag(laneDrag: MutableState<Pair<String, Float>?>, value: Pair<String, Float>?) { laneDrag.value = value }

private fun getSpanAnim(spanAnim: State<Float>): Float = spanAnim.value

/**
 * Each run overwrites state.cancelTimelineDrag, so the hook always cancels the drag passed in most
 * recently.
 */
internal fun DisposableEffectScope.cancelDragOnDispose(state: EditorState, drag: FrameDragUi): DisposableEffectResult {
    state.cancelTimelineDrag = { drag.cancel() }
    // Resetting the hook to an empty lambda on dispose means later calls to cancelTimelineDrag do
    // nothing, rather than cancelling a drag held by a composition that has already left.
    return onDispose { state.cancelTimelineDrag = {} }
}

// Records the root layout coordinates once the timeline has been positioned.
private fun onRootPositioned(rootCoords: MutableState<LayoutCoordinates?>, coordinates: LayoutCoordinates) {
    setRootCoords(rootCoords, coordinates)
}
