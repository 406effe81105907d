/*
 * Renders a two-row panel of ten SynthKnob controls for a track's instrument. Each knob is bound
 * to a dotted key, with a default, a minimum, a maximum, a flag and a formatter that turns the raw
 * Double into label text. The private formatters are pure: they give percentages, seconds, or
 * thousands for cutoff, and drive, glide, unison and envelope amount show fixed text near zero.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import java.util.Locale
import org.json.JSONObject

/**
 * Values of 1000 and up show in thousands with one decimal (4000.0 gives "4.0k"), and smaller ones
 * round to whole numbers (40.0 gives "40"); Locale.US keeps a dot as the decimal separator.
 */
private fun synthKnobCutoffDisplay(v: Double): String {
    return if (v >= 1000.0) String.format(Locale.US, "%.1fk", v / 1000.0) else String.format(Locale.US, "%.0f", v)
}

private fun synthKnobResonanceDisplay(v: Double): String {
    // toInt truncates toward zero, so 0.205 gives "20%".
    return "${(v * 100).toInt()}%"
}

private fun synthKnobEnvAmountDisplay(v: Double): String {
    // A dead zone of ±0.03 shows "0", otherwise the sign is written out, so -0.45 gives "−45".
    return if (v > 0.03) "+${(v * 100).toInt()}"
           else if (v < -0.03) "−${(-v * 100).toInt()}"
           else "0"
}

private fun synthKnobDriveDisplay(v: Double): String {
    // Values at or below 0.002 show the td text instead of a percentage.
    return if (v <= 0.002) td("kapal\u0131") else "${(v * 100).toInt()}%"
}

private fun synthKnobGlideDisplay(v: Double): String {
    return if (v <= 0.003) td("kapal\u0131") else String.format(Locale.US, "%.2fs", v)
}

private fun synthKnobAttackDisplay(v: Double): String {
    // With two decimals, the 0.001 attack minimum shows as "0.00s".
    return String.format(Locale.US, "%.2fs", v)
}

private fun synthKnobDecayDisplay(v: Double): String {
    return String.format(Locale.US, "%.2fs", v)
}

private fun synthKnobSustainDisplay(v: Double): String {
    return "${(v * 100).toInt()}%"
}

private fun synthKnobReleaseDisplay(v: Double): String {
    return String.format(Locale.US, "%.2fs", v)
}

private fun synthKnobUnisonDisplay(v: Double): String {
    return if (v <= 0.002) td("kapal\u0131") else "${(v * 100).toInt()}%"
}

/**
 * Seçili SYNTH iz için 10 parametreli döner-knob yüzeyi: 5 üst sıra (ton +
 * mod) + 5 alt sıra (zarf + unison).
 */
@Composable
fun SynthKnobs(st: MusicEditorState, t: MTrack) {
  // With no instrument the composable emits nothing.
  val j = t.instrument ?: return
  val col = MusicUi.c(t.color)
  Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
      // The flag is true only for cutoff and the attack, decay and release times.
      SynthKnob(col, st, t, j, td("Kesim frekans\u0131"),
        "filter.cutoff", 4000.0, 40.0, 18000.0, true, ::synthKnobCutoffDisplay)
      SynthKnob(col, st, t, j, td("Rezonans"),
        "filter.resonance", 0.2, 0.0, 1.0, false, ::synthKnobResonanceDisplay)
      SynthKnob(col, st, t, j, td("Süzgeç zarfı"),
        "filter.envAmount", 0.3, -1.0, 1.0, false, ::synthKnobEnvAmountDisplay)
      SynthKnob(col, st, t, j, td("Doyum"),
        "drive", 0.0, 0.0, 1.0, false, ::synthKnobDriveDisplay)
      SynthKnob(col, st, t, j, td("Portamento"),
        "glide", 0.0, 0.0, 0.5, false, ::synthKnobGlideDisplay)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
      SynthKnob(col, st, t, j, td("Atak"),
        "ampEnv.a", 0.005, 0.001, 2.0, true, ::synthKnobAttackDisplay)
      SynthKnob(col, st, t, j, td("Düşüş"),
        "ampEnv.d", 0.2, 0.005, 3.0, true, ::synthKnobDecayDisplay)
      SynthKnob(col, st, t, j, td("Sürdürme"),
        "ampEnv.s", 0.7, 0.0, 1.0, false, ::synthKnobSustainDisplay)
      SynthKnob(col, st, t, j, td("Bırakma"),
        "ampEnv.r", 0.3, 0.005, 4.0, true, ::synthKnobReleaseDisplay)
      SynthKnob(col, st, t, j, td("Unison"),
        "unisonDetune", 0.0, 0.0, 1.0, false, ::synthKnobUnisonDisplay)
    }
  }
}
