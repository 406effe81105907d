package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

/**
  * Typed field readers over a [JSONObject].
  */
object A {

  /**
    * Required-if-present number, accepting both JSON numbers and numeric strings.
    * Finite floats only: Infinity/NaN are rejected like any other non-number.
    */
  fun num(a: JSONObject, k: String): Float? {
    if (!a.has(k) || a.isNull(k)) return null
    val v = when (val raw = a.get(k)) {
      is Number -> raw.toFloat()
      is String -> raw.toFloatOrNull()
      else -> null
    }
    if (v == null || !v.isFinite()) throw OpsError("'$k' must be a number")
    return v
  }

  /**
   * Like num, but a fractional JSON number is truncated by toInt rather than rejected; only a
   * string must parse as a whole integer.
   */
  fun int(a: JSONObject, k: String): Int? {
    if (!a.has(k) || a.isNull(k)) return null
    val v = when (val raw = a.get(k)) {
      is Number -> raw.toInt()
      is String -> raw.toIntOrNull()
      else -> null
    }
    return v ?: throw OpsError("'$k' must be an integer")
  }

  /** Present-and-blank is treated as absent — an agent emitting `"text": ""` means "not set". */
  fun str(a: JSONObject, k: String): String? {
    if (!a.has(k) || a.isNull(k)) return null
    // Any non-null value is turned into text, so a number or nested object gives its text form,
    // not an error.
    val s = a.get(k).toString()
    return s.ifBlank { null }
  }

  /**
    * Accepts a real boolean and the strings "true"/"false"; anything else is an error rather
    * than "not set".
    */
  fun bool(a: JSONObject, k: String): Boolean? {
    if (!a.has(k) || a.isNull(k)) return null
    return when (val v = a.get(k)) {
      is Boolean -> v
      is String -> v.toBooleanStrictOrNull() ?: throw OpsError("'$k' must be true or false")
      else -> throw OpsError("'$k' must be true or false")
    }
  }

  /** Optional colour field — throws rather than silently returning null so the agent can retry. */
  fun color(a: JSONObject, k: String): Int? {
    if (!a.has(k) || a.isNull(k)) return null
    return (OpsSchema.color(a.get(k))) ?: throw OpsError("'$k' must be a colour like \"#FF8800\"")
  }

  fun point(a: JSONObject, k: String): FloatArray? {
    // A missing or non-object field gives null; once an object is present, both x and y are
    // required.
    val o = a.optJSONObject(k) ?: return null
    val x = num(o, "x") ?: throw OpsError("'$k.x' is missing")
    val y = num(o, "y") ?: throw OpsError("'$k.y' is missing")
    return floatArrayOf(x, y)
  }

  /** A field that is either one id (string) or a list of ids (array). */
  fun ids(a: JSONObject, k: String): List<String> = when (val v = a.opt(k)) {
    is String -> listOf(v)
    is JSONArray -> (0 until v.length()).map { v.getString(it) }
    else -> emptyList()
  }

  /**
    * Resolves a free-text string to one of [values], matching case-insensitively after trimming.
    *
    * @param names accepted spellings per constant (defaults to the constant's name); the first
    *   one is listed in the error message
    */
  fun <E : Enum<E>> enumOf(
    values: Array<E>, v: String?, what: String, names: (E) -> List<String> = { listOf(it.name) }
  ): E? {
    if (v == null) return null
    // Only the input is trimmed, so each accepted spelling must match exactly apart from case.
    return values.firstOrNull { e -> names(e).any { it.equals(v.trim(), true) } }
      ?: throw OpsError(
        "unknown $what '$v' (valid: ${values.joinToString { names(it).first() }})")
  }
}
