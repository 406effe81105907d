package com.dorviren.jointo

/** 시작 시각과 그룹이 붙은 애니메이션 항목 — end = start + entry.dur. */
class TimedAnim(val entry: SlideEntry, val group: Int, val start: Float) {
    /**
     * Recomputed on each read; e.g. start 1.5 with dur 0.5 ends at 2.0.
     */
    val end: Float get() = start + entry.dur
}
