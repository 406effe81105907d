/*
 * Predefined stamp kinds, each with a lookup key, a translated label, a color packed as an Int and
 * a PDF stamp name.
 */
package com.dorviren.jointo

/** Stamp kinds: key / label / color / PDF stamp name. */
enum class StampKind(val key: String, private val tl: String, val color: Int, val pdfName: String) {
    APPROVED("approved", "ONAYLANDI", 0xFF1E8E4E.toInt(), "Approved"),
    REJECTED("rejected", "REDDEDİLDİ", 0xFFD32F2F.toInt(), "NotApproved"),
    DRAFT("draft", "TASLAK", 0xFF2F6FED.toInt(), "Draft"),
    CONFIDENTIAL("confidential", "GİZLİ", 0xFFD32F2F.toInt(), "Confidential"),
    PAID("paid", "ÖDENDİ", 0xFF1E8E4E.toInt(), "Paid"),
    CUSTOM("custom", "Özel", 0xFF6C4DF5.toInt(), "Custom");
    val label get() = td(tl)
    /**
     * CUSTOM has no fixed text and yields an empty string; the others are localized for lang
     * through dl.
     */
    fun text(lang: String) = if (this == CUSTOM) "" else dl(lang, tl)
    /**
     * Matches key or enum name case-insensitively, so "Draft" or "DRAFT" both give DRAFT; null or
     * unknown input falls back to APPROVED.
     */
    companion object { fun byKey(k: String?): StampKind = entries.firstOrNull { it.key.equals(k, true) || it.name.equals(k, true) } ?: APPROVED }
}
