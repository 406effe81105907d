package com.dorviren.jointo

import java.util.UUID

/** Segment zaman çizelgesindeki bir bindirme kaydı. */
class Overlay(
    var projectId: String,
    /** Segment çizelgesinde başlangıç (saniye). */
    var start: Float,
    var length: Float,
    /** Dosyanın hangi saniyesinden oynatılacağı (animasyonlar için). */
    var trimIn: Float = 0f,
    var place: OverlayPlace = OverlayPlace.BOTTOM_RIGHT,
    var scale: Float = 0.45f,
    var muted: Boolean = false,
    var volume: Float = 1f,
    val id: String = UUID.randomUUID().toString().take(8),
    /** Maddenin konuşma metni (boş olabilir). */
    var speech: String = "",
    /** Bu maddeye özel ses (null olabilir). */
    var voice: String? = null,
    var autoCaption: Boolean = false,
) {
    /**
     * Derived value, for example start 2 and length 3 give end 5.
     */
    val end: Float get() = start + length
    /**
     * The copy keeps every field but gets a fresh 8-character id, so it never shares an id with
     * its source.
     */
    fun copyOverlay() = Overlay(projectId, start, length, trimIn, place, scale,
        muted, volume, UUID.randomUUID().toString().take(8), speech, voice, autoCaption)
}
