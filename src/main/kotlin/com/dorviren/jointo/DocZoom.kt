package com.dorviren.jointo

/** Sayfa önizleme zoom'u — sınırlar ve sığdırma hesabı. */
object DocZoom {
    const val MIN = 0.25f
    const val MAX = 5f

    /** Zoom'u en geniş sayfanın genişliğine (kenar payı çıkılarak) uydurur. */
    fun fitWidth(st: DocEditorState) {
        val lps = st.layoutCache
        // Zoom stays unchanged until pages exist and the view width is measured.
        if (lps.isEmpty() || st.viewW <= 0f) return
        // Example: a viewW of 672 and a widest page of 600 give zoom 1.0.
        val avail = st.viewW - 72f                 // yatay kenar payı
        st.zoom = (avail / lps.maxOf { it.w }).coerceIn(MIN, MAX)
    }

    /** Geçerli sayfayı (yoksa ilk sayfayı) görünür alana sığdırır ve ona kaydırır. */
    fun fitPage(st: DocEditorState) {
        // An out-of-range page falls back to the first one; with no pages nothing changes.
        val lp = st.layoutCache.getOrNull(st.page) ?: st.layoutCache.firstOrNull() ?: return
        if (st.viewW <= 0f || st.viewH <= 0f) return
        // The smaller ratio wins so the whole page fits both ways.
        st.zoom = minOf((st.viewW - 72f) / lp.w, (st.viewH - 56f) / lp.h).coerceIn(MIN, MAX)
        st.scrollTo = st.page
    }
}
