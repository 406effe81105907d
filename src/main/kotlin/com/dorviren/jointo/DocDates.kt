package com.dorviren.jointo

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Dates on a business document are kept as ISO yyyy-MM-dd and shown in a
 * per-language format.
 */
object DocDates {

    /** Parse a stored date; also accepts day.month.year with '.', '/' or '-' separators. */
    fun parse(s: String?): LocalDate? {
        val t = s?.trim().orEmpty()
        if (t.isEmpty()) return null
        // runCatching swallows the ISO parse failure, so the day.month.year form is tried next.
        runCatching { return LocalDate.parse(t) }            // ISO
        val dmy = Regex("""^(\d{1,2})[./-](\d{1,2})[./-](\d{4})$""").find(t) ?: return null
        return runCatching {
            // Group 1 is day, 2 is month, 3 is year; an impossible day such as 31 in month 2
            // throws and returns null.
            LocalDate.of(dmy.groupValues[3].toInt(), dmy.groupValues[2].toInt(), dmy.groupValues[1].toInt())
        }.getOrNull()
    }

    /** Language-shaped rendering; unparseable input is returned as given. */
    fun display(s: String?, lang: String): String {
        val d = parse(s) ?: return s.orEmpty()
        return when (lang) {
            "en" -> DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH).format(d)
            "fr", "es" -> DateTimeFormatter.ofPattern("dd/MM/yyyy").format(d)
            else -> DateTimeFormatter.ofPattern("dd.MM.yyyy").format(d)
        }
    }

    /**
     * LocalDate.toString() yields the stored ISO yyyy-MM-dd form.
     */
    fun today(): String = LocalDate.now().toString()

    /** ISO date + n days; an unparseable date counts from today. */
    fun plusDays(iso: String, days: Long): String = (parse(iso) ?: LocalDate.now()).plusDays(days).toString()
}
