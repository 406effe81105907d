package com.dorviren.jointo

import java.text.Normalizer
import java.util.Locale

/**
 * Make text speech-ready for the Turkish voice.
 *
 * Numbers, dates, times, measures, money and abbreviations are spelled out
 * in Turkish words ([spoken]), the result is reduced to the characters the
 * voice knows ([alphabet]), and only then is it split into chunks ([chunk]).
 */
internal object TtsText {

    /** Turkish locale, so that I/ı and İ/i change case correctly. */
    private val TR = Locale.forLanguageTag("tr")

    // ---- Spelled-out numbers ----------------------------------------------

    private val ONES = arrayOf(
        "", "bir", "iki", "üç", "dört", "beş", "altı", "yedi", "sekiz", "dokuz",
    )
    private val TENS = arrayOf(
        "", "on", "yirmi", "otuz", "kırk", "elli", "altmış", "yetmiş", "seksen", "doksan",
    )

    // Names of the groups of three digits. The empty name is the units scale.
    private val SCALES = arrayOf("", "bin", "milyon", "milyar", "trilyon", "katrilyon")

    /** The cardinal as Turkish writes it: `24306` → "yirmi dört bin üç yüz altı". */
    fun number(n: Long): String {
        if (n == 0L) return "sıfır"
        if (n < 0) return "eksi ${number(-n)}"

        val groups = ArrayList<String>()
        var rest = n
        var scale = 0
        // Groups are taken from the lowest three digits up, each put in front: 24306 gives "üç yüz
        // altı", then "yirmi dört bin". All-zero groups add nothing, so 1000000 is "bir milyon".
        // Only "bin" drops its "bir": 1001 → "bin bir".
        while (rest > 0) {
            val group = (rest % 1000).toInt()
            if (group != 0) {
                // "one thousand" is just "thousand" in Turkish; the unit group
                // ("bir") is dropped.
                val head = if (scale == 1 && group == 1) "" else hundreds(group)
                // SCALES ends at katrilyon, the sixth group, so this covers values below 10^18.
                groups.add(0, listOf(head, SCALES[scale]).filter { it.isNotEmpty() }.joinToString(" "))
            }
            rest /= 1000
            scale++
        }
        return groups.joinToString(" ")
    }

    private fun hundreds(g: Int): String {
        val h = g / 100
        val t = (g / 10) % 10
        val o = g % 10
        // A single hundred is "yüz", never "bir yüz".
        val hundred = when (h) { 0 -> ""; 1 -> "yüz"; else -> "${ONES[h]} yüz" }
        // For 306, h=3, t=0, o=6, and the empty TENS[0] is filtered out: "üç yüz altı". TENS[1] is
        // "on", so 15 is "on beş".
        return listOf(hundred, TENS[t], ONES[o]).filter { it.isNotEmpty() }.joinToString(" ")
    }

    /** Leading zeros voiced one by one, the rest read as a number. */
    fun digits(s: String): String {
        // "007" → "sıfır sıfır yedi"; a string of only zeros keeps one of
        // them as the final "sıfır".
        val zeros = s.takeWhile { it == '0' }.length
        val leading = List(if (zeros == s.length) zeros - 1 else zeros) { "sıfır" }
        val rest = if (zeros == s.length) "sıfır" else s.substring(zeros).toLongOrNull()
            ?.takeIf { it < 1_000_000_000_000_000_000L }?.let(::number)
            ?: s.substring(zeros).map { if (it == '0') "sıfır" else ONES[it - '0'] }.joinToString(" ")
        return (leading + rest).joinToString(" ")
    }

    /** The ordinal: `22` → "yirmi ikinci", `6` → "altıncı". */
    fun ordinal(n: Long): String {
        val parts = number(n).split(" ")
        val last = parts.last()
        // Only the last word changes: 1000 → "bininci", 1200 → "bin iki yüzüncü".
        val o = ORDINAL[last] ?: "${last}inci"
        return (parts.dropLast(1) + o).joinToString(" ")
    }

    /** The ordinal form, keyed on the cardinal's last word. */
    private val ORDINAL = mapOf(
        "sıfır" to "sıfırıncı",
        "bir" to "birinci",
        "iki" to "ikinci",
        "üç" to "üçüncü",
        "dört" to "dördüncü",
        "beş" to "beşinci",
        "altı" to "altıncı",
        "yedi" to "yedinci",
        "sekiz" to "sekizinci",
        "dokuz" to "dokuzuncu",
        "on" to "onuncu",
        "yirmi" to "yirminci",
        "otuz" to "otuzuncu",
        "kırk" to "kırkıncı",
        "elli" to "ellinci",
        "altmış" to "altmışıncı",
        "yetmiş" to "yetmişinci",
        "seksen" to "sekseninci",
        "doksan" to "doksanıncı",
        "yüz" to "yüzüncü",
        "bin" to "bininci",
        "milyon" to "milyonuncu",
        "milyar" to "milyarıncı",
        "trilyon" to "trilyonuncu",
        "katrilyon" to "katrilyonuncu",
    )

    /**
     * This is indexed by month minus one, after DATE has checked the month is in 1..12.
     */
    private val MONTHS = arrayOf(
        "ocak", "şubat", "mart", "nisan", "mayıs", "haziran",
        "temmuz", "ağustos", "eylül", "ekim", "kasım", "aralık",
    )

    // ---- Measures ---------------------------------------------------------

    // An optional case ending after an apostrophe: 2024'te, %5'i.
    private const val SFX = "('[a-zçğıöşüA-ZÇĞİÖŞÜ]+)?"

    // A written number: 1.250.000,75 with thousands dots, or 12 / 3,5 / 3.14.
    private const val NUM = """\d{1,3}(?:\.\d{3})+(?:,\d+)?|\d+(?:[.,]\d+)?"""

    /**
     * The regexes try keys longest first, so "60 km/sa" takes "km/sa" rather than "km", whose
     * lookahead "/" would also pass. Insertion order matters only to unitOf's case-insensitive
     * fallback.
     */
    private val UNITS = linkedMapOf(
        "km/sa" to "kilometre bölü saat",
        "km/s" to "kilometre bölü saat",
        "m²" to "metrekare",
        "m2" to "metrekare",
        "m³" to "metreküp",
        "m3" to "metreküp",
        "°C" to "santigrat derece",
        "°" to "derece",
        "kg" to "kilogram",
        "gr" to "gram",
        "g" to "gram",
        "mg" to "miligram",
        "ton" to "ton",
        "km" to "kilometre",
        "cm" to "santimetre",
        "mm" to "milimetre",
        "m" to "metre",
        "lt" to "litre",
        "l" to "litre",
        "ml" to "mililitre",
        "sn" to "saniye",
        "dk" to "dakika",
        "sa" to "saat",
        "GB" to "gigabayt",
        "MB" to "megabayt",
        "KB" to "kilobayt",
        "TB" to "terabayt",
        "kWh" to "kilovat saat",
        "kW" to "kilovat",
        "W" to "vat",
        "V" to "volt",
        "Hz" to "hertz",
        "TL" to "türk lirası",
        "₺" to "türk lirası",
        "$" to "dolar",
        "USD" to "dolar",
        "€" to "avro",
        "EUR" to "avro",
        "£" to "sterlin",
    )

    /**
     * Abbreviations and their spoken forms, expanded whole rather than
     * spelled letter by letter.
     */
    private val ABBR = linkedMapOf(
        "KDV" to "katma değer vergisi",
        "ÖTV" to "özel tüketim vergisi",
        "vb." to "ve benzeri",
        "vs." to "vesaire",
        "örn." to "örneğin",
        "Dr." to "doktor",
        "Prof." to "profesör",
        "Doç." to "doçent",
        "Av." to "avukat",
        "Sn." to "sayın",
        "No." to "numara",
        "No" to "numara",
        "Tel." to "telefon",
        "Mah." to "mahallesi",
        "Cad." to "caddesi",
        "Sok." to "sokak",
        "Blv." to "bulvarı",
        "A.Ş." to "anonim şirketi",
        "Ltd." to "limited",
        "Şti." to "şirketi",
        "T.C." to "te ce",
        "vd." to "ve diğerleri",
        "bkz." to "bakınız",
        "yy." to "yüzyıl",
    )

    /**
     * Spoken name of each letter, for spelling out runs of capitals.
     * A letter without an entry is skipped.
     */
    private val LETTER_NAMES = mapOf(
        'a' to "a", 'b' to "be", 'c' to "ce", 'ç' to "çe", 'd' to "de",
        'e' to "e", 'f' to "fe", 'g' to "ge", 'ğ' to "yumuşak ge", 'h' to "he",
        'ı' to "ı", 'i' to "i", 'j' to "je", 'k' to "ke", 'l' to "le",
        'm' to "me", 'n' to "ne", 'o' to "o", 'ö' to "ö", 'p' to "pe",
        'q' to "kü", 'r' to "re", 's' to "se", 'ş' to "şe", 't' to "te",
        'u' to "u", 'ü' to "ü", 'v' to "ve", 'w' to "çift ve", 'x' to "iks",
        'y' to "ye", 'z' to "ze",
    )

    // ---- Dates, times, percentages ----------------------------------------

    // Phone numbers: an area code (optionally in brackets, optionally with a
    // leading 0) and 3-2-2 digits, separated by spaces, dashes or nothing.
    private val PHONE = Regex("""(?<![\d.,-])\(?(0?\d{3})\)?[ -]?(\d{3})[ -]?(\d{2})[ -]?(\d{2})(?![\d.,])${SFX}""")

    // Dimensions: 12 x 8, 3×4 m — an optional unit after the second figure.
    private val DIM = Regex(
        """(\d{1,3}(?:\.\d{3})+(?:,\d+)?|\d+(?:[.,]\d+)?)\s*[xX×]\s*""" +
            """(\d{1,3}(?:\.\d{3})+(?:,\d+)?|\d+(?:[.,]\d+)?)""" +
            """(?:\s?(${UNITS.keys.sortedByDescending { it.length }.joinToString("|") { Regex.escape(it) }})(?![\p{L}\d]))?""",
    )

    // Date: 12.05.2024 or 12/05/2024.
    private val DATE = Regex("""(?<![\d.])(\d{1,2})[./](\d{1,2})[./](\d{4})(?![\d.])${SFX}""")

    // Time of day: 22:00, 9:45.
    private val TIME = Regex("""(?<![\d:])([01]?\d|2[0-3]):([0-5]\d)(?![\d:])${SFX}""")

    // Percent written before the figure (%5), and currency symbols before it (₺50).
    private val PERCENT = Regex("""%\s?(\d{1,3}(?:\.\d{3})+(?:,\d+)?|\d+(?:[.,]\d+)?)${SFX}""")
    private val MONEY_PRE = Regex("""([₺$€£])\s?(\d{1,3}(?:\.\d{3})+(?:,\d+)?|\d+(?:[.,]\d+)?)${SFX}""")

    // 42,40 TL  ·  1.250 kg — currency and other units, written after the figure.
    private val UNIT = Regex(
        """(\d{1,3}(?:\.\d{3})+(?:,\d+)?|\d+(?:[.,]\d+)?)\s?""" +
            """(${UNITS.keys.sortedByDescending { it.length }.joinToString("|") { Regex.escape(it) }})(?![\p{L}\d])${SFX}""",
        RegexOption.IGNORE_CASE,
    )

    // Ordinal: a whole number with a dot, followed by a lower-case word
    // ("3. sınıf"). A dot between digits is left to the decimal rule.
    private val ORD = Regex("""(?<![\d.,])(\d+)\.(?=\s+\p{Ll})""")

    // Negative number: a minus sign directly before a digit, not after a
    // letter, digit or separator.
    private val NEG = Regex("""(?<![\p{L}\d.,])-(?=\d)""")

    // A dash BETWEEN two numbers is a range, not a minus: "10-15 kişi" is
    // read with "tire", never "on eksi on beş".
    private val RANGE = Regex("""(?<=\d)\s?-\s?(?=\d)""")

    // Any bare numeral, decimal or not, last of all.
    private val NUMBER = Regex("""(?<![\p{L}])(\d{1,3}(?:\.\d{3})+(?:,\d+)?|\d+(?:[.,]\d+)?)${SFX}""")

    /**
     * A Turkish case ending attached to a written number, without its
     * apostrophe and lower-cased: `'Te` → "te". Empty when there is none.
     */
    private fun sfx(s: String?): String = s?.removePrefix("'")?.lowercase(TR) ?: ""

    /**
     * Turkish decimals write the comma: 1,25 is one and a quarter. Dots in the
     * thousands pattern (95.911.244) are dropped; otherwise a lone dot is read
     * as "nokta".
     */
    fun decimal(s: String): String {
        // A dot followed by exactly three digits always counts as a thousands separator: "3.140"
        // is "üç bin yüz kırk", while "3.14" is "üç nokta on dört".
        val thousands = Regex("""\d{1,3}(\.\d{3})+(,\d+)?""").matches(s)
        val core = if (thousands) s.replace(".", "") else s
        return when {
            core.contains(',') -> {
                // The fraction goes through digits, so its leading zeros are voiced: "3,05" → "üç
                // virgül sıfır beş", "3,50" → "üç virgül elli".
                val (a, b) = core.split(',')
                "${number(a.toLong())} virgül ${digits(b)}"
            }
            core.contains('.') -> {
                val (a, b) = core.split('.')
                "${number(a.toLong())} nokta ${digits(b)}"
            }
            else -> core.toLongOrNull()?.takeIf { it < 1_000_000_000_000_000_000L }?.let(::number) ?: digits(core)
        }
    }

    /**
     * An exact key wins first, then the first key equal ignoring case in insertion order; failing
     * both, the unit is returned as written.
     */
    private fun unitOf(u: String): String = UNITS[u] ?: UNITS.entries.firstOrNull { it.key.equals(u, true) }?.value ?: u

    private fun money(num: String, cur: String, suffix: String): String {
        val unit = unitOf(cur)
        val core = if (Regex("""\d{1,3}(\.\d{3})+(,\d+)?""").matches(num)) num.replace(".", "") else num
        // Turkish reads money as lira and kuruş.
        return if (unit == "türk lirası" && Regex("""\d+,\d{2}""").matches(core)) {
            // Only lira with exactly two decimals is split: "42,40 TL" → "kırk iki türk lirası
            // kırk kuruş", and "42,00 TL" drops the kuruş. "42,5 TL" goes through decimal as "kırk
            // iki virgül beş türk lirası".
            val (l, k) = core.split(',')
            val kr = k.toInt()
            val krs = if (kr > 0) " ${number(kr.toLong())} kuruş" else ""
            "${number(l.toLong())} türk lirası$krs$suffix"
        } else {
            "${decimal(num)} $unit$suffix"
        }
    }

    // ---- The whole pass ----------------------------------------------------

    /**
     * Spell out everything in the text that is read as something other than it
     * looks.
     *
     * [dict] is the user's spoken forms, applied first, before the rules below.
     */
    fun spoken(text: String, dict: TtsDictionary = TtsDictionary.current()): String {
        // Normalising first lets the rules see only ASCII apostrophes and hyphens: "2024’te" keeps
        // its suffix and "10–15" is read as a range.
        var t = text
            // Normalise typographic quotes, dashes, ellipsis and spaces.
            .replace('\u2019', '\'').replace('\u2018', '\'').replace('\u00B4', '\'').replace('`', '\'')
            .replace('\u2013', '-').replace('\u2014', '-').replace('\u2212', '-')
            .replace("\u2026", "...").replace('\u00A0', ' ')

        // The user's own words before the rules.
        t = dict.apply(t)

        // Phone numbers and dimensions first, before the sign, ordinal and
        // number rules take their digits apart.
        t = PHONE.replace(t) { m ->
            val (area, a, b, c, sfx) = m.destructured
            // A bare run of digits counts as a phone number only when it
            // starts with 0 or 5.
            val core = m.value.takeWhile { it != '\'' }
            // A match with brackets, spaces or dashes, or one starting with 0 or 5, is read as a
            // phone number. A bare "2125551234" is put back unchanged and later read as one large
            // number.
            if (!(core.all { it.isDigit() }) || "05".contains(m.value.first())) {
                // A leading zero on the area code is voiced as "sıfır"; the
                // area code and the next three digits are read as numbers, the
                // pairs digit-wise.
                val head = if (area.startsWith("0")) "sıfır ${number(area.substring(1).toLong())}" else number(area.toLong())
                "$head, ${number(a.toLong())}, ${digits(b)}, ${digits(c)}${sfx(sfx)}"
            } else m.value
        }
        t = DIM.replace(t) { m ->
            val (a, b, u) = m.destructured
            val unit = if (u.isEmpty()) "" else " ${UNITS[u] ?: u}"
            "${decimal(a)} çarpı ${decimal(b)}$unit"
        }
        // Only the character before the minus decides. In "10-15" a digit precedes the dash, so it
        // is left for RANGE, while "x -5" becomes "x eksi 5".
        t = NEG.replace(t, "eksi ")
        // This runs before ORD and NUMBER, which would otherwise read "12.05" as a decimal.
        // "12.05.2024" → "on iki mayıs iki bin yirmi dört". The day is checked against 1..31 only,
        // not against the month.
        t = DATE.replace(t) { m ->
            val (d, mo, y, sfx) = m.destructured
            val mi = mo.toInt()
            // An out-of-range day or month is not a date; leave it as written.
            if (mi !in 1..12 || d.toInt() !in 1..31) return@replace m.value
            "${number(d.toLong())} ${MONTHS[mi - 1]} ${number(y.toLong())}${sfx(sfx)}"
        }
        // Minutes go through digits: "22:00" → "yirmi iki", "9:05" → "dokuz sıfır beş".
        t = TIME.replace(t) { m ->
            val (h, mi, sfx) = m.destructured
            "${number(h.toLong())}${if (mi == "00") "" else " ${digits(mi)}"}${sfx(sfx)}"
        }
        // The suffix is joined without a space: "%5'i" → "yüzde beşi".
        t = PERCENT.replace(t) { m -> "yüzde ${decimal(m.groupValues[1])}${sfx(m.groupValues[2])}" }
        // Group 1 is the symbol and group 2 the figure, hence the swapped arguments: "₺50" → "elli
        // türk lirası".
        t = MONEY_PRE.replace(t) { m -> money(m.groupValues[2], m.groupValues[1], sfx(m.groupValues[3])) }
        // IGNORE_CASE lets "5 KG" match, and unitOf finds "kg" through its case-insensitive
        // fallback. Non-currency units take money's decimal branch: "1.250 kg" → "bin iki yüz elli
        // kilogram".
        t = UNIT.replace(t) { m -> money(m.groupValues[1], m.groupValues[2], sfx(m.groupValues[3])) }
        // This runs before NUMBER, so "3. sınıf" becomes "üçüncü sınıf" with the dot consumed. A
        // capital after the dot leaves it as a sentence end.
        t = ORD.replace(t) { m -> ordinal(m.groupValues[1].toLong()) }
        // This runs before NUMBER because once the digits are words, the digit lookarounds no
        // longer match.
        t = RANGE.replace(t, " tire ")
        t = NUMBER.replace(t) { m -> decimal(m.groupValues[1]) + sfx(m.groupValues[2]) }

        // Abbreviations, matched as whole words.
        for ((k, v) in ABBR) {
            // Keys are tried in insertion order, so "No." is replaced before "No" can leave its
            // dot behind. This runs before the capitals rule, which would otherwise spell "KDV" as
            // "ke de ve".
            t = t.replace(Regex("""(?<![\p{L}.])${Regex.escape(k)}(?![\p{L}])"""), v)
        }
        // Remaining symbols, read as words.
        t = t.replace("&", " ve ").replace("+", " art\u0131 ").replace("=", " e\u015fittir ")
            .replace("@", " et ").replace("%", " y\u00fczde ")
            .replace("\u20BA", " t\u00fcrk liras\u0131 ").replace("\u20AC", " avro ").replace("$", " dolar ")

        // Last: runs of two to four capitals are spelled letter by letter —
        // unless the text is mostly upper case, in which case it is left alone.
        val shouting = t.count { it.isUpperCase() } > t.count { it.isLowerCase() }
        if (!shouting) {
            // The run needs a non-letter on both sides, so "ABCDE" is left whole, while "AB'de" →
            // "a be'de". Lowercasing with TR turns "I" into "ı" before the lookup.
            t = t.replace(Regex("""(?<![\p{L}'])(\p{Lu}{2,4})(?![\p{L}])""")) { m ->
                m.value.lowercase(TR).mapNotNull { LETTER_NAMES[it] }.joinToString(" ")
            }
        }
        return t
    }

    /**
     * Reduce the text to the characters the voice knows: lower-cased the
     * Turkish way, accents stripped from non-Turkish letters, and anything
     * outside [vocab] turned into a space.
     */
    fun alphabet(text: String, vocab: Set<Char>): String {
        // Turkish casing: İ is the dotted i, I the dotless ı.
        val rejoined = text.replace("\u0130", "i").replace("I", "\u0131").lowercase(TR)
        val sb = StringBuilder()
        // ç ğ ö ş ü are kept whole because NFKD would split them into a base letter and a mark
        // that the filter drops, turning "ş" into "s". Other letters lose their marks ("é" → "e"),
        // and compatibility forms expand ("ﬁ" → "fi").
        for (ch in rejoined) {
            // Turkish letters stay as they are; others lose their combining marks.
            val bits = if (ch in "\u00E7\u011F\u0131\u00F6\u015F\u00FC") ch.toString()
                else Normalizer.normalize(ch.toString(), Normalizer.Form.NFKD)
                    .filterNot { Character.getType(it) == Character.NON_SPACING_MARK.toInt() }
            // A character survives only if everything it decomposes into is in vocab. Otherwise it
            // becomes a space, as does a lone combining mark, which decomposes to nothing after
            // filtering.
            sb.append(if (bits.isNotEmpty() && bits.all { it in vocab }) bits else " ")
        }
        return sb.toString().replace(Regex("""\s+"""), " ").trim()
    }

    /**
     * The whole pass: [spoken], then [alphabet]. If spelling out fails, the
     * raw text is only reduced to the alphabet.
     */
    fun prepare(text: String, vocab: Set<Char>, dict: TtsDictionary = TtsDictionary.current()): String = runCatching { alphabet(spoken(text, dict), vocab) }.getOrElse { alphabet(text, vocab) }

    // ---- Chunking ----------------------------------------------------------

    // Character budget per chunk: letters per second times seconds per chunk,
    // scaled by speed and capped at [MAX_LETTERS].
    private const val LETTERS_PER_SECOND = 18f
    private const val MAX_SECONDS = 10f

    /** Upper limit on a chunk's length, whatever the speed. */
    private const val MAX_LETTERS = 250

    /**
     * SENTENCE_PAUSE and CLAUSE_PAUSE are declared below, but as const vals their values are
     * inlined, so this list gets 0.25 and 0.12, not zeros. Order is preference: a sentence end
     * wins over a clause end, which wins over any word end. Each needs a space right after it, so
     * a cut never lands inside a word.
     */
    private val CUTS = listOf(
        Regex("""[.!?]+["')]*(?= )""") to SENTENCE_PAUSE,
        Regex("""[,;:](?= )""") to CLAUSE_PAUSE,
        Regex("""\S(?= )""") to CLAUSE_PAUSE,
    )

    // Pause after a sentence, in seconds.
    const val SENTENCE_PAUSE = 0.25f

    // Pause after a clause or a plain word break, in seconds.
    const val CLAUSE_PAUSE = 0.12f

    /**
     * Split into speakable chunks along with the silence to leave after
     * each. Chunks without any letter are dropped; the last chunk has no pause.
     */
    fun chunk(text: String, speed: Float): List<Pair<String, Float>> {
        // Speed 1 gives 18 × 10 = 180 characters; speed 0.5 gives 90; speed 2 would give 360 and
        // is capped at 250.
        val limit = minOf(MAX_LETTERS.toFloat(), LETTERS_PER_SECOND * MAX_SECONDS * speed).toInt()
        val out = ArrayList<Pair<String, Float>>()
        var rest = text.trim()
        while (rest.isNotEmpty()) {
            val cut: Int
            var pause = 0f
            if (rest.length <= limit) {
                cut = rest.length
            } else {
                // The last sentence end within the limit, else the last clause
                // end, else the last word end — or the whole limit if none.
                var end = limit
                for ((re, p) in CUTS) {
                    // The window is one character longer than the limit so the lookahead can see a
                    // space at index limit; the cut still ends at or before the limit. With limit
                    // 180, a full stop at index 179 followed by a space gives a cut of 180.
                    val window = rest.substring(0, minOf(rest.length, limit + 1))
                    val last = re.findAll(window).map { it.range.last + 1 }.toList()
                    if (last.isNotEmpty()) { end = last.last(); pause = p; break }
                }
                // With no break in the window the text is cut hard at the limit, mid-word, and the
                // pause stays 0.
                cut = end
            }
            val piece = rest.substring(0, cut).trim()
            rest = rest.substring(cut).trim()
            // Skip chunks that carry no letters.
            if (piece.any { it.isLetter() }) out.add(finish(piece) to pause)
        }
        // The last chunk carries no pause: nothing follows it.
        if (out.isNotEmpty()) out[out.lastIndex] = out.last().first to 0f
        return out
    }

    /**
     * Keeps a chunk that already ends with . ! or ? (before any closing
     * quotes or bracket); otherwise trims trailing separators and adds a
     * full stop.
     */
    private fun finish(p: String): String {
        // Closing quotes and brackets are stripped only for the test, and a kept chunk keeps them:
        // `Evet."` stays as is, "ve," becomes "ve.".
        val body = p.trimEnd('"', '\'', ')')
        return if (body.lastOrNull() in setOf('.', '!', '?')) p
            else p.trimEnd(',', ';', ':', '-', ' ') + "."
    }
}
