package com.dorviren.jointo

/**
 * Çizelgeyi [spec] ile günceller, tüm karelerdeki kopyalarında (tek geri-al adımı): resmi yeniden
 * pişirilir, alternatif metni yeni açıklamadan gelir. [grow] girişte kendini çizme süresidir
 * (sn; [AnimPreset.STITCH] giriş animasyonu): 0 kaldırır, null olduğu gibi bırakır.
 */
fun updateChart(st: EditorState, e: ImageEl, spec: ChartSpec, grow: Float?) {
    st.commitTextEdit()
    st.pushUndo()
    st.editKey = null
    for (c in st.copiesOf(e)) {
        c.chart = spec.copy()
        ChartBake.ensure(c)
        c.alt = A11yCheck.altSuggestion(c)
        when {
            grow == null -> {}
            grow > 0f -> {
                val a = c.anim ?: ElemAnim().also { c.anim = it }
                a.inA = AnimSpec(AnimPreset.STITCH, grow)
            }
            // Only the chart's own entrance goes; another entrance stays.
            c.anim?.inA?.k == AnimPreset.STITCH -> {
                c.anim?.inA = null
                if (c.anim?.isEmpty == true) c.anim = null
            }
        }
    }
    st.touchAll()
}
