package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.layout.LayoutCoordinates

// Small helpers that read and write Compose state for the timeline's menu request, root layout
// coordinates, lane drag and span animation, plus a disposable effect that installs a drag-cancel hook.

private fun setMenu(menuDelegate: MutableState<MenuReq?>, req: MenuReq?) { menuDelegate.value = req }

private fun getRootCoords(rootCoordsDelegate: MutableState<LayoutCoordinates?>): LayoutCoordinates? = rootCoordsDelegate.value

private fun setRootCoords(rootCoordsDelegate: MutableState<LayoutCoordinates?>, value: LayoutCoordinates?) { rootCoordsDelegate.value = value }

private fun getLaneDrag(laneDragDelegate: MutableState<Pair<String, Float>?>): Pair<String, Float>? = laneDragDelegate.value

private fun setLaneDrag(laneDragDelegate: MutableState<Pair<String, Float>?>, value: Pair<String, Float>?) { laneDragDelegate.value = value }

private fun getSpanAnim(spanAnimDelegate: State<Float>): Float = spanAnimDelegate.value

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
private fun onRootPositioned(rootCoordsDelegate: MutableState<LayoutCoordinates?>, it: LayoutCoordinates) {
    setRootCoords(rootCoordsDelegate, it)
}
