package com.dorviren.jointo

import org.json.JSONObject

/** Kamera takip ayarları. */
class CamFollow(
    var g: Int,
    var st: Float,
    var en: Float,
    var sm: Float = 0.35f,
    var dzx: Float = 0.20f,
    var dzy: Float = 0.15f,
    var lx: Boolean = false,
    var ly: Boolean = true,
    // NaN = değer verilmemiş.
    var z: Float = Float.NaN,
    var ox: Float = 0f,
    var oy: Float = 0f,
    var lead: Float = 0.15f,
    var bl: Float = 0.4f,
    var gs: IntArray = intArrayOf(),
    var az: Float = 0f,
) {
    // Serbest ek alanlar (JSON).
    var extra: org.json.JSONObject? = null

    // Derin kopya: gs ve extra da kopyalanır.
    fun copyFollow(): CamFollow = CamFollow(g, st, en, sm, dzx, dzy, lx, ly, z, ox, oy, lead, bl, gs.copyOf(), az).also {
        // extra da kopyalanır.
        extra?.let { e -> it.extra = org.json.JSONObject(e.toString()) }
    }
}
