@file:JvmName("SceneModelKt")

package com.dorviren.jointo.scene3d

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

// === Model alt JSON yardımcıları ==============================================
// Küçük, ortak şekil işleri: vec3 dizisi, bilinmeyen-alan taşıma, id üretimi.

/** Üç ondalığa yuvarla — JSON'a bağımsız karşılaştırılabilir sayılar. */
internal fun r3(v: Float): Double = Math.round(v * 1000.0) / 1000.0

/** İki ondalığa yuvarla. */
internal fun r2(v: Float): Double = Math.round(v * 100.0) / 100.0

/**
 * Example: r3(1.23456f) gives 1.235.
 */
internal fun vecJson(v: Vec3): JSONArray = JSONArray()
    .put(r3(v.x)).put(r3(v.y)).put(r3(v.z))

/**
 * With fewer than three entries this returns a new copy of d, never d itself. An entry that is not
 * a number reads as NaN.
 */
internal fun vecFrom(a: JSONArray?, d: Vec3 = Vec3()): Vec3 =
    if (a == null || a.length() < 3) Vec3(d.x, d.y, d.z)
    else Vec3(a.optDouble(0).toFloat(), a.optDouble(1).toFloat(), a.optDouble(2).toFloat())

/** Tanınan anahtar kümesinin dışındakileri orijinal JSON parçası olarak döndürür. */
internal fun unknown(o: JSONObject, known: Set<String>): JSONObject? {
    val u = JSONObject()
    o.keys().forEach { k -> if (k !in known) u.put(k, o.get(k)) }
    // Null rather than an empty object, so extra stays null when every key is known.
    return if (u.length() > 0) u else null
}

/** Üstverideki bilinmeyen anahtarları geri koy (round-trip). */
internal fun JSONObject.putExtra(x: JSONObject?): JSONObject {
    x?.keys()?.forEach { k -> put(k, x.get(k)) }
    return this
}

/**
 * Takes the first 8 characters of a random UUID.
 */
fun newId(): String = UUID.randomUUID().toString().take(8)
