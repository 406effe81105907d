package com.dorviren.jointo

import org.json.JSONObject

/**
 * İmzalama paneli için köprü: belge editörünün kayıtlı imza çizgileri ([DocInk]).
 */
object PdfSignInk {

    /**
     * A parse failure or a stored element that is not ink gives null, so callers fall back to no
     * strokes and the default colour.
     */
    private fun ink(): DocInk? = runCatching {
        val raw = Prefs.of("jointo").getString("docs.signature", null)
        if (raw != null) DocElement.fromJson(JSONObject(raw)) as? DocInk else null
    }.getOrNull()

    /** Kayıtlı imza çizgileri; yoksa boş. */
    fun strokes(): List<FloatArray> = ink()?.strokes ?: emptyList()

    /** Mürekkep rengi; yoksa varsayılan lacivert. */
    fun color(): Int = ink()?.color ?: 0xFF1A237E.toInt()
}
