package com.dorviren.jointo

// Araç Kutusu — Hizalama / Dağıtma. Saf mantık.
object Align {

    /**
     * minOf and maxOf throw on an empty list, so callers must pass at least one box.
     */
    fun bounds(units: List<Snap.Box>) = Snap.Box(
        units.minOf { it.l }, units.minOf { it.t }, units.maxOf { it.r }, units.maxOf { it.b })

    // Her birimi ref kutusuna göre hizalayan taşıma delta'ları. Döndürülen liste
    // units ile AYNI uzunluktadır; i. eleman units[i] için [dx,dy] delta'sıdır.
    fun align(units: List<Snap.Box>, op: AlignOp, ref: Snap.Box): List<FloatArray> = units.map { u ->
        when (op) {
            AlignOp.LEFT -> floatArrayOf(ref.l - u.l, 0f)
            AlignOp.HCENTER -> floatArrayOf(ref.cx - u.cx, 0f)
            AlignOp.RIGHT -> floatArrayOf(ref.r - u.r, 0f)
            AlignOp.TOP -> floatArrayOf(0f, ref.t - u.t)
            AlignOp.VCENTER -> floatArrayOf(0f, ref.cy - u.cy)
            AlignOp.BOTTOM -> floatArrayOf(0f, ref.b - u.b)
        }
    }

    // Eşit boşluk dağıt (yatay veya dikey). ref yoksa en az 3, ref varsa en az 2
    // birim gerekir; yetersiz birim → null (no-op). ref null ise en dış birimler
    // sınırdır, değilse ref kutusunun kenarları. Döndürür: units.size ile AYNI
    // uzunlukta, units indeksleriyle eşleşen [dx,dy] taşıma delta'ları.
    fun distribute(units: List<Snap.Box>, horizontal: Boolean, ref: Snap.Box?): List<FloatArray>? {
        val need = if (ref != null) 2 else 3
        if (units.size < need) return null
        fun lo(b: Snap.Box) = if (horizontal) b.l else b.t
        fun hi(b: Snap.Box) = if (horizontal) b.r else b.b
        fun center(b: Snap.Box) = if (horizontal) b.cx else b.cy
        // Sorting by center, with the index as tie-break, keeps boxes with equal centers in their
        // input order.
        val order = units.indices.sortedWith(compareBy({ center(units[it]) }, { it }))
        // Without ref, the first box's delta is 0 and the last one's far edge lands exactly on
        // end, so both outer boxes stay put.
        val start = if (ref != null) lo(ref) else lo(units[order.first()])
        val end = if (ref != null) hi(ref) else hi(units[order.last()])
        val sizeSum = units.sumOf { (hi(it) - lo(it)).toDouble() }.toFloat()
        // Example: span 0..300 with three 50-wide boxes gives gap (300-150)/2 = 75. Overlapping
        // boxes wider than the span give a negative gap.
        val gap = (end - start - sizeSum) / (units.size - 1)
        val out = Array(units.size) { floatArrayOf(0f, 0f) }
        var pos = start
        for (i in order) {
            val delta = pos - lo(units[i])
            out[i] = if (horizontal) floatArrayOf(delta, 0f) else floatArrayOf(0f, delta)
            pos += (hi(units[i]) - lo(units[i])) + gap
        }
        return out.toList()
    }
}
