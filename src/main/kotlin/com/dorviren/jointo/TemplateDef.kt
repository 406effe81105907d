package com.dorviren.jointo

import org.json.JSONObject

/* ============================= MODELLER ============================= */
class TemplateDef(
    val id: String, val recipe: String, val purpose: String, val aspect: Aspect,
    val dur: Float, private val names: Map<String, String>,
    private val descs: Map<String, String>, val body: JSONObject, val remote: Boolean = false,
    /** Arama için ek etiketler (örn. "dans yürü koş zıpla"). */
    private val tags: String = ""
) {
    /**
     * Falls back to the Turkish name, then to recipe, so a label exists even when neither language
     * has an entry.
     */
    val label get() = names[I18n.lang.code] ?: names["tr"] ?: recipe
    val desc get() = descs[I18n.lang.code] ?: descs["tr"] ?: ""
    /** Aramada taranacak tüm metinler (tüm diller + etiket) — kullanıcı hangi dilde aratırsa aratsın bulur. */
    val searchText get() = (names.values.joinToString(" ") + " " + descs.values.joinToString(" ") + " " + aspect.label + " " + tags)
    /**
     * Unlike label, no fallback: null when this language has no entry.
     */
    fun nameIn(lang: String): String? = names[lang]
    fun descIn(lang: String): String? = descs[lang]
}
