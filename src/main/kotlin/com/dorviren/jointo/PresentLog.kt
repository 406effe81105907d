/*
 * Maps a timed list of presentation events to the frame to draw at a given second, and builds such
 * a list for auto-play. frameAt takes the latest event at or before t and derives blank, ended,
 * entering and crossfade state from it and the event before it. auto spaces pages and clicks by
 * each step's groupEnd, clickGap and page dwell.
 */
package com.dorviren.jointo

/** 推进日志 → 帧状态（纯函数，按真实时间求值）。 */
object PresentLog {

    /** 时刻 t（秒）落在哪一帧。log 按 t 有序。 */
    fun frameAt(deck: SlideDeck, log: List<PresentEvent>, t: Double): SlideFrame {
        // The 1e-9 slack lets an event stamped exactly at t still count despite rounding; if t
        // precedes every event, index 0 is used.
        val i = (log.indexOfLast { it.t <= t + 1e-9 }).let { if (it < 0) 0 else it }
        // An empty log yields page 0, step 0 with tau at Float.MAX_VALUE, so it is treated as
        // fully entered.
        val e = log.getOrNull(i) ?: return SlideFrame(SlideState(0, 0, Float.MAX_VALUE))
        if (e.ended) return SlideFrame(
            SlideState.done(e.page, deck.steps(e.page).clicks),
            // 不透明黑
            blank = 0xFF000000.toInt(),
        )
        e.blank?.let { return SlideFrame(SlideState.done(e.page, deck.steps(e.page).clicks), blank = it) }
        val tau = (t - e.t).toFloat()
        val pg = deck.doc.pages.getOrNull(e.page)
        val td = if (e.viaTransition) SlideRender.transitionDur(pg) else 0f
        // 回退是瞬变，概念上已完成
        val backward = i > 0 && log[i - 1].let {
            (it.page == e.page && it.step > e.step) || it.page > e.page
        }
        val enter = SlideState(
            e.page, e.step,
            tau = if (backward) Float.MAX_VALUE else tau,
            // 仅 step 0 带转场时长
            introDelay = if (e.step == 0) td else 0f,
        )
        // Crossfades only while tau is inside the transition duration; e.g. td 0.8, tau 0.2 gives
        // p 0.25 over the previous page shown fully played.
        if (e.viaTransition && td > 0f && tau < td && i > 0) {
            val prev = log[i - 1]
            val outgoing = SlideState.done(prev.page, deck.steps(prev.page).clicks)
            return SlideFrame(
                enter, outgoing, p = (tau / td).coerceIn(0f, 1f),
                transition = pg?.slide?.transition ?: SlideTransition.NONE,
            )
        }
        return SlideFrame(enter)
    }

    /** 自动播放调度：只走可见页（无可见页则走全部页）；每页 = 转场(若有) → step 0 → 逐个 click。
     *  页停留 = `slide.advance`（s）/ 默认 [defaultSec]；
     *  click 节奏 = 上一 click 的 group 入场完 + [clickGap]。返回 (log, endTime)。 */
    fun auto(
        doc: DocProject, deck: SlideDeck, defaultSec: Float = 5f, clickGap: Float = 0.6f,
    ): Pair<List<PresentEvent>, Double> {
        val log = ArrayList<PresentEvent>()
        var t = 0.0
        var first = true
        val visible = SlideDoc.visible(doc)
        val pages = if (visible.isEmpty()) doc.pages.indices.toList() else visible
        for (pi in pages) {
            val pg = doc.pages[pi]
            val st = deck.steps(pi)
            val td = if (!first) SlideRender.transitionDur(pg) else 0f
            val pageStart = t
            // The first page never carries a transition, since td is zero there.
            log.add(PresentEvent(t, pi, 0, !first && td > 0f, null, false))
            // For example, td 0.5, groupEnd[0] 1.2 and gap 0.6 move t by 2.3 s.
            t += (td + st.groupEnd[0] + clickGap).toDouble()
            var k = 1
            while (k <= st.clicks) {
                log.add(PresentEvent(t, pi, k, false, null, false))
                // A missing groupEnd entry counts as zero, so that click waits only clickGap.
                t += ((st.groupEnd.getOrNull(k) ?: 0f) + clickGap).toDouble()
                k++
            }
            val dwell = (pg.slide?.advance?.takeIf { it > 0f } ?: defaultSec).toDouble()
            // Dwell is a minimum: a page whose clicks already run longer keeps their time, and a
            // non-positive advance falls back to defaultSec.
            if (t - pageStart < dwell) t = pageStart + dwell
            first = false
        }
        return log to t
    }
}
