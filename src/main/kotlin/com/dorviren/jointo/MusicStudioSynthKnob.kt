package com.dorviren.jointo

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/** Reads a number from an instrument patch by its dot path, or def when any part is missing. */
private fun readSynthValue(j: JSONObject, path: String, def: Double): Double {
    val ps = path.split('.')
    var o: JSONObject? = j
    // A missing intermediate object gives null, so def is returned.
    for (k in ps.dropLast(1)) o = o?.optJSONObject(k)
    return o?.optDouble(ps.last(), def) ?: def
}
/** Builds a nested patch object that holds only x at the dot path. */
private fun patchSynthValue(path: String, x: Double): JSONObject {
    val ps = path.split('.'); val root = JSONObject(); var o = root
    for (k in ps.dropLast(1)) { val n = JSONObject(); o.put(k, n); o = n }
    o.put(ps.last(), x); return root
}
/** Knob bound to an instrument patch value; with log the position maps logarithmically between lo and hi. */
@Composable internal fun SynthKnob(col: Color, st: MusicEditorState, t: MTrack, j: JSONObject, label: String, path: String, def: Double, lo: Double, hi: Double, log: Boolean = false, disp: (Double) -> String) {
    val cur = readSynthValue(j, path, def)
    // Log mode gives position ln(cur/lo)/ln(hi/lo) on a clamped value, so with lo 20 and hi 20000
    // a value of 632 sits near 0.5. Linear mode is not clamped.
    MKnob(if (log) (Math.log(cur.coerceIn(lo, hi) / lo) / Math.log(hi / lo)).toFloat() else ((cur - lo) / (hi - lo)).toFloat(), label, disp(cur), col, 38.dp, onStart = { st.beginGesture() }, onEnd = { st.endGesture(td("Synth")) }) { v ->
        val nv = if (log) lo * Math.pow(hi / lo, v.toDouble()) else lo + (hi - lo) * v
        // The value is rounded to three decimals, so 0.12345 is stored as 0.123. It is written
        // only when the track has an instrument, but live() runs either way.
        st.project.track(t.id)?.instrument?.let { MusicOps.setInstrument(st.project, t.id, null, patchSynthValue(path, Math.round(nv * 1000) / 1000.0)) }; st.live()
    }
}
/**
 * 1500 shows as "1.5 kHz" and 440 as "440 Hz".
 */
private fun fmtFreq(v: Double) = if (v >= 1000) fmt("%.1f kHz", v / 1000) else fmt("%.0f Hz", v)
private fun fmtPercent(v: Double) = pct(v.toFloat())
private fun fmtSigned(v: Double) = fmt("%+.2f", v)
private fun fmtPercent2(v: Double) = pct(v.toFloat())
/**
 * Seconds become milliseconds, so 0.25 shows as "250 ms".
 */
private fun fmtMs1(v: Double) = fmt("%.0f ms", v * 1000)
private fun fmtMs2(v: Double) = fmt("%.0f ms", v * 1000)
private fun fmtMs3(v: Double) = fmt("%.0f ms", v * 1000)
private fun fmtPercent3(v: Double) = pct(v.toFloat())
private fun fmtMs4(v: Double) = fmt("%.0f ms", v * 1000)
private fun fmtPercent4(v: Double) = pct(v.toFloat())

/** Draws the mini keyboard: outlined white keys across the width, then the black keys over them. */
private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawMiniKeys(whites: List<Int>, octaves: Int) {
    val ww = size.width / whites.size
    whites.forEachIndexed { i, _ -> drawRect(Color.White, topLeft = androidx.compose.ui.geometry.Offset(i * ww, 0f), size = androidx.compose.ui.geometry.Size(ww - 1f, size.height)); drawRect(MusicUi.line, topLeft = androidx.compose.ui.geometry.Offset(i * ww, 0f), size = androidx.compose.ui.geometry.Size(ww - 1f, size.height), style = androidx.compose.ui.graphics.drawscope.Stroke(1f)) }
    // A black key follows white key wk when wk+1 is a black pitch class below octaves*12. It
    // straddles the boundary and is drawn after all whites so it sits on top.
    whites.forEachIndexed { i, wk -> val b = wk + 1; if (b.mod(12) in setOf(1, 3, 6, 8, 10) && b < octaves * 12) drawRect(MusicUi.ink, topLeft = androidx.compose.ui.geometry.Offset((i + 1) * ww - ww * 0.3f, 0f), size = androidx.compose.ui.geometry.Size(ww * 0.6f, size.height * 0.6f)) }
}

// Automation panel callbacks: shape a key's points over a range, and delete a target's points.
private fun shapeAutomationFor(st: MusicEditorState, k: String, from: Double, to: Double, it: MusicProject) =
    MusicOps.autoShape(it, st.autoTrack, k, from, to)
private fun deleteAutoPointsFor(st: MusicEditorState, tg: MusicAuto.Target, it: MusicProject) =
    MusicOps.deleteAutoPoints(it, st.autoTrack, tg.key)
