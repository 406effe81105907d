package com.dorviren.jointo

/** Grafik düzenleme isteği. */
class ChartEditReq(val state: EditorState, val element: ImageEl?, val type: ChartType? = null)
