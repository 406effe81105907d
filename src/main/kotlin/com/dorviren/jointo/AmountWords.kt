/*
 * Spells out whole numbers in Turkish, English, German, French and Spanish, and builds a written
 * currency phrase from a decimal amount. Each language speller walks the number in three-digit
 * groups from the lowest up. It turns each nonzero group into words plus the scale word for its
 * position and inserts that part at the front, so the highest group comes first. Groups equal to
 * zero are skipped. The say function splits the amount into major and minor units, looks up the
 * currency names, picks the speller for the language code and joins everything behind a
 * language-specific lead word; any code other than tr, en, de or fr is treated as Spanish.
 */
package com.dorviren.jointo

import java.math.BigDecimal

/**
 * Holds no mutable state, since the private word tables are never written after initialization, so
 * the functions can be called in any order.
 */
object AmountWords {

    private val trOnes = arrayOf("", "bir", "iki", "üç", "dört", "beş", "altı", "yedi", "sekiz", "dokuz")
    private val trTens = arrayOf("", "on", "yirmi", "otuz", "kırk", "elli", "altmış", "yetmiş", "seksen", "doksan")
    /**
     * Indexed by the group position s, so index 0 is empty for the units group.
     */
    private val trScales = arrayOf("", "bin", "milyon", "milyar", "trilyon")
    fun tr(n: Long): String {
        if (n == 0L) return "sıfır"
        val parts = mutableListOf<String>()
        var x = n
        var s = 0
        while (x > 0) {
            val g = (x % 1000).toInt()
            if (g > 0) {
                val w = mutableListOf<String>()
                val h = g / 100
                val t = (g / 10) % 10
                val o = g % 10
                // A hundreds digit of 1 gives plain "yüz" with no "bir" in front, while 300 gives
                // "üç yüz".
                if (h > 0) { if (h > 1) w.add(trOnes[h]); w.add("yüz") }
                if (t > 0) w.add(trTens[t])
                // Only a thousands group of exactly 1 drops "bir", so 1,000 becomes "bin" and
                // 1,001 becomes "bin bir", while 11,000 still gives "on bir bin".
                if (o > 0 && !(s == 1 && g == 1)) w.add(trOnes[o])
                if (s > 0) w.add(trScales[s])
                // Inserting at index 0 puts higher groups before lower ones, because the loop runs
                // from the lowest group upward.
                parts.add(0, w.joinToString(" "))
            }
            x /= 1000; s++
        }
        return parts.joinToString(" ")
    }

    private val enOnes = arrayOf(
        "", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten",
        "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen", "nineteen"
    )
    private val enTens = arrayOf("", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety")
    private val enScales = arrayOf("", "thousand", "million", "billion", "trillion")
    /**
     * Values below 20 come straight from enOnes, and higher tens join the ones digit with a
     * hyphen; for 1,021 the groups give "twenty-one" and "one thousand", joined as "one thousand
     * twenty-one".
     */
    fun en(n: Long): String {
        if (n == 0L) return "zero"
        val parts = mutableListOf<String>()
        var x = n
        var s = 0
        while (x > 0) {
            val g = (x % 1000).toInt()
            if (g > 0) {
                val w = mutableListOf<String>()
                if (g / 100 > 0) w.add(enOnes[g / 100] + " hundred")
                val r = g % 100
                when {
                    r in 1..19 -> w.add(enOnes[r])
                    r >= 20 -> w.add(enTens[r / 10] + if (r % 10 > 0) "-" + enOnes[r % 10] else "")
                }
                if (s > 0) w.add(enScales[s])
                parts.add(0, w.joinToString(" "))
            }
            x /= 1000; s++
        }
        return parts.joinToString(" ")
    }

    private val deOnes = arrayOf("", "ein", "zwei", "drei", "vier", "fünf", "sechs", "sieben", "acht", "neun", "zehn",
        "elf", "zwölf", "dreizehn", "vierzehn", "fünfzehn", "sechzehn", "siebzehn", "achtzehn", "neunzehn")
    private val deTens = arrayOf("", "", "zwanzig", "dreißig", "vierzig", "fünfzig", "sechzig", "siebzig", "achtzig", "neunzig")
    /**
     * Builds one group as a single word with no spaces and puts the ones digit before "und" and
     * the tens, so 21 gives "einundzwanzig" and 345 gives "dreihundertfünfundvierzig"; a ones
     * value of 1 gives "ein".
     */
    private fun de999(g: Int): String {
        val sb = StringBuilder()
        if (g / 100 > 0) sb.append(deOnes[g / 100]).append("hundert")
        val r = g % 100
        when {
            r in 1..19 -> sb.append(deOnes[r])
            r >= 20 -> {
                if (r % 10 > 0) sb.append(deOnes[r % 10]).append("und")
                sb.append(deTens[r / 10])
            }
        }
        return sb.toString()
    }
    fun de(n: Long): String {
        if (n == 0L) return "null"
        // Only the whole value 1 becomes "eins"; a final group of 1 inside a larger number goes
        // through de999 and gives "ein".
        if (n == 1L) return "eins"
        val parts = mutableListOf<String>()
        var x = n
        var s = 0
        while (x > 0) {
            val g = (x % 1000).toInt()
            if (g > 0) {
                // Units and thousands attach straight to the group word, while million and above
                // carry their own spaces and a singular or plural noun; for 2,000,500 the parts
                // are "zwei Millionen " and "fünfhundert".
                val t = when (s) {
                    0 -> de999(g)
                    1 -> de999(g) + "tausend"
                    else -> {
                        val (one, many) = when (s) { 2 -> "Million" to "Millionen"; 3 -> "Milliarde" to "Milliarden"; else -> "Billion" to "Billionen" }
                        if (g == 1) "eine $one " else de999(g) + " $many "
                    }
                }
                parts.add(0, t)
            }
            x /= 1000; s++
        }
        // Parts are concatenated with no separator because the large-scale parts bring their own
        // spacing; trim removes the trailing space left when the lowest nonzero group is a million
        // or higher.
        return parts.joinToString("").trim()
    }

    private val frOnes = arrayOf("", "un", "deux", "trois", "quatre", "cinq", "six", "sept", "huit", "neuf", "dix",
        "onze", "douze", "treize", "quatorze", "quinze", "seize", "dix-sept", "dix-huit", "dix-neuf")
    private val frTens = arrayOf("", "dix", "vingt", "trente", "quarante", "cinquante", "soixante")
    /**
     * The last flag only controls the plural s of eighty: 21 gives "vingt et un", 71 "soixante et
     * onze", 72 "soixante-douze", 91 "quatre-vingt-onze", and 80 "quatre-vingts" only in the final
     * group.
     */
    private fun fr99(r: Int, last: Boolean): String {
        return when {
            r < 20 -> frOnes[r]
            r < 70 -> frTens[r / 10] + when (r % 10) { 0 -> ""; 1 -> " et un"; else -> "-" + frOnes[r % 10] }
            r < 80 -> "soixante" + (if (r == 71) " et " else "-") + frOnes[r - 60]
            r == 80 -> if (last) "quatre-vingts" else "quatre-vingt"
            else -> "quatre-vingt-" + frOnes[r - 80]
        }
    }
    private fun fr999(g: Int, last: Boolean): String {
        val w = mutableListOf<String>()
        val h = g / 100; val r = g % 100
        // Hundreds above one take an s only when the group ends on the hundred and is the final
        // group, so 200 gives "deux cents" but 210 and 200,000 give "deux cent".
        if (h > 0) w.add(if (h == 1) "cent" else frOnes[h] + " cent" + if (r == 0 && last) "s" else "")
        if (r > 0) w.add(fr99(r, last))
        return w.joinToString(" ")
    }
    fun fr(n: Long): String {
        if (n == 0L) return "zéro"
        val parts = mutableListOf<String>()
        var x = n
        var s = 0
        while (x > 0) {
            val g = (x % 1000).toInt()
            if (g > 0) {
                val t = when (s) {
                    0 -> fr999(g, true)
                    // A thousands group of 1 is just "mille", and the groups before mille pass
                    // last as false, so 80,000 reads "quatre-vingt mille".
                    1 -> if (g == 1) "mille" else fr999(g, false) + " mille"
                    else -> {
                        val nm = when (s) { 2 -> "million"; 3 -> "milliard"; else -> "billion" }
                        // Million and higher nouns take an s when the group exceeds one, so
                        // 2,000,000 gives "deux millions".
                        fr999(g, false) + " $nm" + if (g > 1) "s" else ""
                    }
                }
                parts.add(0, t)
            }
            x /= 1000; s++
        }
        return parts.joinToString(" ")
    }

    private val esOnes = arrayOf("", "uno", "dos", "tres", "cuatro", "cinco", "seis", "siete", "ocho", "nueve", "diez",
        "once", "doce", "trece", "catorce", "quince", "dieciséis", "diecisiete", "dieciocho", "diecinueve",
        "veinte", "veintiuno", "veintidós", "veintitrés", "veinticuatro", "veinticinco", "veintiséis", "veintisiete", "veintiocho", "veintinueve")
    private val esTens = arrayOf("", "", "", "treinta", "cuarenta", "cincuenta", "sesenta", "setenta", "ochenta", "noventa")
    private val esHund = arrayOf("", "ciento", "doscientos", "trescientos", "cuatrocientos", "quinientos",
        "seiscientos", "setecientos", "ochocientos", "novecientos")
    /**
     * Only exactly 100 returns "cien"; without apoc, 101 gives "ciento uno". Values up to 29 come
     * straight from esOnes, and higher values join tens and ones with " y ".
     */
    private fun es999(g: Int, apoc: Boolean): String {
        if (g == 100) return "cien"
        val w = mutableListOf<String>()
        if (g / 100 > 0) w.add(esHund[g / 100])
        val r = g % 100
        var t = when { r == 0 -> ""; r < 30 -> esOnes[r]
            else -> esTens[r / 10] + if (r % 10 > 0) " y " + esOnes[r % 10] else "" }
        // With apoc set, a final "uno" is shortened: 1 becomes "un", 21 "veintiún" and 31 "treinta
        // y un", because the first step makes "ún" and the next two restore plain "un" where it
        // stands alone or after " y ".
        if (apoc && t.isNotEmpty()) t = t.replace(Regex("uno$"), "ún").replace(Regex("^ún$"), "un")
            .replace(Regex(" y ún$"), " y un").replace("veintiún", "veintiún")
        if (t.isNotEmpty()) w.add(t)
        return w.joinToString(" ")
    }
    fun es(n: Long, apocope: Boolean = true): String {
        if (n == 0L) return "cero"
        val parts = mutableListOf<String>()
        var x = n
        var s = 0
        while (x > 0) {
            val g = (x % 1000).toInt()
            if (g > 0) {
                val t = when (s) {
                    0 -> es999(g, apocope)
                    // Higher groups always use the shortened form because a noun follows, so
                    // 21,000 gives "veintiún mil", while the units group follows the caller's
                    // apocope flag.
                    1 -> if (g == 1) "mil" else es999(g, true) + " mil"
                    2 -> if (g == 1) "un millón" else es999(g, true) + " millones"
                    else -> if (g == 1) "un millardo" else es999(g, true) + " millardos"
                }
                parts.add(0, t)
            }
            x /= 1000; s++
        }
        return parts.joinToString(" ")
    }

    /**
     * The plural flag only changes the major name in English, French and Spanish, and the minor
     * name is always returned in plural form.
     */
    private fun names(cur: DocCurrency, lang: String, plural: Boolean): Pair<String, String> {
        // main, minor (plural)
        return when (lang) {
            "tr" -> when (cur) {
                DocCurrency.TRY -> "TL" to "Kr"; DocCurrency.USD -> "ABD Doları" to "Sent"; DocCurrency.EUR -> "Avro" to "Sent"; DocCurrency.GBP -> "İngiliz Sterlini" to "Peni" }
            "en" -> when (cur) {
                DocCurrency.TRY -> "Turkish lira" to "kuruş"; DocCurrency.USD -> (if (plural) "US dollars" else "US dollar") to "cents"
                DocCurrency.EUR -> (if (plural) "euros" else "euro") to "cents"; DocCurrency.GBP -> (if (plural) "pounds sterling" else "pound sterling") to "pence" }
            "de" -> when (cur) {
                DocCurrency.TRY -> "Türkische Lira" to "Kuruş"; DocCurrency.USD -> "US-Dollar" to "Cent"
                DocCurrency.EUR -> "Euro" to "Cent"; DocCurrency.GBP -> "Pfund Sterling" to "Pence" }
            "fr" -> when (cur) {
                DocCurrency.TRY -> (if (plural) "livres turques" else "livre turque") to "kuruş"; DocCurrency.USD -> (if (plural) "dollars américains" else "dollar américain") to "cents"
                DocCurrency.EUR -> (if (plural) "euros" else "euro") to "centimes"; DocCurrency.GBP -> (if (plural) "livres sterling" else "livre sterling") to "pence" }
            else -> when (cur) { // es
                DocCurrency.TRY -> (if (plural) "liras turcas" else "lira turca") to "kuruş"
                DocCurrency.USD -> (if (plural) "dólares estadounidenses" else "dólar estadounidense") to "centavos"
                DocCurrency.EUR -> (if (plural) "euros" else "euro") to "céntimos"
                DocCurrency.GBP -> (if (plural) "libras esterlinas" else "libra esterlina") to "peniques" }
        }
    }

    /**
     * The sign is dropped first, so a negative amount reads like a positive one; for a of 12.05,
     * major is 12 and minor is 5, the fraction 0.05 moved two places right.
     */
    fun say(amount: java.math.BigDecimal, cur: DocCurrency, lang: String): String {
        val a = DocNum.r2(amount.abs())
        val major = a.toLong()
        val minor = a.subtract(java.math.BigDecimal(a.toBigInteger())).movePointRight(2).toInt()
        // The major name is plural for every count other than one, including zero.
        val (mj, mn0) = names(cur, lang, major != 1L)
        // With exactly one minor unit, a trailing s is dropped, so "cents" becomes "cent" and
        // "céntimos" becomes "céntimo"; names in the list are left unchanged.
        val mn = if (minor == 1 && mn0 !in listOf("Kr", "Cent", "Peni", "Sent", "Kuruş", "Pence", "kuruş"))
            when (mn0) {
                // English has an irregular plural for "penny"
                // ("pence" is itself the PLURAL of "penny").
                "pence" -> "penny"
                else -> mn0.removeSuffix("s")
            }
        else mn0
        // Turkish lira and pound sterling take the feminine "une" in French and "una" in Spanish
        // when the major count is one.
        val fem = cur == DocCurrency.TRY || cur == DocCurrency.GBP
        // The apoc default makes Spanish counts use the shortened form before currency nouns, so
        // 21 euros reads "veintiún euros".
        fun nm(n: Long, apoc: Boolean = true): String = when (lang) {
            "tr" -> tr(n); "en" -> en(n); "de" -> de(n); "fr" -> fr(n); else -> es(n, apoc)
        }
        // The minor words and their conjunction are added only when minor is nonzero; for example,
        // 21.50 US dollars gives "Only twenty-one US dollars and fifty cents".
        return when (lang) {
            "tr" -> "Yalnız " + nm(major) + " " + mj + (if (minor > 0) " " + nm(minor.toLong()) + " " + mn else "")
            "en" -> "Only " + nm(major) + " " + mj + (if (minor > 0) " and " + nm(minor.toLong()) + " " + mn else "")
            "de" -> "Nur " + (if (major == 1L) (if (cur == DocCurrency.TRY) "eine" else "ein") else nm(major)) + " " + mj + (if (minor > 0) " und " + (if (minor == 1) "ein" else nm(minor.toLong())) + " " + mn else "")
            "fr" -> "Seulement " + (if (fem && major == 1L) "une" else nm(major)) + " " + mj + (if (minor > 0) " et " + nm(minor.toLong()) + " " + mn else "")
            else -> "Son " + (if (fem && major == 1L) "una" else nm(major)) + " " + mj + (if (minor > 0) " con " + nm(minor.toLong()) + " " + mn else "")
        }
    }
}
