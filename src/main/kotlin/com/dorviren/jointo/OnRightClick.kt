package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Calls [onClick] with the local position of every secondary (right) button press on this
 * element; the press is consumed before the children see it (see [awaitRightClicks]).
 */
fun Modifier.onRightClick(onClick: (Offset) -> Unit): Modifier = composed {
    val latest by rememberUpdatedState(onClick)
    pointerInput(Unit) { awaitPointerEventScope { awaitRightClicks { latest(it) } } }
}
