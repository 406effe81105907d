/*
 * Provides JSON helpers for deep copies through a text round-trip and for number normalisation.
 */
package com.dorviren.jointo

import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.floor

// ── JSON helpers ──
internal fun copyObj(o: JSONObject): JSONObject = JSONObject(o.toString())
/**
 * Whole values below 1e9 in magnitude become Long: 3.0 gives 3, while 3.5 stays a Double.
 */
internal fun num(v: Double): Any = if (v == kotlin.math.floor(v) && abs(v) < 1e9) v.toLong() else v

/** Rounds to four decimal places. */
fun j(v: Float): Double = Math.round(v * 10000.0) / 10000.0
