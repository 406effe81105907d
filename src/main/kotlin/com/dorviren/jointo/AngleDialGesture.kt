package com.dorviren.jointo

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.atan2

/** 각도 다이얼 제스처: 컴포넌트 중심 기준 각도를 5° 단위로 스냅해 전달 */
internal suspend fun AwaitPointerEventScope.angleDialGesture(
    onBegin: () -> Unit,
    onChange: (Float) -> Unit,
) {
    val down = awaitFirstDown()
    onBegin()
    fun set(pos: Offset) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        // 화면 Y는 아래쪽이 +이므로 atan2(dy, dx)는 "오른쪽 = 0°, 시계방향 +"
        val rad = atan2((pos.y - cy).toDouble(), (pos.x - cx).toDouble())
        // atan2 yields -180..180, so pointing straight left may snap to either 180 or -180.
        var deg = Math.toDegrees(rad).toFloat()
        // 5° 단위로 스냅
        deg = Math.round(deg / 5f) * 5f
        onChange(deg)
    }
    set(down.position)
    down.consume()
    while (true) {
        val ev = awaitPointerEvent()
        // Only the first finger drives the dial; the drag ends when it vanishes or lifts.
        val ch = ev.changes.firstOrNull { it.id == down.id } ?: break
        if (!ch.pressed) break
        set(ch.position)
        ch.consume()
    }
}
