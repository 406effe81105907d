package com.dorviren.jointo

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * A document annotation (highlight, underline, note, stamp, ...). Always
 * pinned; [quads], [strokes] and [pts] hold its geometry.
 */
class DocAnnot(var kind: AnnotKind = AnnotKind.HIGHLIGHT)
    : DocElement() {
    override val type = "annot"
    var color = 0xFFFFD400.toInt()          // ARGB — highlight yellow
    var fill: Int? = null                   // optional fill color
    var width = 1.5f                        // stroke width
    var contents = ""                       // note / comment text
    var text = ""                           // displayed text
    var author = ""
    var created: Long = System.currentTimeMillis()
    var modified: Long = created
    var fontSize = 12f
    /**
     * STAMP — the [StampKind] key; the display text lives in [text], which
     * is set at creation in the document language.
     */
    var stamp = "approved"
    var stampDate = true
    var quads: MutableList<FloatArray> = mutableListOf()
    var strokes: MutableList<FloatArray> = mutableListOf()
    var pts: FloatArray = floatArrayOf()

    init { pinned = true }

    override fun writeBody(json: JSONObject) {
        json.put("kind", kind.key)
            .put("color", hexColor(color))
            .put("width", width.toDouble())
            .put("created", created).put("modified", modified)
        fill?.let { json.put("fill", hexColor(it)) }
        if (contents.isNotEmpty()) json.put("contents", contents)
        if (text.isNotEmpty()) json.put("text", text)
        if (author.isNotEmpty()) json.put("author", author)
        // Written only when it differs from 12, which matches the 12.0 default on read.
        if (fontSize != 12f) json.put("fontSize", fontSize.toDouble())
        // Stamp fields are written only for STAMP; on read, other kinds get "approved" and true.
        if (kind == AnnotKind.STAMP)
            json.put("stamp", stamp).put("stampDate", stampDate)
        if (quads.isNotEmpty()) json.put("quads", quads.toJsonArray())
        if (strokes.isNotEmpty()) json.put("strokes", strokes.toJsonArray())
        // coordinates are rounded to 4 decimals
        if (pts.isNotEmpty()) json.put("pts", JSONArray(pts.map { Math.round(it * 10000f) / 10000.0 }))
    }

    /**
     * Contents take precedence over text; the result is empty when both are blank.
     */
    val summary: String get() = when {
        contents.isNotBlank() -> contents
        text.isNotBlank() -> text
        else -> ""
    }

    private fun MutableList<FloatArray>.toJsonArray(): JSONArray {
        val outer = JSONArray()
        // Rounding to 4 decimals, e.g. 0.123456 → 1234.56 → 1235 → 0.1235.
        for (group in this) outer.put(JSONArray(group.map { Math.round(it * 10000f) / 10000.0 }))
        return outer
    }

    companion object {
        fun read(json: JSONObject): DocAnnot {
            // An unknown or missing kind falls back to HIGHLIGHT.
            val kind = AnnotKind.byKey(json.optString("kind"))
                ?: AnnotKind.HIGHLIGHT
            return DocAnnot(kind).apply {
                // An unparseable or missing color keeps the kind's constructor default.
                color = parseColor(json.optString("color")) ?: color
                fill = parseColor(json.optString("fill", ""))
                width = json.optDouble("width", 1.5).toFloat()
                contents = json.optString("contents")
                text = json.optString("text")
                author = json.optString("author")
                created = json.optLong("created", created)
                // The missing-key default is the already-read created value, so this must stay
                // after the created line.
                modified = json.optLong("modified", created)
                fontSize = json.optDouble("fontSize", 12.0).toFloat()
                stamp = json.optString("stamp", "approved")
                stampDate = json.optBoolean("stampDate", true)
                quads = json.optJSONArray("quads").toGroups()
                strokes = json.optJSONArray("strokes").toGroups()
                pts = json.optJSONArray("pts")?.let { p ->
                    FloatArray(p.length()) { p.optDouble(it).toFloat() }
                } ?: floatArrayOf()
            }
        }

        /** Default annotation color per kind. */
        fun defaultColor(k: AnnotKind): Int = when (k) {
            AnnotKind.HIGHLIGHT -> 0xFFFFD400.toInt()   // yellow
            AnnotKind.UNDERLINE -> 0xFF2BB673.toInt()   // green
            AnnotKind.STRIKE    -> 0xFFE53935.toInt()   // red
            AnnotKind.NOTE      -> 0xFFFFC93C.toInt()   // sticky yellow
            AnnotKind.TEXTBOX, AnnotKind.CALLOUT -> 0xFF1F1B2E.toInt()
            AnnotKind.STAMP -> 0xFF1E8E4E.toInt()           // approval green
            else -> 0xFFE53935.toInt()
        }

        /**
         * Annotation author name: the "pdf.author" preference when set and
         * not blank, otherwise the OS account name.
         */
        fun author(): String = Prefs.of("jointo").getString("pdf.author", null)
            ?.takeIf { it.isNotBlank() }
            ?: (System.getProperty("user.name") ?: "")

        fun setAuthor(s: String) = Prefs.of("jointo").put("pdf.author", s)

        /**
         * A standard/custom STAMP with a finalized, document-language text
         * (upper case) and a frame sized to it. [date] selects the taller
         * frame that leaves room for a date.
         */
        fun stamp(kind: StampKind, lang: String, custom: String = "",
                  date: Boolean = true) = DocAnnot(AnnotKind.STAMP).apply {
            stamp = kind.key
            color = kind.color
            stampDate = date
            author = Companion.author()
            text = (if (kind == StampKind.CUSTOM)
                custom.ifBlank { td("ÖZEL") }
                else kind.text(lang)).uppercase(Locale.forLanguageTag(lang))
            // Dividing by 2.8346457 (points per millimetre) converts the measured width into
            // millimetres, and 10 more is added as margin; e.g. 170 measured gives about 60 + 10 =
            // 70.
            val w = DocFonts.width("jakarta:800", 16f,
                DocFonts.sanitize("jakarta:800", text)) / MM_PT + 10f
            // Very short texts still get a frame at least 36 wide.
            this.w = (maxOf(36f, w))
            h = if (date) 17f else 12f
        }

        private fun JSONArray?.toGroups(): MutableList<FloatArray> {
            if (this == null) return mutableListOf()
            // Every element must itself be an array, or getJSONArray throws JSONException.
            return (0 until length()).map { i ->
                val g = getJSONArray(i)
                FloatArray(g.length()) { g.optDouble(it).toFloat() }
            }.toMutableList()
        }
    }
}
