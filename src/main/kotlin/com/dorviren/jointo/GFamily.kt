/*
 * Holds one Google Fonts family's metadata and round-trips it through a positional JSONArray.
 * toJson writes name, category code, comma-joined variants and subsets, popularity, trend, added
 * and axes at indices 0–7, and fromJson reads them back in the same order. Weights and slug are
 * derived at construction, so they are never serialized.
 */
package com.dorviren.jointo

import org.json.JSONArray
import kotlin.math.abs

/**
 * Metadata-only Google Fonts record.
 */
class GFamily(
    val name: String,
    val cat: GCat,
    val variants: List<String>,     // "400","400i","900"...
    val subsets: List<String>,      // latin, latin-ext...
    val pop: Int,                   // popularity rank
    val trend: Int,
    val added: String,
    val axes: String                // variable axes, "" if static
) {
    /** Upright weights, or 400 if none are listed. */
    val weights: List<Int> = variants
        .filter { !it.endsWith("i") }
        .mapNotNull { it.toIntOrNull() }
        .distinct()
        .sorted()
        .ifEmpty { listOf(400) }
    /** Filename-safe slug. */
    val slug: String = name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
    /**
     * Any variant ending in "i", such as "400i", counts as italic.
     */
    val italic: Boolean get() = variants.any { it.endsWith("i") }
    val turkish: Boolean get() = "latin-ext" in subsets
    val latin: Boolean get() = "latin" in subsets
    val textId: String get() = "gf:$name"
    val docFamily: String get() = "gf_" + name.replace(' ', '_')
    val variable: Boolean get() = axes.isNotEmpty()

    /** Closest available weight; on a tie the heavier one wins. */
    fun nearest(w: Int): Int =
        weights.minByOrNull { abs(it - w) + (if (it < w) 1 else 0) } ?: 400

    /**
     * fromJson reads these exact indices, so inserting a field shifts every later one.
     */
    fun toJson(): JSONArray = JSONArray()
        .put(name).put(cat.code.toString())
        .put(variants.joinToString(","))
        .put(subsets.joinToString(","))
        .put(pop).put(trend).put(added).put(axes)

    companion object {
        // Only index 0 is required. A missing entry falls back to a default: absent variants
        // become ["400"], absent ranks become 9999, and an unknown category character becomes SANS
        // through GCat.of.
        fun fromJson(a: JSONArray) = GFamily(
            name = a.getString(0),
            cat = GCat.of(a.optString(1, "s").firstOrNull() ?: 's'),
            variants = a.optString(2, "400").split(',').filter { it.isNotBlank() },
            subsets = a.optString(3).split(',').filter { it.isNotBlank() },
            pop = a.optInt(4, 9999), trend = a.optInt(5, 9999),
            added = a.optString(6), axes = a.optString(7)
        )
    }
}
