package com.dorviren.jointo

import androidx.compose.ui.geometry.Rect
import java.util.concurrent.ConcurrentHashMap

/** Ana Sayfa kartlarının taşmasını ve sınırlarını kaydeden ölçüm noktası. */
object HomeProbe {
    /**
     * Volatile, so a toggle from one thread is seen by all; the collections are concurrent too.
     */
    @Volatile var enabled = false
    /** Taşan kartların anahtarları. */
    val overflow = ConcurrentHashMap.newKeySet<String>()
    /** Kart sınırları, anahtara göre. */
    val bounds = ConcurrentHashMap<String, Rect>()
}
