/*
 * Turns the selected text element's effect settings into a sidebar section. It shows a header
 * summary, then for each effect a switch and, while that effect is on, sliders and colour rows for
 * its fields. Every control writes through one helper that copies the effects, applies a change
 * and hands the result to the editor's bubble editing; slider keys merge one drag into one undo
 * step. Opacity controls work on the alpha byte of the packed colour Int. The same file also draws
 * the animation style dropdown and the gradient pill that opens it.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin
import com.dorviren.jointo.icons.filled.AutoAwesome
import com.dorviren.jointo.icons.filled.FormatColorText

/* ───────── Yazı Efektleri ───────── */

private fun fxSummary(fx: TextFx?): String? {
    // Returns null both for no effects and for an all-off set, which the header shows as "Yok". A
    // nonzero arc counts as an effect even without a toggle.
    if (fx == null) return null
    // Labels are joined in a fixed order, so shadow plus neon reads "Gölge · Neon".
    return listOf(
        if (fx.shadow != null) tr("Gölge") else null,
        if (fx.outline != null) tr("Kontur") else null,
        if (fx.stitch != null) tr("Keçe dikişi") else null,
        if (fx.band != null) tr("Şerit") else null,
        if (fx.neon != null) tr("Neon") else null,
        if (fx.arc != 0f) tr("Eğri") else null
    ).filterNotNull().joinToString(" · ").ifEmpty { null }
}

/**
 * pickColor is called with the current colour and a callback that receives the chosen one.
 */
@Composable
fun TextFxSection(
    state: EditorState, ui: DeskUi,
    pickColor: (Int, (Int) -> Unit) -> Unit
) {
    // With no text selected the whole section is omitted.
    val e = state.selectedText ?: return
    // All controls below read this snapshot, so a null fx shows every switch off.
    val fx = e.tfx
    // Effect defaults and the slider ranges scale with this text size.
    val fxInfo = e.size
    StudioSection(
        ui, tr("Yazı efektleri"), Icons.Default.FormatColorText,
        JointoTeal, fxSummary(fx) ?: tr("Yok")
    ) {
        // Local helper that lays out a label filling the row's width, with a switch at its end.
        @Composable
        fun Enable(label: String, enabled: Boolean, onToggle: () -> Unit) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                StudioLabel(ui, label, Modifier.weight(1f))
                Switch(
                    checked = enabled,
                    onCheckedChange = { onToggle() },
                    modifier = Modifier.scale(0.8f)
                )
            }
        }
        // Edits a copy of the effects of the selected text (and its twins in the other frames);
        // a set left empty is stored as null. Slider edits pass a key, so one drag is one undo step.
        fun setFx(key: String?, f: (TextFx, TextEl) -> Unit) = state.editBubble(key?.let { "fx:$it" }) { t ->
            val nf = t.tfx?.copy() ?: TextFx()
            // The element t is passed in so toggles can size their defaults from t.size.
            f(nf, t)
            // Storing null when nothing is set means a text with every effect removed goes back to
            // having no effects object.
            t.tfx = if (nf.isEmpty && nf.extra == null) null else nf
        }
        // Opacity is the alpha byte of an effect colour.
        fun alphaOf(c: Int) = (c ushr 24) / 255f
        // ushr keeps the top byte unsigned even though an opaque colour is a negative Int. For
        // example, withAlpha(0xFF112233, 0.5) rounds 127.5 to 128 and gives 0x80112233, which
        // alphaOf reads back as about 0.502.
        fun withAlpha(c: Int, a: Float) = (c and 0x00FFFFFF) or ((a.coerceIn(0f, 1f) * 255f).roundToInt() shl 24)

        // Gölge
        val shadow = fx?.shadow
        // The switch value is ignored. The toggle flips on whether the effect was present when
        // rendered: an existing shadow is removed, and a missing one gets the size's defaults.
        Enable(tr("Gölge"), shadow != null) {
            setFx(null) { x, t -> x.shadow = if (shadow != null) null else TextFx.defShadow(t.size) }
        }
        if (shadow != null) {
            // The blur range grows with the text: at size 50 it runs from 0 to 30 px.
            StudioRow(tr("Bulanıklık"), shadow.blur, 0f..fxInfo * 0.6f, "px", ui, 9) { v ->
                setFx("sb") { x, _ -> x.shadow = x.shadow?.copy(blur = v) }
            }
            // Distance and angle are the polar form of the shadow's dx/dy offset; each keeps the other.
            val dist = hypot(shadow.dx, shadow.dy)
            // atan2 returns -180 to 180 degrees, so the double modulo maps the result into 0..360:
            // an offset of dx 0, dy -4 gives -90, shown as 270.
            val ang = ((Math.toDegrees(atan2(shadow.dy, shadow.dx).toDouble()).toFloat() % 360f) + 360f) % 360f
            // An offset of dx 3, dy 4 shows as distance 5, and this slider reaches 0.4 times the
            // text size.
            StudioRow(tr("Uzaklık"), dist, 0f..fxInfo * 0.4f, "px", ui, 9) { v ->
                val r = Math.toRadians(ang.toDouble())
                // Once the distance is 0, both offsets are 0, and atan2(0, 0) makes the next
                // render show angle 0.
                setFx("sd") { x, _ -> x.shadow = x.shadow?.copy(dx = (v * cos(r)).toFloat(), dy = (v * sin(r)).toFloat()) }
            }
            StudioRow(tr("Açı"), ang, 0f..360f, "°", ui, 9) { v ->
                val r = Math.toRadians(v.toDouble())
                // Rotating uses the distance from the last render, so the shadow moves on a circle
                // of that radius.
                setFx("sa") { x, _ -> x.shadow = x.shadow?.copy(dx = (dist * cos(r)).toFloat(), dy = (dist * sin(r)).toFloat()) }
            }
            val sc = shadow.c
            StudioColorRow(tr("Gölge rengi"), sc, ui) {
                // The picked colour keeps the shadow's opacity.
                pickColor(sc) { c -> setFx(null) { x, _ -> x.shadow = x.shadow?.let { it.copy(c = withAlpha(c, alphaOf(it.c))) } } }
            }
            // Only the alpha byte changes; the colour's RGB stays as it was.
            StudioRow(tr("Opaklık"), alphaOf(sc), 0f..1f, "", ui, 9) { v ->
                setFx("so") { x, _ -> x.shadow = x.shadow?.let { it.copy(c = withAlpha(it.c, v)) } }
            }
        }
        // Kontur
        val outline = fx?.outline
        Enable(tr("Kontur"), outline != null) {
            setFx(null) { x, t -> x.outline = if (outline != null) null else TextFx.defOutline(t.size) }
        }
        if (outline != null) {
            // At text size 40, the outline width runs from 0.5 to 12 px.
            StudioRow(tr("Kalınlık"), outline.w, 0.5f..fxInfo * 0.3f, "px", ui, 9) { v ->
                setFx("ow") { x, _ -> x.outline = x.outline?.copy(w = v) }
            }
            val oc = outline.c
            StudioColorRow(tr("Çizgi"), oc, ui) {
                // Unlike the shadow, stitch, band and neon rows, the picked colour replaces the
                // outline colour whole, alpha included.
                pickColor(oc) { c -> setFx(null) { x, _ -> x.outline = x.outline?.copy(c = c) } }
            }
        }
        // Keçe dikişi
        val stitch = fx?.stitch
        Enable(tr("Keçe dikişi"), stitch != null) {
            setFx(null) { x, t -> x.stitch = if (stitch != null) null else TextFx.defStitch(t.size) }
        }
        if (stitch != null) {
            StudioRow(tr("Dikiş kalınlığı"), stitch.w, 0.5f..fxInfo * 0.2f, "px", ui, 9) { v ->
                setFx("tw") { x, _ -> x.stitch = x.stitch?.copy(w = v) }
            }
            // Keçe rengi: hazır renklerden ya da özel renk.
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                StudioLabel(ui, tr("Keçe rengi"))
                // Both a swatch and the custom picker keep the stitch's current opacity and change
                // only its RGB.
                FxSwatches(
                    stitch.c,
                    { c -> setFx(null) { x, _ -> x.stitch = x.stitch?.let { it.copy(c = withAlpha(c, alphaOf(it.c))) } } },
                ) {
                    pickColor(stitch.c) { c -> setFx(null) { x, _ -> x.stitch = x.stitch?.let { it.copy(c = withAlpha(c, alphaOf(it.c))) } } }
                }
            }
            // The range starts at 0.2, so this slider cannot make the stitch fainter than that.
            StudioRow(tr("Keçe opaklığı"), alphaOf(stitch.c), 0.2f..1f, "", ui, 9) { v ->
                setFx("to") { x, _ -> x.stitch = x.stitch?.let { it.copy(c = withAlpha(it.c, v)) } }
            }
        }
        // Şerit
        val band = fx?.band
        Enable(tr("Şerit"), band != null) {
            setFx(null) { x, t -> x.band = if (band != null) null else TextFx.defBand(t.size) }
        }
        if (band != null) {
            // Padding may go up to the text size itself.
            StudioRow(tr("İç boşluk"), band.pad, 0f..fxInfo, "px", ui, 9) { v ->
                setFx("bp") { x, _ -> x.band = x.band?.copy(pad = v) }
            }
            val bc = band.c
            StudioColorRow(tr("Dolgu"), bc, ui) {
                pickColor(bc) { c -> setFx(null) { x, _ -> x.band = x.band?.let { it.copy(c = withAlpha(c, alphaOf(it.c))) } } }
            }
            // This slider rewrites only the alpha byte, the same way as the shadow opacity.
            StudioRow(tr("Dolgu opaklığı"), alphaOf(bc), 0f..1f, "", ui, 9) { v ->
                setFx("bo") { x, _ -> x.band = x.band?.let { it.copy(c = withAlpha(it.c, v)) } }
            }
        }
        // Neon
        val neon = fx?.neon
        Enable(tr("Neon"), neon != null) {
            setFx(null) { x, t -> x.neon = if (neon != null) null else TextFx.defNeon(t.size) }
        }
        if (neon != null) {
            val nc = neon.c
            StudioColorRow(tr("Neon rengi"), nc, ui) {
                pickColor(nc) { c -> setFx(null) { x, _ -> x.neon = x.neon?.let { it.copy(c = withAlpha(c, alphaOf(it.c))) } } }
            }
            // Neon intensity is the colour's alpha, which this slider keeps between 0.15 and 1.
            StudioRow(tr("Yoğunluk"), alphaOf(nc), 0.15f..1f, "", ui, 9) { v ->
                setFx("ni") { x, _ -> x.neon = x.neon?.let { it.copy(c = withAlpha(it.c, v)) } }
            }
            // Spread starts at 1 px and reaches 0.8 times the text size.
            StudioRow(tr("Yayılma"), neon.blur, 1f..fxInfo * 0.8f, "px", ui, 9) { v ->
                setFx("nb") { x, _ -> x.neon = x.neon?.copy(blur = v) }
            }
        }
        // Eğimli yazı: 0 is straight text; the sign is the direction (positive bends up) and the
        // size the radius, scaled to the longest line (at least 40).
        val arc = fx?.arc ?: 0f
        // The text is laid out again on each recomposition of this section to measure its longest
        // line.
        val tw = Bubbles.layout(e, state.project).block.longestLine.coerceAtLeast(40f)
        Enable(tr("Eğri"), arc != 0f) {
            // Turning the curve on starts from TextFx.defArc for that width; turning it off stores
            // 0, which both the summary and this switch treat as off.
            setFx(null) { x, _ -> x.arc = if (arc != 0f) 0f else TextFx.defArc(tw) }
        }
        if (arc != 0f) {
            Enable(tr("Yukarı kavis"), arc > 0f) {
                // Negating the current value flips the direction and keeps the radius, so 120
                // becomes -120.
                setFx(null) { x, _ -> x.arc = -x.arc }
            }
            // The slider shows the magnitude: with a 100 px longest line it spans 20 to 400 px,
            // and the sign of the current arc is reapplied to the new value.
            StudioRow(tr("Yarıçap"), abs(arc), tw * 0.2f..tw * 4f, "px", ui, 9) { v ->
                setFx("arc") { x, _ -> x.arc = v * (if (x.arc < 0f) -1f else 1f) }
            }
        }
    }
}

/* ───────── Animasyon ───────── */

@Composable
fun AnimateMenu(
    open: Boolean, current: AnimStyle?,
    onDismiss: () -> Unit, onPick: (AnimStyle) -> Unit, onClear: () -> Unit
) {
    val cs = MaterialTheme.colorScheme
    // Visibility is left entirely to the caller: open drives expanded, and outside taps only call
    // onDismiss.
    DropdownMenu(
        expanded = open,
        onDismissRequest = onDismiss
    ) {
            Box(Modifier.width(240.dp)) {
                Column(Modifier.padding(vertical = 8.dp)) {
                    // The translated heading is upper-cased again, so a lower-case translation
                    // still shows as a caps label.
                    Text(
                        tr("ANİMASYON").uppercase(),
                        color = cs.onSurfaceVariant,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight(800)
                    )
                    // Seçenekler
                    for (style in AnimStyle.entries) {
                        // Picking a style also closes the menu. The current style is shown in
                        // pink.
                        DropdownMenuItem(
                            text = {
                                Text(
                                    "${style.emoji} ${style.label}",
                                    color = if (style == current) JointoPink else cs.onSurface
                                )
                            },
                            onClick = { onPick(style); onDismiss() }
                        )
                    }
                    // Kaldır seçeneği
                    if (current != null) {
                        // Removing runs onClear only; unlike a style pick, no onDismiss call
                        // follows here.
                        DropdownMenuItem(
                            text = { Text(tr("Kaldır"), color = cs.onSurfaceVariant) },
                            onClick = onClear
                        )
                        // The divider appears only together with the remove item, below it.
                        HorizontalDivider(color = cs.outlineVariant)
                    }
                }
            }
    }
}

/** Pembe-mor degrade dolgulu, beyaz yazılı animasyon düğmesi; dar üst çubukta yalnızca ikonlar */
@Composable
fun AnimatePill(onClick: () -> Unit) {
    val accent = JointoPink
    // The gradient runs from the pink accent to this violet, and the shadow is tinted with the
    // accent.
    val next = Color(0xFFB06BF0)
    Row(
        Modifier
            .heightIn(min = 38.dp)
            .shadow(
                6.dp, RoundedCornerShape(12.dp),
                ambientColor = accent, spotColor = accent
            )
            .clip(RoundedCornerShape(12.dp))
            .background(Brush.linearGradient(listOf(accent, next)))
            .clickable(onClick = onClick)
            .padding(horizontal = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both icons pass a null content description.
        Icon(
            Icons.Filled.AutoAwesome, null,
            Modifier.size(16.dp), Color.White
        )
        // In a compact top bar only the two icons remain, so the spacer goes with the label.
        if (!LocalTopBarCompact.current) {
            Spacer(Modifier.width(5.dp))
            Text(
                tr("Canlandır"),
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight(800)
            )
        }
        // The arrow is drawn in both the compact and the full width.
        Icon(
            Icons.Filled.KeyboardArrowDown, null,
            Modifier.size(16.dp), Color.White
        )
    }
}
