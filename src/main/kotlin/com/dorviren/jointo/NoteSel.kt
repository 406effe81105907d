package com.dorviren.jointo

import org.json.JSONObject

/**
 * [MNote] listesi için seçici. Tüm parametreler İSTEĞE BAĞLI ve VE ile birleşir:
 *  - "indices":[...]    nota sıra numarasını (0-tabanlı) seçer
 *  - "pitch_min"/"pitch_max"  perde aralığını sınırlar
 *  - "from_q"/"to_q"    başlangıcı [from, to) aralığıyla sınırlar
 * Hiçbiri yoksa tüm notalar seçilir; eksik parametre filtre uygulamaz.
 */
class NoteSel(
    val indices: List<Int>? = null,
    val pitchMin: Int? = null,
    val pitchMax: Int? = null,
    val from: Double? = null,
    val to: Double? = null,
) {
    /** [notes] içinden tüm koşulları sağlayan notaları döndürür. */
    fun pick(notes: List<MNote>): List<MNote> =
        notes.filterIndexed { i, n ->
            when {
                indices != null && i !in indices -> false
                pitchMin != null && n.pitch < pitchMin -> false
                pitchMax != null && n.pitch > pitchMax -> false
                // The negated form also drops notes whose start is NaN. A start up to 1e-9 below
                // from still counts.
                from != null && !(n.start >= from - 1e-9) -> false
                // Half-open end: a start within 1e-9 of to is already excluded.
                to != null && !(n.start < to - 1e-9) -> false
                else -> true
            }
        }

    /**
     * optDouble yields NaN for a non-numeric from_q/to_q, which then matches no note; a
     * non-integer in indices makes getInt throw.
     */
    companion object {
        /** Eksik alanları boş bırakarak [o]'dan parametreleri çıkarır. */
        fun from(o: JSONObject): NoteSel = NoteSel(
            indices = o.optJSONArray("indices")?.let { a -> (0 until a.length()).map { a.getInt(it) } },
            pitchMin = if (o.has("pitch_min")) o.optInt("pitch_min") else null,
            pitchMax = if (o.has("pitch_max")) o.optInt("pitch_max") else null,
            from = if (o.has("from_q")) o.optDouble("from_q") else null,
            to = if (o.has("to_q")) o.optDouble("to_q") else null,
        )
    }
}
