/*
 * Builds the inspector panel for a text bubble inside a column. It covers the edit entry point,
 * flow items, bold and italic, size, fit mode, an overflow warning, alignment, spacing and text
 * colour. Each control reads its value from the element `e` or from the precomputed `lay`. Each
 * change is sent to the shared `EditorState`, mostly through a matching `bubbleInspector*` helper,
 * so the panel keeps no state of its own and redraws from whatever the state holds next. The fit
 * mode decides which size controls show up, since under SHRINK the size comes from the layout
 * rather than from the element.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.icons.filled.FormatAlignCenter
import com.dorviren.jointo.icons.filled.FormatAlignJustify
import com.dorviren.jointo.icons.filled.FormatAlignLeft
import com.dorviren.jointo.icons.filled.FormatAlignRight
import com.dorviren.jointo.icons.filled.FormatBold
import com.dorviren.jointo.icons.filled.FormatItalic
import com.dorviren.jointo.icons.filled.VerticalAlignBottom
import com.dorviren.jointo.icons.filled.VerticalAlignCenter
import com.dorviren.jointo.icons.filled.VerticalAlignTop

/**
 * `scale` only widens or narrows the font-size slider range. `pickColor` receives the current
 * colour plus a callback for the chosen one.
 */
@Composable
private fun ColumnScope.bubbleInspector(
    state: EditorState,
    e: TextEl,
    scale: Float,
    lay: BubbleLayout,
    pickColor: (Int, (Int) -> Unit) -> Unit,
    cs: ColorScheme,
) {
    // The canvas is either editing this element or not. So the panel offers a button to start
    // editing, or a hint on how to stop, never both.
    if (state.textEdit != e) {
        DeskSmallButton(
            tr("Metni düzenle"), Icons.Default.Edit, Modifier.fillMaxWidth(),
        ) { state.startTextEdit(e) }
    } else {
        HintText(tr("Tuvalde yazıyorsun: Esc ya da tuvalin boş yerine tık bitirir."))
    }

    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The FlowRow scope is passed on explicitly so the helper can emit its items into this
        // row.
        bubbleInspectorFlowItem(e, state, this)
    }

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconToggleRow(
            listOf(
                Triple(Icons.Default.FormatBold, tr("Kalın"), e.bold),
                Triple(Icons.Default.FormatItalic, tr("İtalik"), e.italic),
            )
        ) { bubbleInspectorStyleToggled(state, it) }
        Spacer(Modifier.weight(1f))
        Text(tr("Boyut"), color = cs.onSurfaceVariant, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        // In SHRINK the real size is worked out by the layout, so it is shown read-only with no
        // decimals, and editing it here would have no effect. For example, a fitted size of 23.6
        // is shown as "24 px".
        if (e.fit == TextFit.SHRINK) {
            Text(fmt("%.0f px", lay.fontSize), color = JointoPurple, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
        } else {
            NumberField(e.size, "px") { bubbleInspectorFontSizeChanged(state, it) }
        }
    }
    if (e.fit != TextFit.SHRINK) {
        // The lower bound scales with `scale`, but the upper bound clamps `scale` to at least 0.5.
        // With scale 2 the range is 16..400. With scale 0.25 it is 2..100, not 2..50.
        StudioSlider(tr("Yazı boyutu"), e.size, 8f * scale..200f * scale.coerceAtLeast(0.5f),
            { bubbleInspectorTextSizeLabel(it) }, onCommit = { bubbleInspectorTextSizeChanged(state, it) })
    }

    StudioCaption(tr("Sığdırma"))
    StudioSegment(TextFit.entries.map { it to it.label }, e.fit) { bubbleInspectorFitChanged(state, it) }
    // Only SHRINK adds controls, namely the min and max sliders that bound the fitted size. GROW
    // and FIXED show just an explanation.
    when (e.fit) {
        TextFit.GROW -> HintText(tr("Kutunun yüksekliği metne uyar; genişliği sen belirlersin."))
        TextFit.SHRINK -> {
            HintText(tr("Yazı, kutuya sığacak kadar küçülür ya da büyür."))
            // The min and max ranges are separate slider ranges. Nothing here ties `fitMin` to
            // stay below `fitMax`.
            StudioSlider(tr("En küçük"), e.fitMin, 4f..120f, { bubbleInspectorFitMinLabel(it) },
                onCommit = { bubbleInspectorFitMinChanged(state, it) })
            StudioSlider(tr("En büyük"), e.fitMax, 8f..400f, { bubbleInspectorFitMaxLabel(it) },
                onCommit = { bubbleInspectorFitMaxChanged(state, it) })
        }
        TextFit.FIXED -> HintText(tr("Yazı boyutu sabit; sığmayan satırlar … ile kesilir."))
    }

    // `overflow` comes from the computed layout, not from the element. The warning therefore
    // tracks the text as it is currently laid out.
    if (lay.overflow) {
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                .background(JointoPink.copy(alpha = 0.10f)).padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.Warning, null, tint = JointoPink, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(8.dp))
            Text(tr("Metin kutuya sığmıyor: kutuyu büyüt ya da “Kutuya sığdır”ı seç."),
                color = cs.onSurface, fontSize = 11.sp, lineHeight = 14.sp)
        }
    }

    StudioCaption(tr("Hizalama"))
    // In each group exactly one flag matches the current `align` or `valign`. This makes the
    // toggles behave like a single choice.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        IconToggleRow(
            listOf(
                Triple(Icons.Default.FormatAlignLeft, tr("Sola yasla"), e.align == HAlign.LEFT),
                Triple(Icons.Default.FormatAlignCenter, tr("Ortala"), e.align == HAlign.CENTER),
                Triple(Icons.Default.FormatAlignRight, tr("Sağa yasla"), e.align == HAlign.RIGHT),
                Triple(Icons.Default.FormatAlignJustify, tr("İki yana yasla"), e.align == HAlign.JUSTIFY),
            )
        ) { bubbleInspectorAlignChanged(state, it) }
        IconToggleRow(
            listOf(
                Triple(Icons.Default.VerticalAlignTop, tr("Üste hizala"), e.valign == VAlign.TOP),
                Triple(Icons.Default.VerticalAlignCenter, tr("Dikeyde ortala"), e.valign == VAlign.MIDDLE),
                Triple(Icons.Default.VerticalAlignBottom, tr("Alta hizala"), e.valign == VAlign.BOTTOM),
            )
        ) { bubbleInspectorValignChanged(state, it) }
    }
    // Both sliders only report a value on commit, so intermediate drag positions do not reach the
    // state.
    StudioSlider(tr("Satır aralığı"), e.lineH, 0.6f..2.5f,
        { bubbleInspectorLineHeightLabel(it) }, onCommit = { bubbleInspectorLineHeightChanged(state, it) })
    StudioSlider(tr("Harf aralığı"), e.tracking, -0.1f..0.5f,
        { bubbleInspectorTrackingLabel(it) }, onCommit = { bubbleInspectorTrackingChanged(state, it) })

    StudioCaption(tr("Yazı rengi"))
    // The brand colours are merged into the fixed swatches. The last callback opens the full
    // picker seeded with the current colour, and its result goes through the separate
    // chosen-colour handler.
    Swatches(BrandKit.withBrand(TextSwatches), e.color,
        { bubbleInspectorColorChanged(state, it) },
        { pickColor(e.color) { c -> bubbleInspectorColorChosen(state, c) } })
}
