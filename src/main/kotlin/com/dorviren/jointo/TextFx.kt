package com.dorviren.jointo

import org.json.JSONObject
import kotlin.math.max

// Efekty textu.
//
// Každý efekt je nullable: zapnutý efekt = hodnota != null, vypnutý = null.
// Barvy jsou Int (ARGB).
class TextFx(
    var shadow: FxShadow? = null,
    var outline: FxLine? = null,
    var stitch: FxLine? = null,
    var band: FxBand? = null,
    var neon: FxGlow? = null,
    var arc: Float = 0f
) {
    // Neznámá top-level pole z JSON; zachovají se a propíšou se zpět při serializaci.
    var extra: JSONObject? = null

    /**
     * Extra does not count here. Arc 0 counts as no effect.
     */
    val isEmpty get() = shadow == null && outline == null && stitch == null &&
        band == null && neon == null && arc == 0f

    /** Kopie; extra se kopíruje hluboce. */
    fun copy(): TextFx = TextFx(shadow, outline, stitch, band, neon, arc).also { f ->
        extra?.let { f.extra = JSONObject(it.toString()) }
    }

    /** Klíč stylu. */
    fun key(): String = "$shadow|$outline|$stitch|$band|$neon|$arc"

    /**
     * Sloučení: non-null složka z `o` přebije vlastní, chybějící se dědí.
     * `extra` se nepřenáší.
     */
    fun mergedWith(o: TextFx?): TextFx {
        // Returns this itself, not a copy, so changing the result also changes the receiver.
        if (o == null) return this
        // An arc of 0 in o counts as unset, so a merge can never reset a non-zero arc to 0. The
        // result has no extra.
        return TextFx(
            shadow = o.shadow ?: shadow,
            outline = o.outline ?: outline,
            stitch = o.stitch ?: stitch,
            band = o.band ?: band,
            neon = o.neon ?: neon,
            arc = if (o.arc != 0f) o.arc else arc
        )
    }

    // ---- JSON pomocníky -------------------

    /** Zaokrouhlení na 2 desetinná místa. */
    private fun toJsonRound(v: Float): Double = Math.round(v * 100.0) / 100.0

    /** TextFx → JSONObject; vypnuté (null) efekty se vynechají. */
    fun toJson(): JSONObject {
        val j = JSONObject()
        // Nejdřív extra, aby je známé klíče níže přepsaly.
        extra?.let { e -> e.keys().forEach { j.put(it, e.get(it)) } }
        // Numbers are rounded to 2 places, so 6.456 becomes 6.46.
        shadow?.let { s ->
            j.put("shadow", JSONObject()
                .put("c", s.c)
                .put("blur", toJsonRound(s.blur))
                .put("dx", toJsonRound(s.dx))
                .put("dy", toJsonRound(s.dy)))
        }
        outline?.let { o ->
            j.put("outline", JSONObject()
                .put("c", o.c)
                .put("w", toJsonRound(o.w)))
        }
        stitch?.let { s ->
            j.put("stitch", JSONObject()
                .put("c", s.c)
                .put("w", toJsonRound(s.w)))
        }
        band?.let { b ->
            j.put("band", JSONObject()
                .put("c", b.c)
                .put("pad", toJsonRound(b.pad)))
        }
        neon?.let { n ->
            j.put("neon", JSONObject()
                .put("c", n.c)
                .put("blur", toJsonRound(n.blur)))
        }
        // Arc 0 is left out, and fromJson reads a missing arc as 0.
        if (arc != 0f) j.put("arc", toJsonRound(arc))
        return j
    }

    companion object {
        // Známé klíče – vše ostatní jde do extra.
        private val KNOWN = setOf("shadow", "outline", "stitch", "band", "neon", "arc")

        /** Číslo z JSON; NaN nebo nekonečno dá výchozí hodnotu. */
        private fun fromJsonF(j: JSONObject, k: String, d: Float): Float {
            // A missing key gives d. Only NaN and infinity are caught below.
            val v = j.optDouble(k, d.toDouble()).toFloat()
            return if (v.isNaN() || v.isInfinite()) d else v
        }

        /** JSONObject → TextFx. Null vstup = null. */
        fun fromJson(o: JSONObject?): TextFx? {
            if (o == null) return null
            val shadow = o.optJSONObject("shadow")?.let {
                // Blur is clamped to 0..400. Dx and dy have no bounds.
                FxShadow(
                    it.optInt("c", 0x66000000),
                    fromJsonF(it, "blur", 6f).coerceIn(0f, 400f),
                    fromJsonF(it, "dx", 0f),
                    fromJsonF(it, "dy", 4f)
                )
            }
            val outline = o.optJSONObject("outline")?.let {
                FxLine(it.optInt("c", 0xFF000000.toInt()), fromJsonF(it, "w", 4f).coerceIn(0f, 200f))
            }
            val stitch = o.optJSONObject("stitch")?.let {
                FxLine(it.optInt("c", 0xFFFFFFFF.toInt()), fromJsonF(it, "w", 3f).coerceIn(0f, 200f))
            }
            val band = o.optJSONObject("band")?.let {
                FxBand(it.optInt("c", 0xFFFFFFFF.toInt()), fromJsonF(it, "pad", 10f).coerceIn(0f, 400f))
            }
            val neon = o.optJSONObject("neon")?.let {
                FxGlow(it.optInt("c", 0xFFFF5CAA.toInt()), fromJsonF(it, "blur", 12f).coerceIn(0f, 400f))
            }
            // Arc is not clamped. Only NaN or infinity fall back to 0.
            val arc = fromJsonF(o, "arc", 0f)
            val fx = TextFx(shadow, outline, stitch, band, neon, arc)
            val rest = JSONObject()
            // Unknown top-level keys are kept in extra, so toJson writes them back and they
            // survive a round trip.
            o.keys().forEach { if (it !in KNOWN) rest.put(it, o.get(it)) }
            // Extra stays null when there are no unknown keys, so toJson adds nothing.
            if (rest.length() > 0) fx.extra = rest
            return fx
        }

        // ---- Výchozí hodnoty odvozené od velikosti písma -----
        fun defShadow(size: Float) = FxShadow(0x73000000, size * 0.12f, size * 0.04f, size * 0.07f)
        /**
         * For size 40, the width is 40 × 0.07 = 2.8.
         */
        fun defOutline(size: Float, color: Int = 0xFF1F1B2E.toInt()) = FxLine(color, size * 0.07f)
        fun defStitch(size: Float) = FxLine(0xFFFFF1E6.toInt(), size * 0.05f)
        fun defBand(size: Float, color: Int = 0xFFFFD84D.toInt()) = FxBand(color, size * 0.22f)
        fun defNeon(size: Float, color: Int = 0xFFFF5CAA.toInt()) = FxGlow(color, size * 0.30f)

        // Výchozí oblouk podle šířky textu, nejméně 40.
        fun defArc(textW: Float) = max(40f, textW * 0.8f)
    }
}
