/*
 * Holds one page's size, background and elements and, for pages taken from a PDF, a source
 * reference plus erased rectangles and hidden embedded images; it converts the page to and from
 * JSON. toJson writes optional fields only when they carry information: the PDF reference when
 * both indices are set, rotation when nonzero, erase and hideImgs when non-empty, and slide when
 * not empty. fromJson falls back to defaults for any missing field, so the two round-trip, and
 * copy relies on that round trip.
 */
package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

/** Bir sayfa: ölçü + arka plan + öğeler + (PDF sayfasıysa) kaynak referansı. */
class DocPage(
    var wMm: Float = 210f,
    var hMm: Float = 297f,
) {
    var id: String = docId("p")
    val elements = mutableListOf<DocElement>()
    var bg: Int = -1
    /** PDF sayfası ise kaynak belge sırası; değilse -1. */
    var pdfSrc: Int = -1
    var pdfIndex: Int = -1
    /** Sayfa döndürmesi; 0 ise JSON'a yazılmaz. */
    var rotation: Int = 0
    /** Sunum ayarı; boşsa JSON'a yazılmaz. */
    var slide: SlideMeta? = null
    /** PDF sayfasında silinen dikdörtgenler, her biri 4 değer [x1,y1,x2,y2]. */
    val erase = mutableListOf<FloatArray>()
    /** PDF sayfasında gizlenen gömülü resim sıraları. */
    val hideImgs = mutableListOf<Int>()

    val landscape: Boolean get() = wMm > hMm
    /**
     * A page counts as PDF only when both pdfSrc and pdfIndex are non-negative, and toJson writes
     * the reference only in that case.
     */
    val isPdf: Boolean get() = pdfSrc >= 0 && pdfIndex >= 0
    /**
     * Erase rectangles or hidden images on a non-PDF page do not make this true.
     */
    val pdfEdited: Boolean get() = isPdf && (erase.isNotEmpty() || hideImgs.isNotEmpty())

    fun toJson(): JSONObject {
        val o = JSONObject().put("id", id).put("w", wMm).put("h", hMm).putColor("bg", bg)
        val a = JSONArray()
        elements.forEach { a.put(it.toJson()) }
        o.put("elements", a)
        if (isPdf) o.put("pdfSrc", pdfSrc).put("pdfIndex", pdfIndex)
        if (rotation != 0) o.put("rotation", rotation)
        // Each coordinate keeps two decimals, e.g. 10.126 becomes round(1012.6)=1013, then 10.13.
        if (erase.isNotEmpty()) {
            o.put("erase", JSONArray().apply {
                // 2 ondalığa yuvarla.
                erase.forEach { put(JSONArray(it.map { v -> Math.round(v * 100f) / 100.0 })) }
            })
        }
        if (hideImgs.isNotEmpty()) o.put("hideImgs", JSONArray(hideImgs))
        slide?.takeUnless { it.isEmpty }?.let { o.put("slide", it.toJson()) }
        return o
    }

    /** JSON üzerinden kopya; [fresh] ise sayfa ve öğe id'leri yenilenir. */
    fun copy(fresh: Boolean = true): DocPage = fromJson(toJson()).also {
        // With fresh false, the copy keeps the source's page and element ids.
        if (fresh) {
            it.id = docId("p")
            it.elements.forEach { e -> e.id = docId("e") }
        }
    }

    companion object {
        fun fromJson(o: JSONObject): DocPage {
            val p = DocPage(wMm = o.f("w", 210f), hMm = o.f("h", 297f))
            // A missing id keeps the new one the constructor generated.
            p.id = o.optString("id", p.id)
            p.bg = o.color("bg") ?: p.bg
            p.pdfSrc = o.optInt("pdfSrc", -1)
            p.pdfIndex = o.optInt("pdfIndex", -1)
            p.rotation = o.optInt("rotation", 0)
            p.slide = SlideMeta.fromJson(o.optJSONObject("slide"))
            // Rows that are not arrays of exactly four values are skipped, and a non-numeric value
            // inside a row reads as NaN.
            o.optJSONArray("erase")?.let { a ->
                for (i in 0 until a.length()) a.optJSONArray(i)?.takeIf { r -> r.length() == 4 }?.let { r ->
                    p.erase.add(FloatArray(4) { k -> r.optDouble(k).toFloat() })
                }
            }
            o.optJSONArray("hideImgs")?.let { a -> for (i in 0 until a.length()) p.hideImgs.add(a.optInt(i)) }
            // getJSONObject throws if an entry is not an object, unlike the lenient reads above.
            o.optJSONArray("elements")?.let { a ->
                for (i in 0 until a.length()) p.elements.add(DocElement.fromJson(a.getJSONObject(i)))
            }
            return p
        }
    }
}
