/*
 * Converts effects and scene lighting to and from org.json objects. Writers round floats to four
 * decimals and write every field, except screen, which is written only when true. Readers fill
 * absent fields from the effect catalog or from fixed constants, so partial or older JSON still
 * loads. Missing ids are replaced with fresh ones.
 */
package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

/** Effekte + Beleuchtung ⇄ JSON. */
object FxJson {
    /** Auf 4 Nachkommastellen runden (kompakteres JSON). */
    private fun f4(v: Float) = Math.round(v * 10000.0) / 10000.0

    /**
     * A screen value left out because it was false reads back as false in effectFrom.
     */
    fun effectJson(e: Effect): JSONObject = JSONObject()
        .put("id", e.id).put("kind", e.kind).put("x", f4(e.x)).put("y", f4(e.y))
        .put("w", f4(e.w)).put("h", f4(e.h))
        .put("start", f4(e.start)).put("end", f4(e.end)).put("rate", f4(e.rate))
        .put("speed", f4(e.speed)).put("size", f4(e.size)).put("life", f4(e.life))
        .put("angle", f4(e.angle)).put("spread", f4(e.spread)).put("gravity", f4(e.gravity))
        .put("wind", f4(e.wind)).put("tint", e.tint).put("glow", f4(e.glow)).put("seed", e.seed)
        .put("amp", f4(e.amp)).put("freq", f4(e.freq)).apply { if (e.screen) put("screen", true) }

    /** Tolerant ggü. fehlenden/legacy Feldern (Defaults aus dem Katalog). projectEnd → Default‑end. */
    fun effectFrom(o: JSONObject, projectEnd: Float): Effect? {
        // A missing or empty kind yields null, so the caller gets no effect for that entry.
        val kind = o.optString("kind", ""); if (kind.isEmpty()) return null
        val id = o.optString("id", "").ifEmpty { Effect.newId() }
        // d is null for an unknown kind, and then the literal fallbacks apply, e.g. y 0.5 and rate
        // 10.
        val d = FxKind.of(kind)
        // An explicit JSON null counts as missing. A non-numeric value also yields def through
        // optDouble.
        fun f(k: String, def: Float) = if (o.has(k) && !o.isNull(k)) o.optDouble(k, def.toDouble()).toFloat() else def
        // The arguments are positional and must follow Effect's constructor order. A seed that is
        // absent comes from id.hashCode(), so the same id gives the same seed on every load. Tint
        // is read as a long and cut to Int, so negative ARGB ints round-trip.
        return Effect(
            id, kind,
            f("x", 0.5f), f("y", d?.y ?: 0.5f), f("w", d?.w ?: 0.5f), f("h", d?.h ?: 0.5f),
            f("start", 0f), f("end", projectEnd),
            f("rate", d?.rate ?: 10f), f("speed", 1f), f("size", 1f), f("life", d?.life ?: 1f),
            f("angle", d?.angle ?: -90f), f("spread", d?.spread ?: 30f), f("gravity", d?.gravity ?: 0f),
            f("wind", 0f),
            if (o.has("tint")) o.optLong("tint", 0).toInt() else 0,
            f("glow", d?.glow ?: 0f),
            if (o.has("seed") && !o.isNull("seed")) o.optLong("seed").toInt() else id.hashCode(),
            f("amp", 24f), f("freq", 9f),
            o.optBoolean("screen", false),                         // Default aus
        )
    }

    /**
     * Lights are written in list order, and sceneFrom reads them back in that order.
     */
    fun sceneJson(s: SceneLight): JSONObject {
        val arr = JSONArray()
        for (l in s.lights) arr.put(JSONObject()
            .put("id", l.id).put("kind", l.kind).put("x", f4(l.x)).put("y", f4(l.y))
            .put("r", f4(l.r)).put("color", l.color).put("intensity", f4(l.intensity))
            .put("angle", f4(l.angle)).put("cone", f4(l.cone))
            .put("start", f4(l.start)).put("end", f4(l.end)))
        return JSONObject()
            .put("mood", s.mood).put("strength", f4(s.strength)).put("vignette", f4(s.vignette))
            .put("shadows", s.shadows).put("lights", arr)
    }

    fun sceneFrom(o: JSONObject?): SceneLight {
        // Null input yields a default SceneLight. A missing lights array yields an empty list.
        if (o == null) return SceneLight()
        val arr = o.optJSONArray("lights")
        val lights = ArrayList<Light>()
        if (arr != null) for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped, not failed on.
            val l = arr.optJSONObject(i) ?: continue
            // The default color 0xFFFFE2A8 is larger than Int.MAX_VALUE, so it is read as a long
            // and toInt keeps the same ARGB bits as a negative Int. The default end is 999.
            val lid = l.optString("id", ""); lights += Light(
                if (lid.isEmpty()) Light.newId() else lid, l.optString("kind", "point"),
                l.optDouble("x", 0.5).toFloat(), l.optDouble("y", 0.3).toFloat(),
                l.optDouble("r", 0.35).toFloat(), l.optLong("color", 0xFFFFE2A8L).toInt(),
                l.optDouble("intensity", 1.0).toFloat(), l.optDouble("angle", 90.0).toFloat(),
                l.optDouble("cone", 50.0).toFloat(), l.optDouble("start", 0.0).toFloat(),
                l.optDouble("end", 999.0).toFloat())
        }
        // Mood defaults to "none", strength to 1, vignette to 0 and shadows to off.
        return SceneLight(o.optString("mood", "none"), o.optDouble("strength", 1.0).toFloat(),
            o.optDouble("vignette", 0.0).toFloat(), o.optBoolean("shadows", false), lights)
    }
}
