/*
 * Picks a label for the current language, falling back to tr, then id.
 */
package com.dorviren.jointo

class ElementCat(val id: String, private val names: Map<String, String>) {
    val label: String
        get() = names[I18n.lang.code] ?: names["tr"] ?: id
}
