/*
 * Builds the inspector for the selected text element as three studio sections: style presets, the
 * bubble's shape, tail, outline, fill, padding, size and angle, and the text's font, size, fit,
 * alignment, spacing and colour. Values shown and slider ranges come from Bubbles.layout and the
 * project's size, so sliders display the laid-out box rather than raw stored fields. Bubble
 * changes go through the bind helpers, text changes through edit with a field key or null, and
 * sliders write only on commit. Nothing is drawn while no text is selected.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.icons.filled.AutoFixHigh
import com.dorviren.jointo.icons.filled.ChatBubble
import com.dorviren.jointo.icons.filled.Palette
import com.dorviren.jointo.icons.filled.TextFields
import kotlin.math.min
import kotlin.math.roundToInt

/** Balon + metin ayarları — standart Jointo stüdyo panelleriyle. */
@Composable
fun BubbleInspector(state: EditorState, ui: DeskUi, pickColor: (Int, (Int) -> Unit) -> Unit) {
    // Reading tick makes this panel recompose whenever the editor state changes.
    state.tick
    // With no text selected the panel returns here, before any section is built.
    val e = state.selectedText ?: return
    val cs = MaterialTheme.colorScheme
    // The layout supplies the effective box width and height, the fitted font size and the
    // overflow flag used further down.
    val lay = Bubbles.layout(e, state.project)
    // This factor is the shorter canvas side over 1000. For example, 1080×1920 gives 1.08, and
    // 1000×1000 gives 1.
    val scale = state.project.width.coerceAtMost(state.project.height) / 1000f

    StudioSection(ui, tr("Hazır stiller"), Icons.Default.AutoFixHigh, JointoPink) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Preset chips are never shown as selected; a tap applies the preset once and does not
            // track the element's current style.
            Bubbles.Preset.entries.forEach { p -> JChip(p.label, false) { state.applyBubblePreset(p) } }
        }
        DeskSmallButton(tr("Stili tüm balonlara uygula"), Icons.Default.AutoFixHigh, Modifier.fillMaxWidth()) {
            state.applyStyleToAll()
        }
        HintText(tr("Biçim, metin ve konum değişmez; renkler, yazı tipi, kenar ve hizalama kopyalanır."))
    }

    StudioSection(ui, tr("Balon"), Icons.Default.ChatBubble, JointoPurple, e.bubble.label) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The chip equal to the element's current shape is highlighted, and picking one goes
            // through bindBubble rather than setting the field directly.
            Bubble.entries.forEach { b -> JChip(b.label, e.bubble == b) { bindBubble(b, state) } }
        }
        // Corner and tail controls appear only for shapes whose cornered or tailed flag is set, so
        // switching shape can hide them.
        if (e.bubble.cornered) StudioSlider(tr("Köşe yuvarlaklığı"), Bubbles.corner(e), 0f..1f, ::cornerLabel,
            onCommit = { bindCorner(state, it) })
        if (e.bubble.tailed) {
            DeskToggle(tr("Kuyruk"), e.tail, tr("Ucunu tuvalde karakterin ağzına sürükle.")) { bindTail(state, it) }
            // Tail width and curve are offered only while the tail is switched on.
            if (e.tail) {
                // The maximum is 60% of the bubble's shorter side, but never below 10.
                StudioSlider(tr("Kuyruk genişliği"), Bubbles.tailWidth(e, lay.w, lay.h),
                    0f..(min(lay.w, lay.h) * 0.60f).coerceAtLeast(10f), ::tailWidthLabel,
                    onCommit = { bindTailWidth(state, it) })
                StudioSlider(tr("Kuyruk kıvrımı"), e.tailCurve, -1f..1f, ::tailCurveLabel,
                    onCommit = { bindTailCurve(state, it) })
            }
        }
        // ── Renk & kenar ──
        if (e.bubble != Bubble.NONE) {
            // Scale is floored at 0.5, so the maximum stroke is never below 12.
            StudioSlider(tr("Kenar kalınlığı"), Bubbles.stroke(e), 0f..(24f * scale.coerceAtLeast(0.5f)), ::strokeLabel,
                onCommit = { bindStroke(state, it) })
            StudioCaption(tr("Kenar rengi"))
            // Tapping a stroke swatch and choosing from the picker both end in bindStrokeColor, so
            // the two paths update the element the same way.
            ColorSwatches(StrokeSwatches, e.strokeColor, { bindStrokeColor(state, it) }) {
                pickColor(e.strokeColor) { c -> bindStrokeColor(state, c) }
            }
            StudioCaption(tr("Dolgu rengi"))
            ColorSwatches(FillSwatches, e.bubbleColor, { bindBubbleColor(state, it) }) {
                pickColor(e.bubbleColor) { c -> bindBubbleColor(state, c) }
            }
            // Outline, fill and shadow controls all sit inside the NONE check, so a bubble without
            // a shape offers none of them.
            DeskToggle(tr("Gölge"), e.shadow) { bindShadow(state, it) }
        }
        // ── Boşluk & boyut ──
        StudioSlider(tr("İç boşluk"), Bubbles.padX(e), 0f..(80f * scale.coerceAtLeast(0.5f)), ::padLabel,
            onCommit = { bindPad(state, it) })
        // On a 1080×1920 canvas scale is 1.08, giving a width range of about 43.2 to 1296; the
        // height range below works the same from the canvas height.
        StudioSlider(tr("Genişlik"), lay.w, (40f * scale)..(state.project.width * 1.2f), ::bwLabel,
            onCommit = { bindBw(state, it) })
        // In GROW the height follows the text, so it has no slider.
        if (e.fit != TextFit.GROW) StudioSlider(tr("Yükseklik"), lay.h, (30f * scale)..(state.project.height * 1.2f), ::bhLabel,
            onCommit = { bindBh(state, it) })
        // The angle slider covers a full turn, from -180 to 180 degrees.
        StudioSlider(tr("Açı"), e.rot, -180f..180f, ::rotLabel, onCommit = { bindRot(state, it) })
    }

    StudioSection(ui, tr("Metin"), Icons.Default.TextFields, JointoTeal, e.font.label) {
        // Outside canvas editing this shows a button that starts it; during editing it shows how to
        // finish instead.
        if (state.textEdit != e) {
            DeskSmallButton(tr("Metni düzenle"), Icons.Default.Edit, Modifier.fillMaxWidth()) { state.startTextEdit(e) }
        } else {
            HintText(tr("Tuvalde yazıyorsun: Esc ya da tuvalin boş yerine tık bitirir."))
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Font chips and the bold and italic chips pass null as edit's key, while each slider
            // passes the name of the field it changes.
            TextFont.entries.forEach { f -> JChip(f.label, e.font == f) { edit(state, null) { it.font = f } } }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Both toggles negate the flag read from the element when the edit runs, not the value
            // captured when the chip was drawn.
            JChip(tr("Kalın"), e.bold) { edit(state, null) { it.bold = !it.bold } }
            JChip(tr("İtalik"), e.italic) { edit(state, null) { it.italic = !it.italic } }
        }
        // In SHRINK the layout picks the size, so the fitted size is shown read-only instead of a
        // slider. The lower bound scales freely but the upper bound uses a scale of at least 0.5.
        if (e.fit == TextFit.SHRINK) {
            Text(trf("Yazı boyutu: %s", pxLabel(lay.fontSize)), color = JointoPurple, fontSize = 12.sp)
        } else {
            // On a 300×500 canvas scale is 0.3, so the range is 2.4 to 100 px; whatever is
            // committed is still clamped to 4..600 px.
            StudioSlider(tr("Yazı boyutu"), e.size, 8f * scale..200f * scale.coerceAtLeast(0.5f), ::pxLabel,
                onCommit = { v -> edit(state, "size") { it.size = v.coerceIn(4f, 600f) } })
        }

        StudioCaption(tr("Sığdırma"))
        // Every TextFit entry gets a segment with its own label, and choosing one writes through
        // edit with a null key.
        StudioSegment(TextFit.entries.map { it to it.label }, e.fit) { f -> edit(state, null) { it.fit = f } }
        // The when covers all three fit modes, so each mode shows exactly one hint and only SHRINK
        // adds its min and max sliders.
        when (e.fit) {
            TextFit.GROW -> HintText(tr("Kutunun yüksekliği metne uyar; genişliği sen belirlersin."))
            TextFit.SHRINK -> {
                HintText(tr("Yazı, kutuya sığacak kadar küçülür ya da büyür."))
                // Each bound is kept on its side of the other, so fitMin <= fitMax always holds.
                StudioSlider(tr("En küçük"), e.fitMin, 4f..120f, ::pxLabel,
                    onCommit = { v -> edit(state, "fitMin") { it.fitMin = minOf(v, it.fitMax) } })
                StudioSlider(tr("En büyük"), e.fitMax, 8f..400f, ::pxLabel,
                    onCommit = { v -> edit(state, "fitMax") { it.fitMax = maxOf(v, it.fitMin) } })
            }
            TextFit.FIXED -> HintText(tr("Yazı boyutu sabit; sığmayan satırlar … ile kesilir."))
        }
        // The warning depends only on the layout's overflow flag, so it appears or clears as the
        // text, box size or fit mode change.
        if (lay.overflow) {
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                    .background(JointoPink.copy(alpha = 0.10f)).padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has no content description; the message text beside it carries the
                // meaning.
                Icon(Icons.Default.Warning, null, tint = JointoPink, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(8.dp))
                Text(tr("Metin kutuya sığmıyor: kutuyu büyüt ya da “Kutuya sığdır”ı seç."),
                    color = cs.onSurface, fontSize = 11.sp, lineHeight = 14.sp)
            }
        }

        StudioCaption(tr("Hizalama"))
        // Each HAlign entry is paired with its label here, including JUSTIFY, and a pick writes
        // through edit with a null key.
        StudioSegment(
            listOf(HAlign.LEFT to tr("Sol"), HAlign.CENTER to tr("Orta"), HAlign.RIGHT to tr("Sağ"), HAlign.JUSTIFY to tr("İki yana")),
            e.align,
        ) { a -> edit(state, null) { it.align = a } }
        StudioSegment(
            listOf(VAlign.TOP to tr("Üst"), VAlign.MIDDLE to tr("Orta"), VAlign.BOTTOM to tr("Alt")),
            e.valign,
        ) { a -> edit(state, null) { it.valign = a } }
        // Values close to 1 (line height) and 0 (tracking) snap to exactly that.
        StudioSlider(tr("Satır aralığı"), e.lineH, 0.6f..2.5f, { fmt("%.2f×", it) },
            onCommit = { v -> edit(state, "lineH") { it.lineH = if (kotlin.math.abs(v - 1f) < 0.02f) 1f else v } })
        // Tracking of 0.003 or -0.004 snaps to 0, while 0.01 is kept as entered.
        StudioSlider(tr("Harf aralığı"), e.tracking, -0.1f..0.5f, { fmt("%.2f em", it) },
            onCommit = { v -> edit(state, "tracking") { it.tracking = if (kotlin.math.abs(v) < 0.005f) 0f else v } })

        StudioCaption(tr("Yazı rengi"))
        // The tap on a swatch and the picker result both set the colour through edit with a null
        // key, like the font chips.
        ColorSwatches(BrandKit.withBrand(TextSwatches), e.color, { c -> edit(state, null) { it.color = c } }) {
            pickColor(e.color) { c -> edit(state, null) { it.color = c } }
        }
    }
}

/**
 * roundToInt rounds halves upward, so 11.5 shows as "12 px" and 11.4 as "11 px".
 */
private fun pxLabel(v: Float): String = "${v.roundToInt()} px"

/** One circle per colour (the selected one ringed; a transparent one drawn over the surface),
 *  then a hue-wheel circle that opens the colour picker. */
@Composable
private fun ColorSwatches(colors: List<Int>, selected: Int, onSelect: (Int) -> Unit, onPick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Selection compares the whole ARGB int, so a colour that differs only in alpha is not
        // ringed.
        for (c in colors) {
            val sel = c == selected
            // ushr 24 keeps just the top 8 bits without sign extension, so opaque colours, which
            // are negative ints, give 255 and only alpha 0 swaps to the surface colour.
            Box(
                Modifier.size(24.dp).clip(CircleShape)
                    .background(if (c ushr 24 == 0) cs.surface else Color(c))
                    .border(if (sel) 3.dp else 1.dp, if (sel) JointoPurple else cs.outline, CircleShape)
                    .clickable { onSelect(c) },
            )
        }
        // The sweep gradient starts and ends on red, so the hue wheel has no visible seam where it
        // closes.
        Box(
            Modifier.size(24.dp).clip(CircleShape)
                .background(Brush.sweepGradient(listOf(Color.Red, Color.Yellow, Color.Green, Color.Cyan, Color.Blue, Color.Magenta, Color.Red)))
                .clickable(onClick = onPick),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Default.Palette, tr("Özel renk"), Modifier.size(12.dp), Color.White) }
    }
}
