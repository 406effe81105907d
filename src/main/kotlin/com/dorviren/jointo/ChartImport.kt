package com.dorviren.jointo

import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.Charset

/**
 * Dışarıdan veri içe aktarma: CSV/TSV (hücre, ondalık virgül, tırnak, BOM) ve XLSX.
 */
object ChartImport {

    /** İçe aktarılabilen uzantılar. */
    val EXT = listOf("csv", "tsv", "txt", "xlsx")

    /** Currency, percent and plus signs trimmed from both ends of a number. */
    private val MARKS = charArrayOf('\u20BA', '$', '\u20AC', '\u00A3', '%', '+')

    /**
     * Biçimden bağımsız sayı ayrıştırıcı. Binlik/ondalık ayracını BAĞLAMDAN çözer:
     *  - Hem , hem . varsa → SON görünen ondalık ayraçtır ("1.250,5" ve "1,250.50" ikisi de 1250.5).
     *  - Sadece , varsa → [decimalComma] kapalıyken 3'lü gruplar binliktir ("1,000" = 1000);
     *    aksi halde tek virgül ondalıktır ("0,05" = 0.05), çoklu → binlik ("1,250,000" = 1250000).
     *  - Sadece . kaldığında TL profilinde .-binlik ("1.250" = 1250), diğerlerinde tek nokta ondalık,
     *    çoklu nokta binliktir.
     * Başa/sona para/yüzde işaretleri, TL/$/€, boşluk ve muhasebe eksisi kabul edilir.
     */
    fun parseNumber(raw: String, decimalComma: Boolean): Double {
        var s = raw.trim()
            .replace('\u2212', '-')
            .replace("\u00A0", "").replace("\u202F", "")   // NBSP, dar NBSP
            .replace(" ", "")                              // "1 234,5", "12 000"
            .trim(*MARKS)
            .replace("TL", "", ignoreCase = true)
            .replace("USD", "", ignoreCase = true).replace("EUR", "", ignoreCase = true)
        if (s.startsWith("-")) s = "-" + s.substring(1).trim(*MARKS)
        // Accounting negatives are read after the currency and percent signs are trimmed, so
        // "(1.250)" becomes "-1.250".
        if (s.startsWith("(") && s.endsWith(")")) s = "-" + s.substring(1, s.length - 1)
        // An empty cell, or one that was only signs and currency, gives NaN rather than zero.
        if (s.isEmpty() || s == "-") return Double.NaN

        val lastDot = s.lastIndexOf('.')
        val lastComma = s.lastIndexOf(',')
        val norm = when {
            // İkisi birden: son görünen ondalıktır, diğeri binlik.
            lastDot >= 0 && lastComma >= 0 ->
                if (lastComma > lastDot) s.replace(".", "").replace(',', '.') else s.replace(",", "")
            // Sadece virgül.
            lastComma >= 0 -> when {
                // Ondalık virgül profili değilse çoklu virgül ve 3'lü gruplar binliktir.
                !decimalComma && (s.count { it == ',' } != 1 ||
                    Regex("""^-?\d{1,3}(,\d{3})+$""").matches(s)) -> s.replace(",", "")
                // With a decimal comma, a single comma is the decimal mark, but "1,250,000" can
                // only be grouping.
                s.count { it == ',' } > 1 -> s.replace(",", "")
                else -> s.replace(',', '.')
            }
            // Sadece nokta.
            lastDot >= 0 -> when {
                // Only exact three-digit dot groups count as thousands here: "1.250" gives 1250,
                // but "1.25" stays 1.25.
                decimalComma && Regex("""^-?\d{1,3}(\.\d{3})+$""").matches(s) -> s.replace(".", "")
                s.count { it == '.' } > 1 -> s.replace(".", "")
                else -> s
            }
            else -> s
        }
        // Any leftover letters, or an overflow such as "1e999", give NaN, so callers only need to
        // check isNaN.
        return norm.toDoubleOrNull()?.takeIf { it.isFinite() } ?: Double.NaN
    }

    /**
     * Ayracı belirle: her satırda sekme ya da noktalı virgül varsa o; satırların en az yarısında
     * virgül varsa virgül; yoksa noktalı virgül geçiyorsa noktalı virgül, değilse virgül.
     */
    fun delimiter(text: String): Char {
        // Only the first 8 non-blank lines are sampled.
        val lines = text.lineSequence().filter { it.isNotBlank() }.take(8).toList()
        if (lines.isEmpty()) return ','
        // When a line holds both, tab wins over semicolon.
        if (listOf('\t', ';').any { c -> lines.all { it.contains(c) } }) {
            return listOf('\t', ';').first { c -> lines.all { it.contains(c) } }
        }
        val withComma = lines.count { it.contains(',') }
        // At least half, rounded up, must contain a comma: 5 lines need 3.
        if (withComma >= (lines.size + 1) / 2) return ','
        return if (lines.any { it.contains(';') }) ';' else ','
    }

    /** Tırnak (ve "") farkındalıklı hücre ayrıştırma. */
    fun cells(text: String, delim: Char = delimiter(text)): List<List<String>> {
        val out = ArrayList<List<String>>(); var row = ArrayList<String>(); val cell = StringBuilder()
        var q = false; val s = text.removePrefix("\uFEFF")
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                q -> when {
                    // Inside quotes, a doubled quote stands for one literal quote, and i++ skips
                    // its second half.
                    c == '"' && i + 1 < s.length && s[i + 1] == '"' -> { cell.append('"'); i++ }
                    c == '"' -> q = false
                    else -> cell.append(c)
                }
                // A quote opens quoting even in the middle of a cell, and the quote character
                // itself is dropped.
                c == '"' -> q = true
                c == delim -> { row.add(cell.toString()); cell.clear() }
                // Carriage returns outside quotes are dropped, so CRLF files split like LF files.
                // Inside quotes they are kept.
                c == '\r' -> {}
                c == '\n' -> { row.add(cell.toString()); cell.clear(); out.add(row); row = ArrayList() }
                else -> cell.append(c)
            }
            i++
        }
        // This keeps the last row when the text has no final newline.
        if (cell.isNotEmpty() || row.isNotEmpty()) { row.add(cell.toString()); out.add(row) }
        return out.filter { it.any(String::isNotBlank) }
    }

    /**
     * Hücre matrisini veriye çevirir. Başlık satırı + etiket sütunu sezgiseli
     * (ilk kolon metinse etiket); değerler normalize edilir.
     */
    fun table(cells: List<List<String>>, decimalComma: Boolean? = null): ChartData? {
        if (cells.isEmpty()) return null
        // Ondalık ayracı verilmemişse tüm hücrelerden sezilir.
        val comma = decimalComma ?: detectComma(cells)
        fun num(s: String) = parseNumber(s, comma)
        val head = cells[0]
        // A header needs text in some column after the first. A single-column header counts only
        // when rows follow it.
        val hasHeader = head.drop(1).any { it.isNotBlank() && num(it).isNaN() }
                || (head.size == 1 && num(head[0]).isNaN() && cells.size > 1)
        val body = if (hasHeader) cells.drop(1) else cells
        val labels = body.any { it.isNotEmpty() && it[0].isNotBlank() && num(it[0]).isNaN() } ||
                (!body.all { it.size == 1 } && body.isNotEmpty() &&
                    body.all { r -> r.firstOrNull()?.let { num(it).isNaN() } ?: true })
        // The width includes the header row, so a wide header adds series that stay NaN.
        val width = cells.maxOf { it.size }
        val nSeries = (if (labels) width - 1 else width).coerceAtLeast(1)
        val series = (0 until nSeries).map { k ->
            val t = if (hasHeader) head.getOrNull(if (labels) k + 1 else k)?.trim().orEmpty() else ""
            if (t.isEmpty()) trf("Seri %d", k + 1) else t
        }.toMutableList()
        val rows = body.mapIndexed { ri, r ->
            ChartRow(
                label = if (labels) r.getOrNull(0)?.trim().orEmpty() else (ri + 1).toString(),
                v = (0 until nSeries).map { k -> r.getOrNull(if (labels) k + 1 else k)?.let { num(it) } ?: Double.NaN }.toMutableList(),
            )
        }.filter { it.label.isNotBlank() || it.v.any { v -> !v.isNaN() } }.toMutableList()
        if (rows.isEmpty()) return null
        // Only the first 200 rows are kept.
        return ChartData(series, rows.take(200).toMutableList()).normalize()
    }

    /**
     * Hücrelerdeki ondalık profilini sez: ondalık virgül (`1,99`) ve ondalık nokta (`1.99`)
     * desenleri sayılır, 3'lü binlik grupları hariç; eşitlikte dil kazanır.
     */
    fun detectComma(cells: List<List<String>>): Boolean {
        var ondalikVirgul = 0; var binlikVirgul = 0
        val virgulOnda = Regex("""^-?[\d.]*\d,\d+$""")        // 1,99  /  0,5
        val noktaOnda = Regex("""^-?[\d,]*\d\.\d+$""")          // 1.99 (nokta ondalık)
        for (row in cells) for (c in row) {
            val t = c.trim().trim('\u20BA', '$', '\u20AC', '%', ' ')
            when {
                // Ambiguous values like "1,250" or "1.250" match neither count, so they do not
                // sway detection.
                virgulOnda.matches(t) && !Regex("""^-?\d{1,3}(,\d{3})+$""").matches(t) -> ondalikVirgul++
                noktaOnda.matches(t) && !Regex("""^-?\d{1,3}(\.\d{3})+$""").matches(t) -> binlikVirgul++
            }
        }
        // If neither pattern occurs, both counts are 0 and the UI language decides alone.
        return ondalikVirgul > binlikVirgul || (ondalikVirgul == binlikVirgul && I18n.lang != Lang.EN)
    }

    /** Düz metinden: hücrelere ayır → tabloya çevir. */
    fun fromText(text: String): ChartData? = table(cells(text))

    /** Dosyadan: XLSX ise arşiv açılım, değilse metin çözümleme. */
    fun fromFile(f: File): ChartData? {
        val ext = f.extension.lowercase()
        return when (ext) {
            "xlsx", "xlsm" -> runCatching { table(Xlsx.read(f.readBytes())) }
                .onFailure { System.err.println("Jointo: XLSX okunamadı: $it") }.getOrNull()
            else -> runCatching { fromText(decode(f.readBytes())) }.getOrNull()
        }
    }

    /** Dosya baytlarını metne çevir: katı UTF-8, hata olursa Türkçe 8-bit (Win-1254). */
    fun decode(b: ByteArray): String {
        val dec = Charsets.UTF_8.newDecoder()
        // A strict decoder reports bad bytes instead of replacing them, which triggers the
        // windows-1254 fallback.
        return runCatching { dec.decode(ByteBuffer.wrap(b)).toString() }
            .getOrElse { String(b, Charset.forName("windows-1254")) }
    }
}
