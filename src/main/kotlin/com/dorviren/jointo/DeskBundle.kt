package com.dorviren.jointo

// Persisted desk state: the active layout plus the user's named layouts,
// encoded to and decoded from JSON.

/** Everything the desk persists. [named] is null when the active layout is
 *  custom; otherwise it names one of the [saved] entries. */
class DeskBundle(
    val active: DeskLayout,
    val named: String?,
    val saved: List<NamedLayout>,
    val modified: Long,
) {
    companion object {
        // Saved names are trimmed and cut to this many characters.
        const val MAX_NAME = 40
        // At most this many saved layouts are kept.
        const val MAX_SAVED = 20

        /** Defensive row-by-row: a malformed row is skipped, a name is trimmed
         *  and cut to MAX_NAME, empty names are skipped, duplicates keep the
         *  first spelling, and anything past MAX_SAVED is ignored. Null array
         *  = no saves. */
        fun savedFromJson(a: org.json.JSONArray?): List<NamedLayout> {
            if (a == null) return emptyList()
            val out = mutableListOf<NamedLayout>()
            for (i in 0 until a.length()) {
                val e = a.optJSONObject(i) ?: continue
                val n = e.optString("name").trim().take(MAX_NAME)
                val l = DeskLayout.fromJson(e.optJSONObject("layout")) ?: continue
                // Checked after trimming and cutting, so names that differ only in outer spaces or
                // past MAX_NAME characters count as duplicates.
                if (n.isEmpty() || out.any { it.name == n }) continue
                out.add(NamedLayout(n, l))
                // Only added rows count toward the cap; skipped rows do not.
                if (out.size >= MAX_SAVED) break
            }
            return out
        }

        fun savedToJson(s: List<NamedLayout>): org.json.JSONArray =
            org.json.JSONArray().apply {
                s.forEach {
                    put(org.json.JSONObject().put("name", it.name).put("layout", it.layout.toJson()))
                }
            }

        fun fromJson(o: org.json.JSONObject?): DeskBundle? = try {
            // A missing or lower "v" rejects the bundle.
            if (o == null || o.optInt("v", 0) < 1) null else {
                // A bad active layout rejects the whole bundle, unlike a bad saved row.
                val active = DeskLayout.fromJson(o.optJSONObject("active")) ?: return null
                val saved = savedFromJson(o.optJSONArray("saved"))
                // A name that matches no saved entry is dropped.
                val named = if (o.isNull("named")) null
                    else o.optString("named").takeIf { n -> saved.any { it.name == n } }
                // A missing modified stamp reads as 0.
                DeskBundle(active, named, saved, o.optLong("modified", 0L))
            }
        } catch (_: Throwable) { null }
    }

    fun toJson(): org.json.JSONObject = org.json.JSONObject()
        .put("v", 1)
        .put("active", active.toJson())
        .put("named", named ?: org.json.JSONObject.NULL)
        .put("saved", savedToJson(saved))
        .put("modified", modified)
}
