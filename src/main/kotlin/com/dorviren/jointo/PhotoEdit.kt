package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

/**
 * Non-destructive edit state for one photo.
 *
 * Geometric part:
 * • crop          – normalized rect (l,t,r,b), each edge in 0..1
 * • angle         – straighten rotation, -45..45
 * • rot90         – extra quarter-turns (0..3)
 * • flipH / flipV – mirror
 *
 * Adjustment part:
 * • Corrections: brightness, contrast, saturation, temperature, tint,
 *   exposure, shadows, highlights, sharpness, blur, vignette — all in
 *   -1..1, 0 = neutral (sharpness/blur/vignette are 0..1).
 * • [filter] + [intensity]: a [PhotoFilters] id applied at the given strength.
 */
data class PhotoEdit(
    val cl: Float = 0f, val ct: Float = 0f,
    val cr: Float = 1f, val cb: Float = 1f,
    val angle: Float = 0f,
    val rot90: Int = 0,
    val flipH: Boolean = false, val flipV: Boolean = false,

    val brightness: Float = 0f,
    val contrast: Float = 0f,
    val saturation: Float = 0f,
    val temperature: Float = 0f,
    val tint: Float = 0f,
    val exposure: Float = 0f,
    val shadows: Float = 0f,
    val highlights: Float = 0f,
    val sharpness: Float = 0f,
    val blur: Float = 0f,
    val vignette: Float = 0f,

    val filter: String? = null,
    val intensity: Float = 1f
) {
    val cropped get() = cl != 0f || ct != 0f || cr != 1f || cb != 1f
    /**
     * Quarter-turns count modulo 4, so 4 means no turn and -1 masks to 3.
     */
    val geometric get() = cropped || angle != 0f || (rot90 and 3) != 0 || flipH || flipV

    /** No transform, no correction, no filter — the photo is untouched. */
    val isIdentity get() = this == PhotoEdit() ||
            copy(intensity = 1f) == PhotoEdit()

    fun toJson(): JSONObject = JSONObject().apply {
        // Only a non-full-frame crop is written; a missing "crop" reads back as 0,0,1,1.
        if (cropped) put("crop", JSONArray().put(roundToThousandths(cl))
            .put(roundToThousandths(ct)).put(roundToThousandths(cr))
            .put(roundToThousandths(cb)))
        putIfNonZero("ang", angle)
        // The masked value is written, matching the `and 3` on read.
        if ((rot90 and 3) != 0) put("r90", rot90 and 3)
        if (flipH) put("fh", true)
        if (flipV) put("fv", true)
        putIfNonZero("br", brightness)
        putIfNonZero("ct", contrast)
        putIfNonZero("sat", saturation)
        putIfNonZero("tmp", temperature)
        putIfNonZero("tnt", tint)
        putIfNonZero("exp", exposure)
        putIfNonZero("sh", shadows)
        putIfNonZero("hl", highlights)
        putIfNonZero("shp", sharpness)
        putIfNonZero("blr", blur)
        putIfNonZero("vig", vignette)
        filter?.let { put("flt", it) }
        // Intensity is stored only with a filter and only when not 1, because a missing "fi" reads
        // back as 1.
        if (filter != null && intensity != 1f) put("fi", roundToThousandths(intensity))
    }

    private fun JSONObject.putIfNonZero(k: String, v: Float) {
        // Neutral values are left out; fromJson's default of 0 restores them.
        if (v != 0f) put(k, roundToThousandths(v))
    }

    companion object {
        /** Round to 3 decimals. */
        private fun roundToThousandths(v: Float): Double {
            // Rounding shortens the JSON, so a round trip can shift a value slightly; 0.12345f
            // becomes 0.123 and -0.0005f becomes -0.0.
            return Math.round(v * 1000.0) / 1000.0
        }

        fun fromJson(o: JSONObject?): PhotoEdit? {
            // Null input yields null, not an identity edit.
            if (o == null) return null
            // A crop array whose length is not 4 is treated as the full frame.
            val crop = o.optJSONArray("crop")?.let { c ->
                if (c.length() == 4) FloatArray(4) { i ->
                    // Clamp each edge to 0..1.
                    c.optDouble(i, if (i < 2) 0.0 else 1.0).toFloat().coerceIn(0f, 1f)
                } else floatArrayOf(0f, 0f, 1f, 1f)
            } ?: floatArrayOf(0f, 0f, 1f, 1f)
            // Reject a crop that's degenerate after clamping.
            val okCrop = crop[2] - crop[0] >= 0.01f && crop[3] - crop[1] >= 0.01f
            // A degenerate crop resets all four edges together to the full frame rather than
            // keeping some of them.
            return PhotoEdit(
                cl = if (okCrop) crop[0] else 0f, ct = if (okCrop) crop[1] else 0f,
                cr = if (okCrop) crop[2] else 1f, cb = if (okCrop) crop[3] else 1f,
                angle = o.fromJson("ang", 0f, -45f, 45f),
                rot90 = o.optInt("r90", 0) and 3,
                flipH = o.optBoolean("fh"), flipV = o.optBoolean("fv"),
                brightness = o.fromJson("br", 0f, -1f, 1f),
                contrast = o.fromJson("ct", 0f, -1f, 1f),
                saturation = o.fromJson("sat", 0f, -1f, 1f),
                temperature = o.fromJson("tmp", 0f, -1f, 1f),
                tint = o.fromJson("tnt", 0f, -1f, 1f),
                exposure = o.fromJson("exp", 0f, -1f, 1f),
                shadows = o.fromJson("sh", 0f, -1f, 1f),
                highlights = o.fromJson("hl", 0f, -1f, 1f),
                sharpness = o.fromJson("shp", 0f, 0f, 1f),
                blur = o.fromJson("blr", 0f, 0f, 1f),
                vignette = o.fromJson("vig", 0f, 0f, 1f),
                // Only known filter ids are kept.
                filter = o.optString("flt", "").takeIf { it.isNotEmpty() && PhotoFilters.byId(it) != null },
                intensity = o.fromJson("fi", 1f, 0f, 1f)
            )
        }

        /** Reads [k] as a float: a non-finite value falls back to [d],
         *  any other is clamped to [lo]..[hi]. */
        private fun JSONObject.fromJson(k: String, d: Float, lo: Float, hi: Float): Float {
            // A missing key gives [d]; clamping follows only for finite values.
            val v = optDouble(k, d.toDouble()).toFloat()
            return if (v.isFinite()) v.coerceIn(lo, hi) else d
        }
    }
}
