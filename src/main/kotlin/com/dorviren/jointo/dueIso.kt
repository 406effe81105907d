package com.dorviren.jointo

import java.time.ZoneId

/**
 * An assignment's due date as the server takes it: the end of that day (23:59:59) in the local
 * zone, as an ISO date-time with offset, e.g. "2026-10-23" gives "2026-10-23T23:59:59+03:00" in
 * Istanbul. A blank entry means no due date (null); a date that doesn't parse is refused.
 */
fun dueIso(due: String): String? {
    if (due.isBlank()) return null
    val d = DocDates.parse(due) ?: throw CollabApiError("${tr("Tarih")}: YYYY-MM-DD", null, 0)
    return d.atTime(23, 59, 59).atZone(ZoneId.systemDefault()).toOffsetDateTime().toString()
}
