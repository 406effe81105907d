/*
 * Renders a clickable preset tile whose colours and border follow the selected flag, and which
 * plays a looping preview while the pointer hovers over it. The hover flag comes from an
 * interaction source that hoverable attaches to the tile. An effect keyed on that flag reports
 * each change through onHover and, while hovered, advances a clock in seconds on every frame. The
 * canvas passes that clock, with the cached anim and the preset, to presetDraw, where -1 means no
 * hover.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Bir animasyon deseni karosu: üzerine gelince animasyon önizlemesi
 *  çalar; tık seçer. */
@Composable
internal fun PresetTile(
    preset: AnimPreset?, slot: AnimSlot, dir: AnimDir, selected: Boolean,
    modifier: Modifier, onHover: (Boolean) -> Unit, onClick: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    // The same source feeds hoverable below and the hover state read here; without hoverable(src)
    // the hover flag would stay false.
    val src = remember { MutableInteractionSource() }
    val hover by src.collectIsHoveredAsState()
    // Seconds into the preview loop; -1 is the idle value handed to presetDraw.
    var clock by remember { mutableFloatStateOf(-1f) }
    // Önizleme animasyonu: bu desen, slot ve yönle kurulan ElemAnim.
    val anim = remember(preset, slot, dir) {
        // A null preset gives a null anim, so the hover effect skips the loop and the clock stays
        // at -1.
        preset?.let {
            ElemAnim("tile").apply { set(slot, AnimSpec(it, dir = dir)) }
        }
    }
    // Hover sürdükçe saat önizleme süresi içinde döner; hover yoksa -1.
    LaunchedEffect(hover) {
        onHover(hover)
        if (hover && anim != null) {
            // The first frame time becomes the zero point, so the clock starts near 0 whatever the
            // absolute frame time is.
            val t0 = withFrameNanos { it }
            val span = ElementAnim.previewSpan(anim)
            while (true) {
                // Elapsed nanoseconds become seconds and wrap by span: with a span of 2 s, 5.3 s
                // elapsed gives 1.3. The loop never exits by itself; it ends when hover changes
                // and the effect is cancelled at the suspending frame wait.
                clock = ((withFrameNanos { it } - t0) / 1e9f) % span
            }
        } else clock = -1f
    }
    Column(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(
                if (selected) JointoPurple.copy(0.12f)
                else cs.surfaceVariant.copy(0.6f)
            )
            .border(
                if (selected) 2.dp else 1.dp,
                if (selected) JointoPurple else cs.outline,
                RoundedCornerShape(12.dp),
            )
            .hoverable(src)
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(40.dp)
        ) {
            presetDraw(anim, cs, slot, clock, preset, this)
        }
        // A null preset shows the translated "Yok" text; the label is cut to one line with an
        // ellipsis.
        Text(
            preset?.label(slot) ?: tr("Yok"),
            color = if (selected) JointoPurple else cs.onSurface,
            fontSize = 10.sp, fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}
