/*
 * Four text styles, each showing a label passed through tr.
 */
package com.dorviren.jointo

/** Film metninin görsel biçimi. */
enum class FilmTextStyle(private val tl: String) {
    TITLE("Büyük başlık"),
    LOWER("Alt bant"),
    CAPTION("Altyazı"),
    POP("Renkli");

    val label: String get() = tr(tl)
}
