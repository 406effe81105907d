package com.dorviren.jointo

class ElementItem(val id: String, val cat: String, private val names: Map<String, String>,
                  val tags: String, val tint: Int, val w: Float, val frame: ElFrame?) {
    /** Aktif dilde ad; yoksa Türkçe, o da yoksa id. Dil her okumada yeniden alınır. */
    val label: String
        get() = names[I18n.lang.code] ?: names["tr"] ?: id
    val res: String get() = "/elements/$id.webp"
    /**
     * Joins names in every language plus tags, so search matches whatever the active language is.
     */
    val searchText: String get() = names.values.joinToString(" ") + " " + tags
    /** Belirli dildeki ad, yoksa null. */
    fun nameIn(lang: String): String? = names[lang]
}
