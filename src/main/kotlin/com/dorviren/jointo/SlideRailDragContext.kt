package com.dorviren.jointo

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** The drag gesture of slide rail entry [i]: a drag moves the slide, see [slideRailDrag]. */
class SlideRailDragContext(
    private val i: Int,
    private val drag: MutableState<Int?>,
    private val dragY: MutableFloatState,
    private val st: DocEditorState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() = slideRailDrag(i, drag, dragY, st)
}
