package com.dorviren.jointo

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent

/** Calls [onReach] each time the pointer moves onto the element (hover preview in a grid). */
@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.pointerReachHover(onReach: () -> Unit): Modifier =
    onPointerEvent(PointerEventType.Enter) { onReach() }
