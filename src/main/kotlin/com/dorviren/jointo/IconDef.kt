package com.dorviren.jointo

/**
 * A single icon.
 * [body] is SVG inner content drawn in a `w`×`h` viewBox.
 */
class IconDef(val id: String, val body: String, val w: Float, val h: Float) {
	/**
	 * Without ':' both prefix and name are the whole id.
	 */
	val prefix: String get() = id.substringBefore(':')
	val name: String get() = id.substringAfter(':')

	/** A complete `<svg>` document wrapping [body]. */
	fun svg(): String =
		"<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 ${num(w)} ${num(h)}\">$body</svg>"

	/**
	 * Whole values drop ".0": 24f gives "24", 24.5f stays "24.5".
	 */
	private fun num(f: Float): String = if (f == f.toInt().toFloat()) f.toInt().toString() else f.toString()
}
