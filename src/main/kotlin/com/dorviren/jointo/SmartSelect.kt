package com.dorviren.jointo

import androidx.compose.ui.input.key.Key
import java.awt.event.KeyEvent

/** What a body press should do, given the classified [SmartKind]. */
fun smartActionFor(k: SmartKind): SmartAction = when (k) {
    SmartKind.JOINT -> SmartAction.POSE_JOINT
    SmartKind.ROOT, SmartKind.PUPPET_BODY -> SmartAction.MOVE_PUPPET
    SmartKind.SEL_BODY, SmartKind.ELEMENT -> SmartAction.MOVE_SEL
    SmartKind.PUPPET_ROTATE -> SmartAction.ROTATE_PUPPET
    SmartKind.PUPPET_SCALE -> SmartAction.SCALE_PUPPET
    SmartKind.SEL_ROTATE -> SmartAction.ROTATE_SEL
    SmartKind.SEL_SCALE -> SmartAction.SCALE_SEL
    SmartKind.BUBBLE -> SmartAction.BUBBLE
    SmartKind.NONE -> SmartAction.MARQUEE
}

/** Next element in a repeated-click cycle: advance the z-order
 *  (0 → count-1 → 0) past the currently selected one. -1 = no hits;
 *  no prior selection → index 0. */
fun smartCycleIndex(count: Int, selected: Int): Int = when {
    count <= 0 -> -1
    selected < 0 -> 0
    else -> (selected + 1) % count
}

/** Compute the new element order (new → old) for a z arrange over the
 *  selected elements. Returns null for a no-op (empty/full selection, or
 *  an order that would not change). */
fun arrangeOrder(n: Int, sel: Set<Int>, step: ArrangeStep): List<Int>? {
    // Out-of-range indexes are dropped before the empty or full check.
    val s = sel.filter { it in 0 until n }.toSet()
    if (s.isEmpty() || s.size == n) return null
    val order = (0 until n).toMutableList()
    when (step) {
        ArrangeStep.FRONT -> {
            val rest = order.filter { it !in s }
            order.clear()
            order.addAll(rest + (0 until n).filter { it in s })
        }
        ArrangeStep.BACK -> {
            val rest = order.filter { it !in s }
            order.clear()
            order.addAll((0 until n).filter { it in s } + rest)
        }
        // Step-toward-end: each selected element swaps with an unselected
        // neighbour on the side it moves to; a selected element already at
        // that end stays put.
        ArrangeStep.FORWARD -> for (i in n - 2 downTo 0) if (order[i] in s && order[i + 1] !in s) java.util.Collections.swap(order, i, i + 1)
        // Scanning upward is the mirror of FORWARD, so each selected element moves down exactly
        // one place.
        ArrangeStep.BACKWARD -> for (i in 1 until n) if (order[i] in s && order[i - 1] !in s) java.util.Collections.swap(order, i, i - 1)
    }
    // An unchanged order means no-op, for example FORWARD with the selection already on top.
    return order.takeIf { it != (0 until n).toList() }
}

/** Move element [from] to index [to] (clamped into range); the elements
 *  between shift by one. Returns the new → old order, or null for a no-op
 *  or an out-of-range [from]. */
fun moveOrder(n: Int, from: Int, to: Int): List<Int>? {
    if (from !in 0 until n) return null
    // Example: n=5, to=9 clamps to 4.
    val t = to.coerceIn(0, n - 1)
    if (t == from) return null
    val order = (0 until n).toMutableList()
    // Example: n=4, from=0, to=2 gives [1,2,0,3].
    order.removeAt(from)
    order.add(t, from)
    return order
}

/** Map one Cmd+[ / Cmd+] key-down to its z-step (null = not an arrange key;
 *  without Cmd or with Alt it is a no-op). Shift steps to the end
 *  (Front/Back) instead of by one.
 *
 *  - [mac]: matched by the native keyCode in [rawCode] (33 = [, 30 = ]).
 *  - Windows/Linux: matched by the native [scancode] 26/27, or, without a
 *    scancode, by [rawCode] 219/221 (VK_OEM_4/6) or 34/35 (the X11 keycodes
 *    Linux reports).
 *  - With neither native code, the Compose [key] decides. */
fun arrangeKeyStep(
    key: Key, rawCode: Long, scancode: Long, mac: Boolean,
    cmd: Boolean, shift: Boolean, alt: Boolean,
): ArrangeStep? {
    if (!cmd || alt) return null
    val step = when {
        mac && rawCode == 33L -> -1 // Cmd+[
        mac && rawCode == 30L -> +1 // Cmd+]
        // A scancode of 0 means none was reported, so rawCode decides: the Windows virtual-key
        // code or the X11 keycode.
        !mac && (scancode == 26L || (scancode == 0L && (rawCode == 219L || rawCode == 34L))) -> -1
        !mac && (scancode == 27L || (scancode == 0L && (rawCode == 221L || rawCode == 35L))) -> +1
        // The Compose key is only consulted when neither native code exists.
        rawCode == 0L && scancode == 0L && key == Key.LeftBracket -> -1
        rawCode == 0L && scancode == 0L && key == Key.RightBracket -> +1
        else -> 0
    }
    return when {
        step > 0 -> if (shift) ArrangeStep.FRONT else ArrangeStep.FORWARD
        step < 0 -> if (shift) ArrangeStep.BACK else ArrangeStep.BACKWARD
        else -> null
    }
}

/** The native key codes of an AWT key event, read from its paramString
 *  (…,rawCode=<native>,scancode=<native>) as (rawCode, scancode); 0 for a
 *  missing field or a non-AWT event. */
fun nativeKeyCodes(key: Any?): Pair<Long, Long> {
    // A non-AWT event yields (0, 0), which makes arrangeKeyStep fall back to the Compose key.
    val e = key as? KeyEvent ?: return 0L to 0L
    val s = e.paramString() ?: return 0L to 0L
    fun field(name: String): Long =
        Regex("$name=(\\d+)").find(s)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
    return field("rawCode") to field("scancode")
}
