package com.dorviren.jointo

/** Baş ayarı kaydı: [frozen] dondurulmuş değerler, [delta] uygulanan fark. */
internal class HeadTrim(val id: String, val frozen: Map<String, Float>, var delta: Float)
