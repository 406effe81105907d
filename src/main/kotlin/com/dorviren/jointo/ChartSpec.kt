/*
 * Holds every setting of one chart and turns it into JSON with short keys, writing most fields
 * only when they differ from their defaults. fromJson reads that form back, and missing or invalid
 * values fall back to defaults. Keys it does not recognise are kept in extra. toJson writes those
 * keys first, so a known field with the same name overwrites them. hash digests the toJson output,
 * so any change to a serialised field changes it. create builds a new spec from a type, filled
 * with sample data when none is given.
 */
package com.dorviren.jointo

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bir grafiğin tüm ayarlarını taşıyan değer nesnesi; JSON'a serileştirilir.
 */
class ChartSpec(
    var type: ChartType = ChartType.BAR,
    var data: ChartData = ChartData.sample(type),
    var title: String = "",
    var xTitle: String = "",
    var yTitle: String = "",
    var legend: Boolean = true,
    var values: Boolean = true,        // değer etiketleri
    var grid: Boolean = true,
    var fmt: NumFmt = NumFmt(),        // sayı biçimi ayarı
    var palette: ChartPalette = ChartPalette.FELT,
    var colors: List<Int>? = null,     // null → palet
    var style: ChartStyle = ChartStyle.FELT,
    var texture: Boolean = true,
    var bg: Int = 0xFFFFFBF4.toInt(),
    var ink: Int = 0xFF2B2140.toInt(),
    var lang: String = I18n.lang.code, // etiket dili
    var target: Double = Double.NaN,   // hedef çizgisi (NaN → yok)
    var yMin: Double = Double.NaN,     // Y ekseni aralığı (NaN → otomatik)
    var yMax: Double = Double.NaN,
) {
    /** JSON'daki bilinmeyen alanlar; toJson'da aynen geri yazılır. */
    var extra: JSONObject? = null

    /** Derin kopya. */
    fun copy(): ChartSpec = ChartSpec(
        type, data.copy(), title, xTitle, yTitle, legend, values, grid, fmt.copy(),
        palette, colors?.toList(), style, texture, bg, ink, lang, target, yMin, yMax,
    ).also { c -> c.extra = extra?.let { JSONObject(it.toString()) } }

    /** i. diziye düşen renk — özel renk listesi yoksa paletten (dönerek). */
    fun color(i: Int): Int {
        // A custom colour wins only at indexes the list actually has; with two custom colours,
        // index 3 falls through to the palette.
        colors?.getOrNull(i)?.let { return it }
        val p = palette.colors()
        // floorMod keeps the index in range even when it is negative: with five palette colours,
        // i=7 gives 2 and i=-1 gives 4.
        return p[Math.floorMod(i, p.size)]
    }

    fun format(v: Double): String = fmt.format(v, lang)

    fun toJson(): JSONObject = JSONObject().apply {
        // Önce bilinmeyen ham alanlar, üstüne bilinen alanlar.
        extra?.keys()?.forEach { k -> put(k, extra!!.get(k)) }
        // fromJson never reads this marker, but it is in KNOWN, so it does not end up in extra.
        put("v", 1)
        put("type", type.key)
        put("data", data.toJson())
        // Each of these is written only when it differs from the default fromJson uses, so a
        // missing key reads back as the same value.
        if (title.isNotEmpty()) put("title", title)
        if (xTitle.isNotEmpty()) put("xt", xTitle)
        if (yTitle.isNotEmpty()) put("yt", yTitle)
        if (!legend) put("legend", false)
        if (!values) put("labels", false)
        if (!grid) put("grid", false)
        val f = fmt.toJson()
        if (f.length() > 0) put("fmt", f)
        put("pal", palette.key)
        colors?.let { list -> put("colors", JSONArray().also { a -> list.forEach { a.put(hex(it)) } }) }
        put("style", style.key)
        if (!texture) put("tex", false)
        put("bg", hex(bg))
        put("ink", hex(ink))
        put("lang", lang)
        // NaN means "unset" and is left out, since org.json refuses NaN in put.
        if (!target.isNaN()) put("target", target)
        if (!yMin.isNaN()) put("ymin", yMin)
        if (!yMax.isNaN()) put("ymax", yMax)
    }

    /** Mevcut spec'in içerik özeti (JSON'un SHA-1 özetinin ilk 8 baytı, hex). */
    fun hash(): String {
        val md = MessageDigest.getInstance("SHA-1")
        // Kotlin's toByteArray uses UTF-8, so the digest depends only on the JSON text.
        val bytes = md.digest(toJson().toString().toByteArray())
        // Eight of the 20 SHA-1 bytes, each as two lowercase hex digits, give a 16-character
        // string; %x prints negative bytes as their unsigned value.
        return bytes.take(8).joinToString("") { String.format("%02x", it) }
    }

    companion object {
        /**
         * Always eight uppercase digits including alpha, e.g. 0xFF2B2140 becomes "#FF2B2140".
         */
        fun hex(c: Int): String = String.format("#%08X", c)

        fun parseColor(s: String?): Int? {
            val h = s?.trim()?.removePrefix("#") ?: return null
            if (h.length != 6 && h.length != 8) return null
            if (!h.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) return null
            // toInt keeps the low 32 bits, so "80FF0000" becomes a negative Int with alpha 0x80,
            // and six digits get full alpha: "2B2140" becomes 0xFF2B2140.
            val v = h.toLong(16).toInt()
            return if (h.length == 6) v or 0xFF000000.toInt() else v
        }

        /**
         * optString gives "" for a missing key, which fails the length check, so def is returned.
         */
        private fun col(o: JSONObject, k: String, def: Int): Int = parseColor(o.optString(k, "")) ?: def

        /** Bu kaba ait anahtarlar; diğerleri [extra]'ya gider. */
        private val KNOWN = setOf(
            "v", "type", "data", "title", "xt", "yt", "legend", "labels", "grid",
            "fmt", "pal", "colors", "style", "tex", "bg", "ink", "lang",
            "target", "ymin", "ymax",
        )

        fun fromJson(o: JSONObject?): ChartSpec? {
            if (o == null) return null
            // An unknown or missing type rejects the whole object, while every other field falls
            // back to a default.
            val type = ChartType.of(o.optString("type")) ?: return null
            return ChartSpec(
                type = type,
                data = ChartData.fromJson(o.optJSONObject("data")),
                title = o.optString("title", ""),
                xTitle = o.optString("xt", ""),
                yTitle = o.optString("yt", ""),
                legend = o.optBoolean("legend", true),
                values = o.optBoolean("labels", true),
                grid = o.optBoolean("grid", true),
                fmt = NumFmt.fromJson(o.optJSONObject("fmt")),
                palette = ChartPalette.of(o.optString("pal")) ?: ChartPalette.FELT,
                colors = o.optJSONArray("colors")?.let { a ->
                    (0 until a.length()).mapNotNull { parseColor(a.optString(it)) }
                },
                style = ChartStyle.of(o.optString("style")) ?: ChartStyle.FELT,
                texture = o.optBoolean("tex", true),
                bg = if (o.has("bg")) col(o, "bg", 0) else 0xFFFFFBF4.toInt(),
                ink = col(o, "ink", 0xFF2B2140.toInt()),
                lang = o.optString("lang", "tr").let { code -> Lang.entries.find { it.code == code }?.code ?: "tr" },
                target = o.optDouble("target", Double.NaN),
                yMin = o.optDouble("ymin", Double.NaN),
                yMax = o.optDouble("ymax", Double.NaN),
            ).also { s ->
                // bilinmeyen ham alanları = bilinen kümede olmayanların kümesi
                val ex = JSONObject()
                o.keys().forEach { k -> if (k !in KNOWN) ex.put(k, o.get(k)) }
                if (ex.length() > 0) s.extra = ex
            }
        }

        /** Tür için örnek verili yeni grafik; ilerleme ve gösterge türlerinde yüzde biçimi kullanılır. */
        fun create(t: ChartType, data: ChartData? = null, title: String = ""): ChartSpec =
            ChartSpec(t, (data?.copy()?.normalize() ?: ChartData.sample(t)), title).also {
                // Progress and gauge charts get percent formatting; other types keep the default
                // NumFmt.
                if (t == ChartType.PROGRESS || t == ChartType.GAUGE) it.fmt = NumFmt(percent = true)
            }
    }
}
