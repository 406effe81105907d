/*
 * Builds the animation editor for one target, in which the user picks a slot and then edits that
 * slot's spec in the ElemAnim. The chosen slot lives in slotState, and every edit reads it when it
 * runs; edits go through EditorState.editAnim. The shared states hoverAnim and once carry previews
 * out of this code. Hovering a tile sets hoverAnim to a modified ElemAnim and clears once, while
 * the preview button sets hoverAnim to the stored animation and sets once.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Content of the animation inspector section: the slot selector, the preset grid, the timing
// sliders, the direction picker and the action buttons.
@Composable fun ColumnScope.animInspectorContent(
    anim: ElemAnim?,
    state: EditorState,
    target: AnimTarget,
    slotState: MutableState<AnimSlot>,
    isText: Boolean,
    once: MutableState<Boolean>,
    hoverAnim: MutableState<ElemAnim?>,
) {
    // Slot seçici — aktif olanı işaretle
    StudioSegment(
        options = AnimSlot.entries.map { it to (it.label + (if (anim?.get(it) != null) " •" else "")) },
        selected = selectedSlot(slotState),
        onSelect = { onSlotSelected(slotState, it) },
    )

    // cur is null when there is no animation or the selected slot is empty. In that case dir falls
    // back to LEFT, so the tiles still get a direction.
    val cur = anim?.get(selectedSlot(slotState))
    val dir = cur?.dir ?: AnimDir.LEFT

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        (listOf<AnimPreset?>(null) + AnimPreset.forSlot(selectedSlot(slotState), isText))
            .chunked(3).forEach { row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEach { p ->
                        PresetTile(
                            preset = p,
                            slot = selectedSlot(slotState),
                            dir = dir,
                            selected = cur?.k == p,
                            modifier = Modifier.weight(1f),
                            onHover = { hoverChanged(p, anim, once, cur, dir, slotState, hoverAnim, it) },
                        ) { state.editAnim(target, null) { presetApplied(p, slotState, cur, dir, it) } }
                    }
                    // Pads a short last row with weighted spacers so its tiles keep the width of
                    // full rows; a row of 2 gets one spacer.
                    repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
    }

    // The sliders and the direction picker need a spec to show its values, so they appear only
    // when the slot holds one.
    if (cur != null) {
        // For the EMPH slot the label reads as a period rather than a duration.
        StudioSlider(
            label = if (selectedSlot(slotState) == AnimSlot.EMPH) tr("Dönem") else tr("Süre"),
            value = cur.dur, range = 0.1f..4f, step = 0.05f, format = ::formatDuration,
        ) { durationChanged(state, target, slotState, it) }
        StudioSlider(
            label = if (selectedSlot(slotState) == AnimSlot.OUT) tr("Bitişten önce") else tr("Gecikme"),
            value = cur.delay, range = 0f..5f, step = 0.05f, format = ::formatDelay,
        ) { delayChanged(state, target, slotState, it) }
        // The direction picker appears only for presets whose dirs flag is set.
        if (cur.k.dirs) {
            StudioSegment(
                options = AnimDir.entries.map { it to it.label },
                selected = cur.dir,
            ) { directionChanged(state, target, slotState, it) }
        }
    }

    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Preview needs at least one filled slot, while Remove shows for any existing animation,
        // even an empty one.
        if (anim != null && !anim.isEmpty) {
            DeskSmallButton(tr("Önizle"), Icons.Default.PlayArrow,
                Modifier.weight(1f)) { previewAnim(anim, once, hoverAnim) }
        }
        if (anim != null) {
            DeskSmallButton(
                tr("Kaldır"), Icons.Default.Delete, Modifier.weight(1f),
                tint = MaterialTheme.colorScheme.onSurface,
                background = MaterialTheme.colorScheme.surfaceVariant,
            ) { state.editAnim(target, null) { it.clearSlotAnim() } }
        }
    }
    // The hint text explains, per target kind, which frames the entry and exit animations are tied
    // to.
    HintText(
        when (target) {
            is AnimTarget.Puppet -> tr("Kukla bütün olarak canlanır; giriş zaman çizelgesinin başına, çıkış sonuna bağlıdır.")
            is AnimTarget.LayerT -> tr("Katmandaki her şey birlikte canlanır; giriş katmanın göründüğü ilk kareye bağlıdır.")
            else -> tr("Giriş öğenin göründüğü ilk kareye, çıkış son kareye bağlıdır. Oynatınca ve dışa aktarmada canlanır; düzenlerken öğe yerinde durur.")
        }
    )
}

private fun selectedSlot(slotState: MutableState<AnimSlot>): AnimSlot = slotState.value

private fun onSlotSelected(slotState: MutableState<AnimSlot>, slot: AnimSlot) { slotState.value = slot }

/** The slot's animation with preset [p] (null clears the slot), keeping the timing it had. */
private fun withPreset(a: ElemAnim, slot: AnimSlot, p: AnimPreset?, cur: AnimSpec?, dir: AnimDir) {
    // A null preset clears the slot. Otherwise the old timing is kept: with cur at dur 1.2 and
    // delay 0.3, the new spec keeps 1.2 and 0.3, and with no cur it gets the preset's defDur and 0
    // delay.
    a[slot] = p?.let { AnimSpec(it, cur?.dur ?: it.defDur, cur?.delay ?: 0f, dir) }
}

/** Hovering a tile previews its preset in the selected slot; leaving it ends the preview. */
private fun hoverChanged(
    p: AnimPreset?, anim: ElemAnim?, once: MutableState<Boolean>, cur: AnimSpec?, dir: AnimDir,
    slotState: MutableState<AnimSlot>, hoverAnim: MutableState<ElemAnim?>, hovering: Boolean,
) {
    // Clears once, so a hover preview is not marked as a single play.
    once.value = false
    // The preview is built on anim.copy() or a new ElemAnim. Leaving a tile, or hovering the
    // "none" tile, sets hoverAnim to null.
    hoverAnim.value = if (hovering && p != null)
        (anim?.copy() ?: ElemAnim()).also { withPreset(it, slotState.value, p, cur, dir) } else null
}

private fun presetApplied(p: AnimPreset?, slotState: MutableState<AnimSlot>, cur: AnimSpec?, dir: AnimDir, a: ElemAnim) =
    withPreset(a, slotState.value, p, cur, dir)

/**
 * Prints two decimals with a unit, for example 1.25 gives "1.25 s". The decimal separator follows
 * the default locale.
 */
private fun formatDuration(v: Float): String = "%.2f s".format(v)

private fun formatDelay(v: Float): String = "%.2f s".format(v)

/**
 * If the slot is empty, the safe call leaves the animation unchanged. The slider edits pass a key
 * string to editAnim, while preset and direction edits pass null.
 */
private fun durationChanged(state: EditorState, target: AnimTarget, slotState: MutableState<AnimSlot>, v: Float) =
    state.editAnim(target, "dur") { it[slotState.value]?.dur = v }

private fun delayChanged(state: EditorState, target: AnimTarget, slotState: MutableState<AnimSlot>, v: Float) =
    state.editAnim(target, "delay") { it[slotState.value]?.delay = v }

private fun directionChanged(state: EditorState, target: AnimTarget, slotState: MutableState<AnimSlot>, d: AnimDir) =
    state.editAnim(target, null) { it[slotState.value]?.dir = d }

/** Plays the whole animation once. */
private fun previewAnim(anim: ElemAnim, once: MutableState<Boolean>, hoverAnim: MutableState<ElemAnim?>) {
    // Unlike hovering, this puts the stored animation itself into hoverAnim and sets once to true.
    hoverAnim.value = anim
    once.value = true
}

/** Removes every slot's animation. */
private fun ElemAnim.clearSlotAnim() { for (s in AnimSlot.entries) this[s] = null }
