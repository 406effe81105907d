package com.dorviren.jointo

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent

/** 레인 캔버스에서 다음 포인터 이벤트를 기다린다. */
internal suspend fun AwaitPointerEventScope.laneCanvasAwaitEvent(): PointerEvent = awaitPointerEvent()
