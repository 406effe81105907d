/*
 * Runs a per-track stereo effect chain in place: lowpass, highpass, compressor, beat-synced delay,
 * reverb and limiter, each skipped when its MFx setting is off. processWet reuses process for the
 * filter and compressor stages only, then replaces the buffers with delay and reverb output alone.
 * Both paths share the delay lines, write index and compressor envelope, so state carries across
 * blocks and between the two methods.
 */
package com.dorviren.jointo

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max

// ── Kanal başı efekt zinciri ────────────────────────────────────────────────
// lowpass · highpass · comp · delay (beat senkron) · reverb · limiter.

class MusicFxChain {
  private val lpL = Biquad(); private val lpR = Biquad()
  private val hpL = Biquad(); private val hpR = Biquad()
  /**
   * Lazy, so tracks that never use reverb never allocate it.
   */
  private val rev: Reverb by lazy { Reverb() }

  // Tempolu delay tamponu (4 sn).
  private val delayL = FloatArray(MUSIC_SR * 4)
  /**
   * 4 s at 48 kHz is 192000 samples per channel, which caps the delay length.
   */
  private val delayR = FloatArray(MUSIC_SR * 4)
  private var delayIndex = 0

  // Compressor seviye takipçisi.
  private var env = 0f
  // Mastering limiter kazancı.
  private var limG = 1f
  var tail: Int = 0

  // processWet için geçici tamponlar.
  private var wetL = FloatArray(0); private var wetR = FloatArray(0)
  private val dryFx = MFx()

  /** Islak sinyal: girişe önce filtre/comp uygulanır, çıkışa yalnız delay+reverb yazılır
   *  (kuru sinyal çıkışa eklenmez). */
  fun processWet(l: FloatArray, r: FloatArray, n: Int, fx: MFx, beatSec: Double) {
    // Scratch buffers only grow, so a later smaller n reuses them.
    if (wetL.size < n) { wetL = FloatArray(n); wetR = FloatArray(n) }
    // Only the filter and compressor settings are copied into the reused MFx, so the input is
    // shaped before the wet stages read it.
    dryFx.lowpass = fx.lowpass; dryFx.highpass = fx.highpass; dryFx.comp = fx.comp
    if (dryFx.active) process(l, r, n, dryFx, beatSec)
    wetL.fill(0f, 0, n); wetR.fill(0f, 0, n)
    if (fx.delay > 0f) {
      // Example: delayBeats 0.5 and beatSec 0.5 (120 BPM) give 12000 samples; the result is
      // clamped to 1..191999.
      val len = (fx.delayBeats * beatSec * MUSIC_SR).toInt().coerceIn(1, delayL.size - 1)
      val fb = fx.feedback.coerceIn(0f, 0.95f)
      for (i in 0 until n) {
        // Adding the buffer size before the modulo keeps the read index non-negative when it
        // wraps.
        val ri = (delayIndex - len + delayL.size) % delayL.size
        val dL = delayL[ri]; val dR = delayR[ri]
        // Each channel feeds back the other's delayed sample, so repeats alternate sides; feedback
        // is capped at 0.95.
        delayL[delayIndex] = l[i] + dR * fb
        delayR[delayIndex] = r[i] + dL * fb
        wetL[i] += dL * fx.delay; wetR[i] += dR * fx.delay
        delayIndex++; if (delayIndex >= delayL.size) delayIndex = 0
      }
    }
    if (fx.reverb > 0f) rev.wet(l, r, wetL, wetR, n, fx.reverb)
    // The wet result overwrites the input, so no dry signal remains.
    wetL.copyInto(l, 0, 0, n); wetR.copyInto(r, 0, 0, n)
  }

  fun process(l: FloatArray, r: FloatArray, n: Int, fx: MFx, beatSec: Double) {
    // Lowpass — 200 Hz..20 kHz logaritmik (0.999'da tamamen kapalı → geçir).
    if (fx.lowpass < 0.999f) {
      // Maps 0 → 200 Hz, 0.5 → 2000 Hz, and just under 1 → about 20 kHz.
      val f = 200.0 * Math.pow(100.0, fx.lowpass.toDouble())
      lpL.set(false, f); lpR.set(false, f)
      for (i in 0 until n) { l[i] = lpL.run(l[i]); r[i] = lpR.run(r[i]) }
    }
    // Highpass — 20..5000 Hz.
    if (fx.highpass > 0.001f) {
      // Maps 0 → 20 Hz, 0.5 → about 316 Hz, 1 → 5000 Hz.
      val f = 20.0 * Math.pow(250.0, fx.highpass.toDouble())
      hpL.set(true, f); hpR.set(true, f)
      for (i in 0 until n) { l[i] = hpL.run(l[i]); r[i] = hpR.run(r[i]) }
    }
    // Compressor — soft-knee + zaman sabitleri + makyaj kazancı.
    val compThreshold = fx.compThreshold
    if (fx.comp > 0f && compThreshold != null) {
      val thrDb = compThreshold
      // Without an explicit ratio, comp 0.5 gives 3.5.
      val ratio = fx.compRatio ?: (1.5f + 4f * fx.comp)
      val knee = 6f
      val makeup = Math.pow(10.0, (fx.compMakeup ?: 0f) / 20.0).toFloat()
      val att = Math.exp(-1.0 / (MUSIC_SR * 0.010)).toFloat()   // ~10 ms atak
      val rel = Math.exp(-1.0 / (MUSIC_SR * 0.150)).toFloat()   // ~150 ms bırakma
      for (i in 0 until n) {
        val x = max(abs(l[i]), abs(r[i]))
        // One-pole follower on the louder channel: the attack coefficient applies when the level
        // rises, the release coefficient when it falls.
        env = if (x > env) att * env + (1f - att) * x else rel * env + (1f - rel) * x
        // The -120 dB floor avoids taking the log of zero.
        val xd = if (env < 1e-6f) -120f else (20.0 * Math.log10(env.toDouble())).toFloat()
        val over = xd - thrDb
        // Example: threshold -20 dB, ratio 4, level -10 dB gives over 10, so gain reduction is 7.5
        // dB; at over 0 the knee gives 0.5625 dB.
        val gr = when {
          over <= -knee / 2 -> 0f
          over >= knee / 2 -> over * (1f - 1f / ratio)
          else -> (1f - 1f / ratio) * (over + knee / 2) * (over + knee / 2) / (2 * knee)
        }
        val g = Math.pow(10.0, (-gr / 20.0)).toFloat() * makeup
        l[i] *= g; r[i] *= g
      }
    } else if (fx.comp > 0f) {
      // Eşik verilmemişse — comp değerinden türeyen basit sıkıştırma.
      val thr = Math.pow(10.0, (-6.0 - 24.0 * fx.comp) / 20.0).toFloat()
      val ratio = 2f + 6f * fx.comp
      val makeup = Math.pow(
        10.0, (6.0 + 24.0 * fx.comp) * (1f - 1f / ratio) * 0.5 / 20.0
      ).toFloat()
      val att = Math.exp(-1.0 / (MUSIC_SR * 0.003)).toFloat()
      val rel = Math.exp(-1.0 / (MUSIC_SR * 0.150)).toFloat()
      for (i in 0 until n) {
        val x = max(abs(l[i]), abs(r[i]))
        env = if (x > env) att * env + (1f - att) * x else rel * env + (1f - rel) * x
        // Above the threshold the output level becomes thr·(env/thr)^(1/ratio); the gain is that
        // level divided by env.
        val g = if (env > thr) thr * Math.pow((env / thr).toDouble(), (1f / ratio).toDouble()).toFloat() / env else 1f
        l[i] *= g * makeup; r[i] *= g * makeup
      }
    }
    // Delay — beat senkron.
    if (fx.delay > 0f) {
      val len = (fx.delayBeats * beatSec * MUSIC_SR).toInt().coerceIn(1, delayL.size - 1)
      val fb = fx.feedback.coerceIn(0f, 0.95f)
      for (i in 0 until n) {
        val ri = (delayIndex - len + delayL.size) % delayL.size
        val dL = delayL[ri]; val dR = delayR[ri]
        delayL[delayIndex] = l[i] + dR * fb
        delayR[delayIndex] = r[i] + dL * fb
        // Unlike processWet, delayed samples are added on top of the dry signal.
        l[i] += dL * fx.delay; r[i] += dR * fx.delay
        delayIndex++; if (delayIndex >= delayL.size) delayIndex = 0
      }
    }
    // Reverb.
    if (fx.reverb > 0f) rev.process(l, r, n, fx.reverb)
    // Mastering limiter — dik-tavan + yavaş bırakma.
    if (fx.limiter) {
      val ceil = 0.966f   // ≈ -0.3 dBFS
      val rel = exp(-1.0 / (MUSIC_SR * 0.080)).toFloat()
      for (i in 0 until n) {
        val pk = max(abs(l[i]), abs(r[i])) * limG
        // A peak over the ceiling cuts the gain at once to hit it exactly; otherwise the gain
        // recovers toward 1 with an 80 ms time constant, and limG persists across blocks.
        if (pk > ceil) limG *= ceil / pk
        else limG = rel * limG + (1f - rel)
        // The clamp keeps the output within the ceiling in every case.
        l[i] = (l[i] * limG).coerceIn(-ceil, ceil)
        r[i] = (r[i] * limG).coerceIn(-ceil, ceil)
      }
    }
  }
}
