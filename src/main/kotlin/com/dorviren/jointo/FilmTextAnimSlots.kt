package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Metin başına animasyon slotları: her AnimSlot için başlık ve düzenleme satırları. */
@Composable
fun FilmTextAnimSlots(ed: FilmEditor, x: FilmText) {
  val cs = MaterialTheme.colorScheme
  // Caption: upper-cased with the app locale (under Turkish, "i" becomes "İ").
  @Composable fun cap(t: String) = Text(t.uppercase(I18n.locale), color = cs.onSurfaceVariant,
    fontSize = 10.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
  ed.rev
  for (slot in AnimSlot.entries) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
      cap(tr("Animasyon") + " · " + slot.label)
      val cur = x.anim?.get(slot)
      FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // "Yok" clears the slot; a preset chip replaces the whole spec with a fresh AnimSpec(p).
        JChip(tr("Yok"), cur == null) { ed.edit { setFilmSlot(x, slot, null) } }
        for (p in AnimPreset.forSlot(slot, true))
          JChip(p.label(slot), cur?.k === p) { ed.edit { setFilmSlot(x, slot, AnimSpec(p)) } }
      }
      // The second row only appears once this slot has a spec.
      if (cur != null) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
          // Durations go through setFilmSlot and its cap, directions write through x.anim at edit
          // time; a cleared slot is left alone.
          for (d in listOf(0.3f, 0.6f, 1.0f, 1.5f, 2.5f))
            JChip(trf("%.1f sn", d), Math.abs(cur.dur - d) < 0.01f) {
              ed.edit { x.anim?.get(slot)?.let { it.dur = d; setFilmSlot(x, slot, it) } }
            }
          if (cur.k.dirs) for (dd in AnimDir.entries)
            JChip(dd.label, cur.dir === dd) { ed.edit { x.anim?.get(slot)?.let { it.dir = dd } } }
        }
      }
    }
  }
}

/** Metin element efektleri (x.tfx). */
@Composable
fun FilmTextFxSection(ed: FilmEditor, x: FilmText) {
  val cs = MaterialTheme.colorScheme
  @Composable fun cap(t: String) = Text(t.uppercase(I18n.locale), color = cs.onSurfaceVariant,
    fontSize = 10.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
  // Edits a copy of the effect (or a fresh one) inside ed.edit; an effect left empty is removed.
  fun fxEdit(f: (TextFx) -> Unit) = ed.edit {
    val nf = x.tfx?.copy() ?: TextFx()
    f(nf)
    x.tfx = if (nf.isEmpty && nf.extra == null) null else nf
  }
  ed.rev
  Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
    cap(tr("Yazı efektleri"))
    val fx = x.tfx
    val m = 50f
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
      // Each chip toggles one effect with its default settings.
      JChip(tr("Gölge"), fx?.shadow != null) { fxEdit { it.shadow = if (it.shadow != null) null else TextFx.defShadow(m) } }
      JChip(tr("Kontur"), fx?.outline != null) { fxEdit { it.outline = if (it.outline != null) null else TextFx.defOutline(m) } }
      JChip(tr("Keçe dikişi"), fx?.stitch != null) { fxEdit { it.stitch = if (it.stitch != null) null else TextFx.defStitch(m) } }
      JChip(tr("Arka plan şeridi"), fx?.band != null) {
        fxEdit { it.band = if (it.band != null) null else TextFx.defBand(m, 0xFF6C4DF5.toInt()) }
      }
      JChip(tr("Neon"), fx?.neon != null) { fxEdit { it.neon = if (it.neon != null) null else TextFx.defNeon(m) } }
      // Curved text uses arc 0 as "off"; turning it on sets 420.
      JChip(tr("Eğri yazı"), fx != null && fx.arc != 0f) { fxEdit { it.arc = if (it.arc != 0f) 0f else 420f } }
    }
  }
}

/** Bir animasyon yuvasını ata (null = temizle); süre metin uzunluğunun %45'i ile sınırlanır (en az 0.2). */
fun setFilmSlot(x: FilmText, slot: AnimSlot, s: AnimSpec?) {
  val a = x.anim?.copy() ?: ElemAnim()
  // The cap is the larger of 0.2 and 45% of the text's length, written back into s itself. For
  // example, length 2 gives a cap of 0.9, while length 0.3 gives 0.135, so the 0.2 floor applies.
  a.set(slot, s?.also { it.dur = minOf(it.dur, maxOf(0.2f, x.length * 0.45f)) })
  // An animation with no slots set and no extra is stored as null rather than as an empty object.
  x.anim = if (a.isEmpty && a.extra == null) null else a
}

/** Paylaşılan düzenle sarıcısı. change mutator uygular; sonuç boşsa null. */
private fun editAnimNext(change: (ElemAnim) -> Unit, cur: ElemAnim?): ElemAnim? {
  // The change runs on a copy, or on a fresh ElemAnim when cur is null.
  val a = cur?.copy() ?: ElemAnim()
  change(a)
  return if (a.isEmpty && a.extra == null) null else a
}

private fun presetTileHover(hover: State<Boolean>): Boolean {
  return hover.value
}

private fun presetTileClock(clock: MutableFloatState): Float {
  return clock.floatValue
}

private fun setPresetTileClock(clock: MutableFloatState, f: Float) {
  clock.floatValue = f
}
