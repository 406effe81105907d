/*
 * Holds the shared state of a drag gesture over a frame timeline: marquee, reorder, trash hover,
 * held selection, badge, cursor, clock and edge scrolling. Fields using Compose state delegates
 * trigger recomposition when written, while trashWin, laneDrag, cancelled, endedAt and density are
 * plain fields that do not. edgeScroll needs viewport and scrollBy to be assigned first. cancel
 * resets the gesture only while active is true.
 */
package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.LayoutCoordinates

class FrameDragUi {
    var marquee by mutableStateOf<Pair<Float, Float>?>(null)
    var reorder by mutableStateOf<ReorderUi?>(null)
    var pointerWin by mutableStateOf(Offset.Zero) // 窗口坐标系
    var overTrash by mutableStateOf(false)
    var trashWin: Rect? = null                    // 窗口坐标系的回收点矩形
    var lockPps by mutableStateOf<Float?>(null)
    var holdSet by mutableStateOf<List<Int>>(emptyList())
    var holdAnchor by mutableIntStateOf(-1)
    // 徽标（文本, 位置, 标志）
    var badge by mutableStateOf<Triple<String, Offset, Boolean>?>(null)
    var hoverPos by mutableStateOf<Offset?>(null)
    var cursor by mutableStateOf(TlCursor.DEFAULT)
    var active by mutableStateOf(false)
    var scrubbing by mutableStateOf(false)
    var laneDrag = false
    var clock by mutableLongStateOf(0L)       // 原始类型 Long 状态，不装箱
    var cancelled = false
    var onCancel: (() -> Unit)? = null
    var endedAt = 0L // 取消重排时记录的 nanoTime
    var density = 1f
    val cellPath = Path()

    // 帧 → 滑动动画，按引用相等取键
    val anim = java.util.IdentityHashMap<Frame, SlideAnim>()
    var laneCoords: LayoutCoordinates? = null
    var viewport: Rect? = null
    var scrollBy: ((Float) -> Unit)? = null

    // 指针靠近视口左右边缘时滚动；返回本次是否实际滚动了
    fun edgeScroll(winX: Float, dens: Float): Boolean {
        // If either hook is missing, nothing scrolls and the result is false.
        val vp = viewport ?: return false
        val sb = scrollBy ?: return false
        val zone = 40f * dens
        val step = when {
            // The step is half of how far the pointer reaches into the 40·density edge zone,
            // capped at the zone width. With density 2, left 0 and winX 20, the zone is 80 and the
            // step is -30.
            winX < vp.left + zone -> -((vp.left + zone - winX).coerceAtMost(zone)) * 0.5f
            winX > vp.right - zone -> ((winX - (vp.right - zone)).coerceAtMost(zone)) * 0.5f
            else -> 0f
        }
        if (step == 0f) return false
        sb(step); return true
    }

    val drawNs = ArrayList<Long>()
    val frameGaps = ArrayList<Long>()

    /**
     * Returns false and changes nothing when no gesture is active.
     */
    fun cancel(): Boolean {
        if (!active) return false
        cancelled = true
        // This is stamped before reorder is nulled below, so it records only cancels that
        // interrupt a reorder.
        if (reorder != null) endedAt = System.nanoTime()
        onCancel?.invoke()
        // Cleared after invoking, so one assigned callback fires at most once.
        onCancel = null
        reorder = null; overTrash = false; marquee = null; badge = null
        holdSet = emptyList(); holdAnchor = -1
        return true
    }
}
