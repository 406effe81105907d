@file:JvmName("InstrumentKt")

package com.dorviren.jointo.instruments

import org.json.JSONObject
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

// --- JSON: güvenli okuma + derin kopya (enstrüman uygulamaları paylaşır) --------
/** Derin kopya. */
fun copyJson(o: JSONObject): JSONObject = JSONObject(o.toString())

/** Float→Double genişletmesi 0.8'i 0.800000011920929 yapar; 4 ondalığa yuvarlayarak
 * kaydedilen değerleri temiz tutar. */
fun jf(v: Float): Double = Math.round(v * 10_000.0) / 10_000.0

/** [k] anahtarındaki sayıyı Float oku; eksik ya da NaN ise [d]. */
fun f(o: JSONObject, k: String, d: Float): Float {
    // optDouble falls back to the default when the key is missing or the value is not a number. A
    // stored NaN is also replaced by the default.
    val v = o.optDouble(k, d.toDouble()).toFloat()
    return if (v.isNaN()) d else v
}

// --- Yardımcılar ---------------------------------------------------------------
/** MIDI perdesi → Hz (A4 = 69 = 440). [p] kesirli olabilir (bend/akort). */
fun midiHz(p: Float): Float = (440.0 * 2.0.pow((p - 69.0) / 12.0)).toFloat()

// --- Osilatör (band-sınırlı polyBLEP) --------------------------------------------
/** polyBLEP düzeltmesi: faz sarımında dişli sırt yerine pürüzsüz geçiş (aliasing bastır).
 * t, 0..1 faz; dt = normalize frekans (freq/sampleRate). */
fun polyBlep(t: Float, dt: Float): Float {
    return when {
        // The correction is nonzero only within one sample (dt) on either side of the phase wrap.
        t < dt -> { val x = t / dt; x + x - x * x - 1f }
        t > 1f - dt -> { val x = (t - 1f) / dt; x * x + x + x + 1f }
        else -> 0f
    }
}

/** Bir örnek anlık band-sınırlı dalga değeri (−1..1). [ph] 0..1 faz, [dt] = freq/sr.
 * SAW ve SQUARE kenarları polyBLEP'le yumuşatılır. */
fun oscSample(wave: Int, ph: Float, dt: Float): Float = when (wave) {
    0 -> fastSin(ph) // SINE — tablo (fastSin, Math.sin'in yerine, ucuz)
    1 -> 2f * ph - 1f - polyBlep(ph, dt) // SAW — polyBLEP
    2 -> { // SQUARE — polyBLEP, 0.5 faz noktasında aşağı kenar
        var v = if (ph < 0.5f) 1f else -1f
        v += polyBlep(ph, dt)
        // The square's falling edge sits at phase 0.5, so the phase is shifted by half a cycle to
        // apply a second, negated correction there.
        var p2 = ph + 0.5f; if (p2 >= 1f) p2 -= 1f
        v - polyBlep(p2, dt)
    }
    else -> if (ph < 0.5f) 4f * ph - 1f else 3f - 4f * ph // TRI — sürekli, polyBLEP gerekmez
}

// --- Lookup-table sin ----------------------------------
private const val SIN_N = 4096
/**
 * The table has one extra entry, so SIN_T[i + 1] is valid when i = SIN_N − 1. That last entry
 * equals sin(2π) ≈ 0.
 */
private val SIN_T = FloatArray(SIN_N + 1) {
    sin(2.0 * PI * it / SIN_N).toFloat()
}

fun fastSin(ph: Float): Float {
    val x = ph * SIN_N
    // ph is expected in 0..1. The index is clamped to keep the table read in bounds.
    val i = x.toInt().coerceIn(0, SIN_N - 1)
    val f = x - i
    return SIN_T[i] + (SIN_T[i + 1] - SIN_T[i]) * f
}

// --- Karakter: yumuşak kırpıcı (sıcak doygunluk) ------------------------------------
/** Yumuşak (rasyonel) kırpıcı: düşük seviyede lineer, yüksekte pürüzsüzce doyar → taşmayı
 * önler, sese sıcak harmonik katar. */
fun softClip(x: Float): Float {
    if (x < -3f) return -1f
    if (x > 3f) return 1f
    // At x = ±3 this gives 3·36/108 = ±1, which matches the clamps above, so the curve is
    // continuous.
    return x * (27f + x * x) / (27f + 9f * x * x)
}

// --- Panorama: eş-güç yasası çifti (orta = toplam güç sabit ⇒ dip YOK) ------------------
fun panL(p: Float): Float =
    cos(((p.coerceIn(-1f, 1f) + 1f) * 0.7853982f)) // cos(PI/4 * (p+1))
fun panR(p: Float): Float =
    sin(((p.coerceIn(-1f, 1f) + 1f) * 0.7853982f)) // sin(PI/4 * (p+1))
