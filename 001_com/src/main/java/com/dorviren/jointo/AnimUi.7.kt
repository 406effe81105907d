package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

/** Metin başına animasyon slotları: her AnimSlot için başlık ve düzenleme satırları. */
@Composable
fun FilmTextAnimSlots(ed: FilmEditor, x: FilmText) {
  val cs = MaterialTheme.colorScheme
  ed.rev
  for (slot in AnimSlot.entries) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
      FilmTextAnimSlotsCap(cs, tr("Animasyon") + " · " + slot.label)
      val cur = x.anim?.get(slot)
      FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        FilmTextAnimSlotsFirst(cur, ed, x, slot, this)
      }
      // The second row only appears once this slot has a spec.
      if (cur != null) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
          FilmTextAnimSlotsSecond(cur, ed, x, slot, this)
        }
      }
    }
  }
}

/** Metin element efektleri (x.tfx). */
@Composable
fun FilmTextFxSection(ed: FilmEditor, x: FilmText) {
  val cs = MaterialTheme.colorScheme
  ed.rev
  Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
    FilmTextFxSectionCap(cs, tr("Yazı efektleri"))
    val fx = x.tfx
    val m = 50f
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
      FilmTextFxSectionContent(fx, ed, x, m, this)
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
