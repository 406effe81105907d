package com.dorviren.jointo

/** Rehberin bir adımı: anahtar, başlık ve anlatım metni. */
class TourStep(val key: String, val title: String, val text: String)
