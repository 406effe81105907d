package com.dorviren.jointo

import kotlin.math.roundToInt

/** Seçili karelerin süresini (hold) sürükleyerek değiştirir.
 *
 *  Semantik:
 *   - ÇAPA (tutulan kare) ve seçili tüm kareler aynı delta kadar kayar; her süre 1..16
 *     aralığına kıstırılır.
 *   - delta, çapanın ilk süresi 1..16 içinde kalacak biçimde sınırlanır.
 *   - dragBy, sürükleme miktarını çapadan önceki seçili kare sayısı + 1'e böler.
 *
 *  dragBy/set her çağrıda state'e yazar (önizleme). Geri alma adımı İLK değişiklikten
 *  önce atılır; hiçbir süre değişmediyse commit adımı dropUndoStep ile düşürür. */
class HoldDrag(
    private val state: EditorState,
    idx: List<Int>,
    val anchor: Int
) {
    val idx = idx.sorted()
    private val frames = this.idx.map { state.project.frames[it] }
    private val orig = frames.map { i -> i.hold }
    /**
     * If the anchor is not in idx, indexOf gives -1 and this falls back to the first frame.
     */
    private val anchorPos = this.idx.indexOf(anchor).coerceAtLeast(0)
    val anchorHold get() = frames[anchorPos].hold
    private val before = this.idx.count { it < anchor }
    var delta = 0
        private set
    private var pushed = false

    fun dragBy(units: Float): Boolean =
        set((units / (before + 1)).roundToInt())

    fun set(d: Int): Boolean {
        // Clamp keeps the anchor's own hold in 1..16. With an original hold of 4, d stays in
        // -3..12. Other frames are clamped separately on the next write.
        val d2 = d.coerceIn(1 - orig[anchorPos], HOLD_MAX - orig[anchorPos])
        if (d2 == delta) return false
        // One undo step per drag, pushed just before the first write.
        if (!pushed) { state.pushUndo(); pushed = true }
        frames.forEachIndexed { k, fr -> fr.hold = (orig[k] + d2).coerceIn(1, HOLD_MAX) }
        delta = d2
        state.timingRev += 1
        return true
    }

    /** true: süre gerçekten değişti. Değişmediyse geri alma adımı düşer,
     *  mesaj gösterilmez. */
    fun commit(): Boolean {
        val moved = frames.indices.any { k -> frames[k].hold != orig[k] }
        if (pushed && !moved) state.dropUndoStep()
        // Preview writes already touched the holds, so timing refreshes even when nothing moved.
        if (pushed) state.touchTiming()
        if (moved && idx.size > 1) state.message = trf("%d karenin süresi değişti", idx.size)
        return moved
    }

    /** Tüm süreleri ilk hallerine döndürür ve geri alma adımını düşürür. */
    fun cancel() {
        frames.forEachIndexed { k, fr -> fr.hold = orig[k] }
        if (pushed) state.dropUndoStep()
        pushed = false
        delta = 0
        state.touchTiming()
    }
}
