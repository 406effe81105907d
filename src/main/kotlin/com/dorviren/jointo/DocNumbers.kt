package com.dorviren.jointo

import java.time.Year
import org.json.JSONObject

/**
 * Belge numarası sayacı — firma başına, her yıl ayrı sayılır.
 * Format: {ÖN EK}-{YIL}-{####}  örn. TKL-2026-0001 · TKL-2026-0002 …
 *
 *  - [peek] → sonraki numarayı sayacı ilerletmeden gösterir.
 *  - [next] → sonraki numarayı onaylar ve sayacı ilerletir.
 *  - [noteUsed] → elle yazılmış bir numara görülünce sayacı yukarı çeker (çakışmayı önler).
 */
object DocNumbers {

    private const val KEY = "docs.seq" // per-company (Companies.key ile)

    /**
     * Unreadable stored JSON falls back to empty, which restarts every counter at 1.
     */
    private fun load(): JSONObject =
        runCatching { JSONObject(Prefs.of("jointo").getString(Companies.key(KEY), "{}") ?: "{}") }
            .getOrElse { JSONObject() }

    /** Atamadan göster (taslaklar). */
    fun peek(prefix: String, year: Int = Year.now().value): String {
        // Nothing is stored, so repeated calls and parallel drafts see the same number. A missing
        // key counts as 0, so the first number is 1.
        val n = load().optInt("$prefix-$year") + 1
        return format(prefix, year, n)
    }

    /** Bir sonraki numarayı onaylar ve sayacı ilerletir. */
    @Synchronized
    fun next(prefix: String, year: Int = Year.now().value): String {
        val o = load()
        val n = o.optInt("$prefix-$year") + 1
        o.put("$prefix-$year", n)
        Prefs.of("jointo").put(Companies.key(KEY), o.toString())
        return format(prefix, year, n)
    }

    /** Elle yazılmış/yeniden yüklenmiş numarayı gördükten sonra sayacı eşitle (çakışma yok). */
    fun noteUsed(number: String) {
        val m = Regex("^([A-Z]{2,5})-(\\d{4})-(\\d+)$").find(number.trim()) ?: return
        val key = "${m.groupValues[1]}-${m.groupValues[2]}"
        val n = m.groupValues[3].toInt()
        // Same monitor as next, so this read-compare-write cannot interleave with an increment and
        // lose it.
        synchronized(this) {
            val o = load()
            if (o.optInt(key) < n) { o.put(key, n); Prefs.of("jointo").put(Companies.key(KEY), o.toString()) }
        }
    }

    /** Sıra numarası en az 4 haneye sıfırla doldurulur. */
    fun format(prefix: String, year: Int, n: Int): String = "%s-%d-%04d".format(prefix, year, n)
}
