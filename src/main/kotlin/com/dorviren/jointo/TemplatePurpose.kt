/*
 * Maps a purpose id to per-language display names.
 */
package com.dorviren.jointo

/** Şablon amacı etiketleri. */
class TemplatePurpose(val id: String, private val names: Map<String, String>) {
    /**
     * Falls back to Turkish, then to the raw id.
     */
    val label: String get() = names[I18n.lang.code] ?: names["tr"] ?: id
}
