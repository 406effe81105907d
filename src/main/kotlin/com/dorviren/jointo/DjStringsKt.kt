@file:JvmName("DjStringsKt")

package com.dorviren.jointo

// DJ screen strings. Turkish is the source language and is returned as is; other languages
// look the string up in DjStrings and fall back to td().
fun dj(s: String): String =
    if (I18n.lang == Lang.TR) s else DjStrings.get(I18n.lang, s) ?: td(s)

/**
 * Arguments fill the translated template, so translations must keep the original's format
 * specifiers.
 */
fun djf(s: String, vararg args: Any?): String = String.format(I18n.locale, dj(s), *args)
