package com.dorviren.jointo

import com.dorviren.jointo.gfx.Canvas
import com.dorviren.jointo.gfx.RectF
import org.json.JSONArray
import org.json.JSONObject

/** Grafik ↔ canvas köprüsü: yeni şema, eski {values,type} JSON'u ve önizleme
 *  açılış animasyonuyla (progress) tek noktadan çizer. Önizleme ve dışa
 *  aktarımda görünüm birebir aynıdır — ayrı kopyalar yoktur. */
object DocChartLink {

    /** Yeni şemayı çöz; yoksa eski {values,type} JSON'unu yeni modele köprüle. */
    fun specOf(o: JSONObject): ChartSpec? {
        // A "data" key marks the new schema; anything else is read as old {values,type}, and an
        // unknown type falls back to BAR.
        if (o.has("data")) return ChartSpec.fromJson(o)
        val type = ChartType.of(o.optString("type")) ?: ChartType.BAR
        val vals: JSONArray? = o.optJSONArray("values")
        val title = o.optString("title")
        if (vals == null || vals.length() == 0) return ChartSpec.create(type, title = title)
        val rows = (0 until vals.length()).map {
            // Old values become one series with rows labelled 1, 2, 3…; a value that is not a
            // number reads as 0.
            ChartRow((it + 1).toString(), mutableListOf(vals.optDouble(it, 0.0)))
        }.toMutableList()
        val name = title.ifBlank { td("Değer") }
        return ChartSpec.create(type, ChartData(mutableListOf(name), rows), title)
    }

    /** Açılıştaki çizim ilerlemesi (0..1). Önizleme zaman damgalarıyla
     *  değiştirir; dışa aktarım 1 (nihai) kullanır. [CANON] referans alanı
     *  tüm yazı/çizgi oranlarını sabitler. */
    const val CANON = 1000f
    val progress = ThreadLocal.withInitial { 1f }

    fun render(js: JSONObject, sink: DocSink, x: Float, y: Float, w: Float, h: Float): Boolean {
        // For a side under 1 or an unreadable spec, nothing is drawn and false is returned.
        if (w < 1f || h < 1f) return false
        val spec = runCatching { specOf(js) }.getOrNull() ?: return false
        // referans alanında çiz: her küçük-çekim koşulu (tick atlama / eğim)
        // küçük öğelerde de önizleme ile aynı kararı üretir ⇒ piksel-doğru
        val k = CANON / maxOf(w, h) // öğe → referans büyütme
        sink.custom(x, y, w, h,
            skia = { c, s ->
                val t = progress.get() ?: 1f
                c.translate(x * s, y * s); c.scale(s / k, s / k)
                ChartRender.draw(Canvas(c), spec, RectF(0f, 0f, w * k, h * k), t)
            },
            vector = { s -> ChartVector.emit(spec, s, x, y, w, h) },
        )
        return true
    }

    /** Yeni öğe için varsayılan şema. */
    fun defaultSpec(type: ChartType = ChartType.BAR, accent: Int? = null): JSONObject {
        val spec = ChartSpec.create(type)
        if (accent != null) spec.colors = listOf(accent) + ChartPalette.FELT.colors().drop(1)
        return spec.toJson()
    }
}
