package com.dorviren.jointo

/** TR qaynaq, digərləri lüğətdən (yoxdursa td). */
fun mx(s: String): String =
    if (I18n.lang == Lang.TR) s else MusicianStrings.get(I18n.lang, s) ?: td(s)

/**
 * The translated string must keep the same placeholders as the TR source.
 */
fun mxf(s: String, vararg args: Any): String =
    String.format(I18n.locale, mx(s), *args)
