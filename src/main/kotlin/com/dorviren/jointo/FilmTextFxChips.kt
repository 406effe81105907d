package com.dorviren.jointo

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

/** Metin efektleri: 6 efektin her birini (varsayılan ayarlarla) açıp kapatan çip grubu. */
@Composable private fun FlowRowScope.filmTextFxChips(fx: TextFx?, ed: FilmEditor, x: FilmText, m: Float) {
  JChip(tr("Gölge"), fx?.shadow != null) {
    updateTextFx(ed, x) { it.shadow = if (it.shadow != null) null else TextFx.defShadow(m) }
  }
  JChip(tr("Kontur"), fx?.outline != null) {
    updateTextFx(ed, x) { it.outline = if (it.outline != null) null else TextFx.defOutline(m) }
  }
  JChip(tr("Keçe dikişi"), fx?.stitch != null) {
    updateTextFx(ed, x) { it.stitch = if (it.stitch != null) null else TextFx.defStitch(m) }
  }
  JChip(tr("Arka plan şeridi"), fx?.band != null) {
    updateTextFx(ed, x) { it.band = if (it.band != null) null else TextFx.defBand(m, 0xFF6C4DF5.toInt()) }
  }
  JChip(tr("Neon"), fx?.neon != null) {
    updateTextFx(ed, x) { it.neon = if (it.neon != null) null else TextFx.defNeon(m) }
  }
  // Curved text uses arc 0 as "off" instead of null; turning it on sets 420.
  JChip(tr("Eğri yazı"), fx != null && fx.arc != 0f) {
    updateTextFx(ed, x) { it.arc = if (it.arc != 0f) 0f else 420f }
  }
}

/** Metnin güncel efekt yapısını al, değiştir, geri yaz — Compose yeniden çizsin diye
 *  listeyi de yeniden kur. */
private fun updateTextFx(ed: FilmEditor, x: FilmText, f: (TextFx) -> Unit) {
  // f edits nf (a copy, or a fresh effect), which then replaces x.tfx inside ed.edit, so the
  // change is one undo step, is saved and bumps the editor's revision for the redraw. An effect
  // left empty is removed.
  ed.edit {
    val nf = x.tfx?.copy() ?: TextFx()
    f(nf)
    x.tfx = if (nf.isEmpty && nf.extra == null) null else nf
  }
}
