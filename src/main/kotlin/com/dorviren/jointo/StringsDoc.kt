package com.dorviren.jointo

// Belge i18n: Türkçe anahtarlı belge string'lerini arayüz dilinde gösterir.
// Görünen diller TR, EN, DE, FR, ES; TR kaynağın kendisidir.

/** Belge string'ini arayüz dilinde döndürür. TR'de anahtar olduğu gibi döner; tabloda
 *  karşılığı yoksa genel `tr` çevirisine düşer. */
fun td(s: String): String {
    // The key already is the Turkish text, so Turkish skips the table.
    if (I18n.lang == Lang.TR) return s
    return DocStrings.get(I18n.lang, s) ?: tr(s)
}

/** Tek belge string'ini TÜRKÇE anahtardan verilen dil koduyla üretir. Bilinmeyen kod TR
 *  sayılır; tabloda karşılığı yoksa anahtar olduğu gibi döner. */
fun dl(lang: String, s: String): String {
    val l = Lang.entries.firstOrNull { it.code == lang } ?: Lang.TR
    if (l == Lang.TR) return s
    // Unlike td, a miss returns the Turkish key rather than tr(s), so the result depends only on
    // the given code, never on the interface language.
    return DocStrings.get(l, s) ?: s
}

/** Şablonu TÜRKÇE anahtardan çevirip arayüz dilinin yerel ayarıyla biçimler. */
fun tdf(s: String, vararg args: Any?): String =
    java.lang.String.format(I18n.locale, td(s), *args)
