@file:JvmName("I18nKt")

package com.dorviren.jointo

/** Translate a Turkish source string to the active language. */
fun tr(s: String): String = I18n.t(s)

/** Translates a Turkish source string and formats it with the active locale. */
fun trf(s: String, vararg args: Any): String {
	val tpl = I18n.t(s)
	// The locale sets the decimal separator, e.g. 1.5 prints "1,5" in DE.
	return String.format(I18n.locale, tpl, *args)
}

/** Localized pluralization: picks the singular/plural source template, then formats. */
fun trn(n: Int, one: String, many: String, vararg args: Any): String =
	if (n == 1) trf(one, *args) else trf(many, n, *args)

/** Locale-correct number formatting (decimal comma where the language needs it). */
fun fmt(pattern: String, vararg args: Any): String =
	String.format(I18n.locale, pattern, *args)

/** Percent with the locale's conventions: TR "%34", EN "34%", DE/ES with a no-break space, FR with a narrow no-break space. */
fun pct(v: Float): String {
	// Rounds half up: 0.125f gives 12.5, shown as 13.
	val n = Math.round(v * 100f)
	// Exhaustive over Lang, so a new language needs its own branch.
	return when (I18n.lang) {
		Lang.TR -> "%$n"
		Lang.EN -> "$n%"
		Lang.DE, Lang.ES -> "$n\u00A0%"
		Lang.FR -> "$n\u202F%"
	}
}
