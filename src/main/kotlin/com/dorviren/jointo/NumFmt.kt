package com.dorviren.jointo

import org.json.JSONObject
import kotlin.math.roundToLong

/** Per-cell display format: decimals + prefix/suffix + percent toggle.
 *  Rules: "–" for NaN; − instead of -; digit grouping and decimal separator per language;
 *  auto decimals (integers or ≥ 1000 → 0, 1 dec → 1, else 2). */
class NumFmt(
    var decimals: Int = -1,       // -1 = auto
    var prefix: String = "",
    var suffix: String = "",
    var percent: Boolean = false, // adds "%" (en: directly after, fr: narrow no-break space, tr: before, else no-break space)
    var group: Boolean = true,    // thousands separators
) {
    fun copy(): NumFmt = NumFmt(decimals, prefix, suffix, percent, group)

    /** Format v for the language code lang. */
    fun format(v: Double, lang: String): String {
        if (v.isNaN()) return "–"
        // Explicit decimals are capped at 6, the same upper bound fromJson enforces.
        val d = if (decimals >= 0) decimals.coerceAtMost(6) else autoDecimals(v)
        // "−" only when the result ends up non-zero — −0.004 @2dp = "0,00"
        val a = Math.abs(v)
        val core = number(a, d, lang, group)
        val neg = if (v < 0 && core.any { it in '1'..'9' }) "−" else ""
        // The value is not multiplied by 100; only the percent sign is added.
        val pctd = if (!percent) core else when (lang) {
            "fr" -> "$core\u202F%"; "tr" -> "%$core"; "en" -> "$core%"; else -> "$core\u00A0%"
        }
        return neg + prefix + pctd + suffix
    }

    private fun autoDecimals(v: Double): Int {
        val a = Math.abs(v)
        // The 1e-9 tolerance absorbs binary float error, so 0.3 (0.3 × 10 = 3.0000000000000004)
        // still gets 1 decimal.
        if (a >= 1000 || a == Math.floor(a)) return 0
        return if (Math.abs(a * 10 - Math.round(a * 10)) < 1e-9) 1 else 2
    }

    companion object {
        /** Digit-grouped number with the locale's decimal separator. */
        fun number(a: Double, d: Int, lang: String, group: Boolean = true): String {
            val (dec, grp) = seps(lang)
            // Rounding before the split lets a carry reach the integer part: 9.996 at 2 decimals
            // becomes 1000, so "10,00".
            val scaled = (a * Math.pow(10.0, d.toDouble())).roundToLong()
            val ip = scaled / Math.pow(10.0, d.toDouble()).toLong()
            val fp = scaled % Math.pow(10.0, d.toDouble()).toLong()
            val ints = ip.toString()
            val sb = StringBuilder()
            ints.forEachIndexed { i, ch ->
                if (group && i > 0 && (ints.length - i) % 3 == 0 && ints.length > (if (lang == "tr" || lang == "es") 4 else 3)) sb.append(grp)
                sb.append(ch)
            }
            // padStart restores the fraction's leading zeros: 0.05 at 2 decimals gives fp 5, so
            // "0,05".
            if (d > 0) sb.append(dec).append(fp.toString().padStart(d, '0'))
            return sb.toString()
        }
        fun seps(lang: String): Pair<Char, Char> = when (lang) {
            "en" -> '.' to ','
            "fr" -> ',' to '\u202F'
            else -> ',' to '.'   // others: comma decimal, dot groups
        }
        fun fromJson(o: org.json.JSONObject?): NumFmt = if (o == null) NumFmt() else NumFmt(
            decimals = o.optInt("dec", -1).coerceIn(-1, 6),
            prefix = o.optString("pre", ""), suffix = o.optString("suf", ""),
            percent = o.optBoolean("pct", false), group = o.optBoolean("grp", true),
        )
    }

    /**
     * Default values are left out, and fromJson restores them, so a round trip keeps the format.
     */
    fun toJson() = org.json.JSONObject().also { o ->
        if (decimals >= 0) o.put("dec", decimals)
        if (prefix.isNotEmpty()) o.put("pre", prefix)
        if (suffix.isNotEmpty()) o.put("suf", suffix)
        if (percent) o.put("pct", true)
        if (!group) o.put("grp", false)
    }
}
