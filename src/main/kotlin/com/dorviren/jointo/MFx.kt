package com.dorviren.jointo

import org.json.JSONObject

/**
 * Parámetros de efectos. `active` indica si al menos uno
 * está por encima de su valor neutro.
 */
class MFx(
    var reverb: Float = 0f,                 // 0..1  wet del reverb
    var delay: Float = 0f,                  // 0..1  wet del delay
    var delayBeats: Float = 0.75f,          // tiempo del delay en beats (0.125 ... 4)
    var feedback: Float = 0.35f,            // 0..0.95
    var lowpass: Float = 1f,                // 0..1 apertura del filtro pasa-bajos
    var highpass: Float = 0f,               // 0..1 apertura del pasa-altos
    var comp: Float = 0f,                   // 0..1 intensidad del compresor
    var limiter: Boolean = false,           // limitador
    val extra: JSONObject = JSONObject(),
    // Parámetros avanzados de compresión. null = sin valor propio (no se escribe en el JSON).
    var compThreshold: Float? = null,       // dB (-60..0)
    var compRatio: Float? = null,           // 1..20
    var compMakeup: Float? = null           // dB ganancia de salida (-12..24)
) {
    /**
     * Only reverb, delay, filters, comp and limiter count. The small margins on lowpass and
     * highpass absorb float noise around the neutral 1 and 0.
     */
    val active: Boolean
        get() = reverb > 0f || delay > 0f || lowpass < 0.999f || highpass > 0.001f ||
                comp > 0f || limiter

    /**
     * The copy of extra goes first, so unknown keys survive and the keys set here overwrite
     * theirs. Null compression params are not written here.
     */
    fun toJson(): JSONObject = copyObj(extra).also {
        it.put("reverb", j(reverb)); it.put("delay", j(delay))
        it.put("delayBeats", j(delayBeats)); it.put("feedback", j(feedback))
        it.put("lowpass", j(lowpass)); it.put("highpass", j(highpass))
        it.put("comp", j(comp)); it.put("limiter", limiter)
        compThreshold?.let { v -> it.put("compThreshold", j(v)) }
        compRatio?.let { v -> it.put("compRatio", j(v)) }
        compMakeup?.let { v -> it.put("compMakeup", j(v)) }
    }

    fun copy(): MFx = MFx(
        reverb, delay, delayBeats, feedback, lowpass, highpass, comp, limiter,
        copyObj(extra), compThreshold, compRatio, compMakeup
    )

    companion object {
        // A null object yields all defaults. Out-of-range values are clamped (delayBeats 8 becomes
        // 4, feedback 1.2 becomes 0.95), and the parsed object itself is kept as extra.
        // Compression params stay null unless their key is present.
        fun from(o: JSONObject?): MFx = if (o == null) MFx() else MFx(
            reverb = o.optDouble("reverb", 0.0).toFloat().coerceIn(0f, 1f),
            delay = o.optDouble("delay", 0.0).toFloat().coerceIn(0f, 1f),
            delayBeats = o.optDouble("delayBeats", 0.75).toFloat().coerceIn(0.125f, 4f),
            feedback = o.optDouble("feedback", 0.35).toFloat().coerceIn(0f, 0.95f),
            lowpass = o.optDouble("lowpass", 1.0).toFloat().coerceIn(0f, 1f),
            highpass = o.optDouble("highpass", 0.0).toFloat().coerceIn(0f, 1f),
            comp = o.optDouble("comp", 0.0).toFloat().coerceIn(0f, 1f),
            limiter = o.optBoolean("limiter", false), extra = o,
            compThreshold = if (o.has("compThreshold")) o.optDouble("compThreshold").toFloat()
                .coerceIn(-60f, 0f) else null,
            compRatio = if (o.has("compRatio")) o.optDouble("compRatio").toFloat()
                .coerceIn(1f, 20f) else null,
            compMakeup = if (o.has("compMakeup")) o.optDouble("compMakeup").toFloat()
                .coerceIn(-12f, 24f) else null
        )
    }
}
