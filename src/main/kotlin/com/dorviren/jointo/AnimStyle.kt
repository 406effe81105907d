/*
 * Five preset animation styles, each carrying a stored key, an emoji, and source strings that the
 * label and hint getters pass through tr() on every read.
 */
package com.dorviren.jointo

/**
 * Hazır animasyon stilleri.
 */
enum class AnimStyle(val key: String, private val tl: String, val emoji: String, private val hintTl: String) {
    HAPPY("happy", "Neşeli", "😄", "Zıplayan girişler, harf harf yazılar"),
    CALM("calm", "Sakin", "🌙", "Yumuşak belirme, yavaş dikiş"),
    CORPORATE("corporate", "Kurumsal", "💼", "Düzenli kayma, satır satır yazılar"),
    TALE("tale", "Masal", "🧚", "Kâğıttan açılan sahne, daktilo"),
    FAST("fast", "Hızlı", "⚡", "Kısa ve tempolu girişler");

    val label get() = tr(tl)
    val hint get() = tr(hintTl)
}
