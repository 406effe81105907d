/*
 * Turns BigDecimal amounts into document text with per-language thousands and decimal separators,
 * and parses user-typed amounts back into BigDecimal. format does the rounding and grouping, and
 * money and percent call it and then only place a currency symbol or percent sign around its
 * result. parse works on its own: it strips currency marks and decides from position and language
 * which separator is the decimal one.
 */
package com.dorviren.jointo

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Belge numerik biçimleri (binlik ayraç · ondalık ayraç).
 * TR → 1.234,56 · EN → 1,234.56 · (FR → 1 234,56).
 *
 * Format mantığı locale'e bırakılmaz, burada açık olarak elle üretilir.
 */
object DocNum {

    /**
     * Any code other than "en" or "fr" gets dot grouping and comma decimals, so an unknown
     * language formats like Turkish.
     */
    private fun seps(lang: String): Pair<String, String> =
        when (lang) {
            "en" -> "," to "."
            "fr" -> "\u00A0" to ","
            else -> "." to ","
        }

    /** Binlik ayraç + ondalık (belge üretiminde her tutarı buradan geçir). */
    fun format(v: BigDecimal, lang: String, decimals: Int = 2): String {
        val (g, d) = seps(lang)
        val r = v.setScale(decimals, RoundingMode.HALF_UP)
        val neg = r.signum() < 0
        val abs = r.abs().toPlainString()
        val ip = abs.substringBefore('.')
        val fp = if (decimals > 0) abs.substringAfter('.', "").padEnd(decimals, '0') else ""
        // Groups from the right by reversing: "1234" reverses to "4321", chunks into "432" and
        // "1", joins with the separator and reverses to "1.234".
        val grouped = ip.reversed().chunked(3).joinToString(g).reversed()
        return (if (neg) "-" else "") + grouped + if (decimals > 0) d + fp else ""
    }

    /**
     * Para birimi + uygun ayraçlar. TRY'de "jakarta" fontu ₺ sembolünü desteklemiyorsa "TL" yazar.
     * EN'de tek karakterli sembol öne yazılır ($1,234.56).
     */
    fun money(v: BigDecimal, cur: DocCurrency, lang: String, decimals: Int = 2): String {
        val n = format(v, lang, decimals)
        val sym = if (cur == DocCurrency.TRY && !DocFonts.supports("jakarta", '\u20BA'))
            "TL"
        else
            cur.symbol
        // Only English with a one-character symbol puts it in front, moving the minus sign ahead
        // of it (-$1,234.56); every other case appends the symbol after a space.
        return if (lang == "en" && sym.length == 1)
            if (n.startsWith("-")) "-$sym${n.drop(1)}" else "$sym$n"
        else "$n $sym"
    }

    /** Yüzde — TR: %8 · EN: 8% */
    fun percent(v: BigDecimal, lang: String, decimals: Int = 0): String {
        // Up to two of the value's own decimals are kept even when fewer are asked for: 8.5 with
        // decimals 0 gives "%8,5" in Turkish, and 8.125 rounds to "%8,13".
        val d = if (v.stripTrailingZeros().scale() > 0) maxOf(decimals, minOf(2, v.stripTrailingZeros().scale())) else decimals
        val s = format(v, lang, d)
        return when (lang) {
            "tr" -> "%$s"
            "en" -> "$s%"
            else -> "$s\u00A0%"
        }
    }

    /**
     * Kullanıcı girdisini (TR "1.234,56" / EN "1,234.56" / düz) BigDecimal'a çevirir.
     * Para birimi/boşluk atılır; belirsiz ayraçlarda dil uyumlu yoruma düşülür.
     */
    fun parse(s: String?, lang: String = "tr"): BigDecimal? {
        val t = s?.trim() ?: return null
        if (t.isEmpty()) return null
        var x = t.replace(Regex("[\\s\\u00A0\\u202F\\u20BA\$€£%]|TL|TRY|USD|EUR|GBP", RegexOption.IGNORE_CASE), "")
        if (x.isEmpty()) return null
        val neg = x.startsWith("-") || (x.startsWith("(") && x.endsWith(")"))
        x = x.trim('-', '(', ')', '+')
        if (x.isEmpty()) return null
        if (!x.all { it.isDigit() || it == '.' || it == ',' }) return null
        val lastDot = x.lastIndexOf('.')
        val lastComma = x.lastIndexOf(',')
        val norm = when {
            // When both separators appear, the one that comes last is taken as the decimal:
            // "1.234,56" becomes 1234.56.
            lastDot >= 0 && lastComma >= 0 ->
                if (lastDot > lastComma) x.replace(",", "") else x.replace(".", "").replace(',', '.')
            lastComma >= 0 -> {
                val count = x.count { it == ',' }
                // A single comma with exact three-digit groups, such as "1,234", is read as
                // thousands only in English; in other languages it becomes 1.234.
                if (count > 1 || (Regex("^\\d{1,3}(,\\d{3})+$").matches(x) && lang == "en")) x.replace(",", "")
                else x.replace(',', '.')
            }
            lastDot >= 0 -> {
                val count = x.count { it == '.' }
                if (count > 1 || (Regex("^\\d{1,3}(\\.\\d{3})+$").matches(x) && lang != "en")) x.replace(".", "")
                else x
            }
            else -> x
        }
        // Input like "1,2.3,4" becomes "1.23.4", which BigDecimal rejects, so null is returned
        // instead of an exception.
        return runCatching { BigDecimal(norm).let { if (neg) it.negate() else it } }.getOrNull()
    }

    /** Belge için 2 haneye yuvarla. */
    fun r2(v: BigDecimal): BigDecimal = v.setScale(2, RoundingMode.HALF_UP)
}
