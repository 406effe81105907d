/*
 * Turns an epoch-millisecond timestamp into a label relative to now, stepping through minutes,
 * hours and days; after thirty days it shows a date formatted for the I18n locale in the system
 * time zone.
 */
package com.dorviren.jointo

// ── Ortak parçalar ──────────────────────────────────────────────────────────

/** Epoch milisaniyesini "az önce / N dakika önce …" ya da tarihe çevirir. */
internal fun relativeTime(ms: Long, now: Long = System.currentTimeMillis()): String {
    // Clamping to zero makes a future timestamp read as less than a minute.
    val d = (now - ms).coerceAtLeast(0)
    val min = (d / 60_000).toInt(); val hours = min / 60; val days = hours / 24
    return when {
        min < 1    -> tr("Az önce")
        min < 60   -> trn(min,  "1 dakika önce", "%d dakika önce")
        hours < 24 -> trn(hours, "1 saat önce",  "%d saat önce")
        days < 30  -> trn(days, "1 gün önce",   "%d gün önce")
        else       -> homeDate(ms)
    }
}

/**
 * Any formatting failure yields an empty string.
 */
internal fun homeDate(ms: Long): String = runCatching {
    java.time.format.DateTimeFormatter.ofPattern("d MMM yyyy", I18n.locale)
        .format(java.time.Instant.ofEpochMilli(ms).atZone(java.time.ZoneId.systemDefault()))
}.getOrDefault("")
