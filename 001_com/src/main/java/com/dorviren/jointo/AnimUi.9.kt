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

    val cur = anim?.get(selectedSlot(slotState))
    // LEFT is only a fallback so the tiles can preview a direction while the slot is empty.
    val dir = cur?.dir ?: AnimDir.LEFT

    // The first tile is null (no animation), followed by the presets for the slot, laid out three
    // per row.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        (listOf<AnimPreset?>(null) + AnimPreset.forSlot(selectedSlot(slotState), isText))
            .chunked(3).forEach { row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The null tile is active when the selected slot has no animation, since
                    // cur?.k is then null as well.
                    row.forEach { p ->
                        PresetTile(
                            preset = p,
                            slot = selectedSlot(slotState),
                            dir = dir,
                            active = cur?.k == p,
                            modifier = Modifier.weight(1f),
                            onHoverChanged = { hoverChanged(p, anim, once, cur, dir, slotState, hoverAnim, it) },
                        ) { state.editAnim(target, null) { presetApplied(p, slotState, cur, dir, it) } }
                    }
                    // Pads a short last row with empty cells so its tiles keep the same width as
                    // in full rows; for example, 8 tiles give rows of 3, 3 and 2, and the last row
                    // gets one spacer.
                    repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
    }

    // Timing and direction controls appear only when the selected slot holds an animation.
    if (cur != null) {
        // The minimum of 0.1 keeps the duration above zero.
        StudioSlider(
            label = if (selectedSlot(slotState) == AnimSlot.EMPH) tr("Dönem") else tr("Süre"),
            value = cur.dur, range = 0.1f..4f, step = 0.05f, format = ::formatDuration,
        ) { durationChanged(state, target, slotState, it) }
        StudioSlider(
            label = if (selectedSlot(slotState) == AnimSlot.OUT) tr("Bitişten önce") else tr("Gecikme"),
            value = cur.delay, range = 0f..5f, step = 0.05f, format = ::formatDelay,
        ) { delayChanged(state, target, slotState, it) }
        // The direction picker is shown only for presets that use a direction.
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
        // Preview needs at least one filled slot, while Remove is shown whenever anim exists, even
        // if it is empty.
        if (anim != null && !anim.isEmpty()) {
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
    HintText(
        when (target) {
            is AnimTarget.Puppet -> tr("Kukla bütün olarak canlanır; giriş zaman çizelgesinin başına, çıkış sonuna bağlıdır.")
            is AnimTarget.LayerT -> tr("Katmandaki her şey birlikte canlanır; giriş katmanın göründüğü ilk kareye bağlıdır.")
            else -> tr("Giriş öğenin göründüğü ilk kareye, çıkış son kareye bağlıdır. Oynatınca ve dışa aktarmada canlanır; düzenlerken öğe yerinde durur.")
        }
    )
}
