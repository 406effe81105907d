/*
 * Document-model helpers: random ids, a millimetre-to-point factor and ARGB color conversion
 * between Int and hex strings for JSON.
 */
package com.dorviren.jointo

import org.json.JSONObject

const val MM_PT = 2.8346457f   // 1 mm in PostScript points

/**
 * Prefix followed by the first 12 hex digits of a random UUID with its dashes removed.
 */
fun docId(prefix: String = "d") =
    prefix + java.util.UUID.randomUUID().toString().replace("-", "").take(12)

/** Canonical color form: #RRGGBB when opaque, else #AARRGGBB. */
fun hexColor(c: Int): String =
    if ((c ushr 24) == 0xFF) "#%06X".format(c and 0xFFFFFF) else "#%08X".format(c)

fun parseColor(s: String?): Int? {
    val h = s?.trim()?.removePrefix("#") ?: return null
    if (!h.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) return null
    // Six digits gain opaque alpha, and eight are parsed as Long because values such as FF000000
    // exceed Int range.
    return when (h.length) {
        6 -> 0xFF000000.toInt() or h.toInt(16)
        8 -> h.toLong(16).toInt()
        else -> null
    }
}

fun JSONObject.color(k: String): Int? = if (has(k) && !isNull(k)) parseColor(optString(k)) else null
fun JSONObject.putColor(k: String, c: Int?): JSONObject = if (c == null) this else put(k, hexColor(c))
fun JSONObject.f(k: String, d: Float) = optDouble(k, d.toDouble()).toFloat()
