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
import com.dorviren.jointo.icons.filled.AutoAwesome
import com.dorviren.jointo.icons.filled.FormatColorText

/* ───────── Yazı Efektleri ───────── */

private fun fxSummary(fx: TextFx?): String? {
    // Returns null both for no effects and for an all-off set, which the header shows as "Yok". A
    // nonzero arc counts as an effect even without a toggle.
    if (fx == null) return null
    return listOf(
        if (fx.shadow != null) tr("Gölge") else null,
        if (fx.outline != null) tr("Kontur") else null,
        if (fx.stitch != null) tr("Keçe dikişi") else null,
        if (fx.band != null) tr("Şerit") else null,
        if (fx.neon != null) tr("Neon") else null,
        if (fx.arc != 0f) tr("Eğri") else null
    ).filterNotNull().joinToString(" · ").ifEmpty { null }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TextFxSection(
    state: EditorState, ui: DeskUi,
    pickColor: (Int, (Int) -> Unit) -> Unit
) {
    // With no text selected the whole section is omitted.
    val e = state.selectedText ?: return
    val fx = e.tfx
    // Effect defaults and the inset and band slider ranges scale with this text size. At size 100
    // a new stitch is inset 8 px with a 22 px maximum, and a new band gets top 26 and bottom 18
    // with a 42 px maximum.
    val fxInfo = e.size
    StudioSection(
        ui, tr("Yazı efektleri"), Icons.Default.FormatColorText,
        JointoTeal, fxSummary(fx) ?: tr("Yok")
    ) {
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
        // Applies the edit to the current tfx stored on the selected text, so every setter
        // rebuilds the effect set from the model rather than from a local copy.
        fun setFx(transform: TextFx.() -> TextFx) =
            state.modifyText(state.selectedId) { it.copy(tfx = it.tfx.transform()) }

        // Gölge
        val shadow = fx.shadow
        // The switch value is ignored. The toggle flips on whether the effect was present when
        // rendered: an existing shadow is removed, and a missing one gets FxShadow defaults.
        Enable(tr("Gölge"), shadow != null) {
            setFx { copy(shadow = if (shadow != null) null else FxShadow()) }
        }
        if (shadow != null) {
            StudioRow(tr("Bulanıklık"), shadow.blur, 0f..30f, "px", ui, 9) {
                val s = shadow
                // Builds the new shadow from the one rendered in this composition. The other
                // sliders follow the same pattern, so a slider change keeps that effect's other
                // fields.
                setFx { copy(shadow = s?.copy(blur = it)) }
            }
            StudioRow(tr("Uzaklık"), shadow.offset, 0f..14f, "px", ui, 9) {
                val s = shadow
                setFx { copy(shadow = s?.copy(offset = it)) }
            }
            StudioRow(tr("Açı"), shadow.angle, 0f..360f, "°", ui, 9) {
                val s = shadow
                setFx { copy(shadow = s?.copy(angle = it)) }
            }
            val sc = shadow.color
            StudioColorRow(tr("Gölge rengi"), sc, ui) {
                pickColor(sc) { c -> setFx { copy(shadow = shadow?.copy(color = c)) } }
            }
            StudioRow(tr("Opaklık"), shadow.opacity, 0f..1f, "", ui, 9) {
                val s = shadow
                setFx { copy(shadow = s?.copy(opacity = it)) }
            }
        }
        // Kontur
        val outline = fx.outline
        // A new outline starts white, opaque.
        Enable(tr("Kontur"), outline != null) {
            setFx {
                copy(
                    outline = if (outline != null) null
                    else FxLine(color = 0xFFFFFFFF.toInt())
                )
            }
        }
        if (outline != null) {
            StudioRow(tr("Kalınlık"), outline.width, 0.5f..5f, "px", ui, 9) {
                val s = outline
                setFx { copy(outline = s?.copy(width = it)) }
            }
            val oc = outline.color
            StudioColorRow(tr("Çizgi"), oc, ui) {
                pickColor(oc) { c -> setFx { copy(outline = outline?.copy(color = c)) } }
            }
        }
        // Keçe dikişi
        val stitch = fx.stitch
        // A new stitch starts with fixed dash sizes, so only the inset follows the text size.
        Enable(tr("Keçe dikişi"), stitch != null) {
            setFx {
                copy(
                    stitch = if (stitch != null) null else FxLine(
                        length = 3.5f, spacing = 5.5f, width = 2.8f,
                        inset = fxInfo * 0.08f, rounded = true,
                        color = Color(0xFFC9E5EC).toArgb()
                    )
                )
            }
        }
        if (stitch != null) {
            StudioRow(tr("Dikiş uzunluğu"), stitch.length, 1f..14f, "px", ui, 9) {
                val s = stitch; setFx { copy(stitch = s?.copy(length = it)) }
            }
            StudioRow(tr("Dikiş aralığı"), stitch.spacing, 2f..14f, "px", ui, 9) {
                val s = stitch; setFx { copy(stitch = s?.copy(spacing = it)) }
            }
            StudioRow(tr("Dikiş kalınlığı"), stitch.width, 0.5f..6f, "px", ui, 9) {
                val s = stitch; setFx { copy(stitch = s?.copy(width = it)) }
            }
            StudioRow(tr("Kenar içerleme"), stitch.inset, 0f..fxInfo * 0.22f, "px", ui, 9) {
                val s = stitch; setFx { copy(stitch = s?.copy(inset = it)) }
            }
            Enable(tr("Yumuşak köşe"), stitch.rounded) {
                // Flips the rounded flag that was rendered; the switch's own value is not used.
                val s = stitch; setFx { copy(stitch = s?.copy(rounded = !stitch.rounded)) }
            }
            // Keçe rengi: seçili mevcut kumaş renklerinden
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                StudioLabel(ui, tr("Keçe rengi"))
                // Keyed only on fx, so the swatches are rebuilt when an effect changes, not when
                // layers change. The list holds each fabric layer's colour once, in layer order,
                // and stays empty without fabric layers.
                val palette = remember(fx) {
                    buildList {
                        for (l in state.layers)
                            if (l.fabric != null && l.color !in this) add(l.color)
                    }
                }
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    maxItemsInEachRow = 6
                ) {
                    for (c in palette) {
                        // The stitch colour is marked only if it equals a palette entry exactly. A
                        // colour that matches no fabric layer leaves every swatch unmarked.
                        val active = c == stitch.color
                        Box(
                            Modifier
                                .size(22.dp)
                                .clip(CircleShape)
                                .background(Color(c))
                                .border(
                                    if (active) 2.dp else 1.dp,
                                    if (active) JointoTeal
                                    else ui.stroke.copy(alpha = 0.9f),
                                    CircleShape
                                )
                                .clickable {
                                    setFx { copy(stitch = stitch?.copy(color = c)) }
                                }
                        )
                    }
                }
            }
            StudioRow(tr("Keçe opaklığı"), stitch.opacity, 0.2f..1f, "", ui, 9) {
                val s = stitch; setFx { copy(stitch = s?.copy(opacity = it)) }
            }
        }
        // Şerit
        val band = fx.band
        Enable(tr("Şerit"), band != null) {
            setFx {
                copy(
                    band = if (band != null) null else FxBand(
                        color = 0xFFFFFFFF.toInt(),
                        top = fxInfo * 0.26f, bottom = fxInfo * 0.18f
                    )
                )
            }
        }
        if (band != null) {
            StudioRow(tr("Üst boşluk"), band.top, 0f..fxInfo * 0.42f, "px", ui, 9) {
                val s = band; setFx { copy(band = s?.copy(top = it)) }
            }
            StudioRow(tr("Alt boşluk"), band.bottom, 0f..fxInfo * 0.42f, "px", ui, 9) {
                val s = band; setFx { copy(band = s?.copy(bottom = it)) }
            }
            StudioRow(tr("Çizgi kalınlığı"), band.stroke, 0f..5f, "px", ui, 9) {
                val s = band; setFx { copy(band = s?.copy(stroke = it)) }
            }
            StudioRow(tr("Çizgi aralığı"), band.gap, 0f..6.5f, "px", ui, 9) {
                val s = band; setFx { copy(band = s?.copy(gap = it)) }
            }
            val bc = band.color
            StudioColorRow(tr("Dolgu"), bc, ui) {
                pickColor(bc) { c -> setFx { copy(band = band?.copy(color = c)) } }
            }
            StudioRow(tr("Dolgu opaklığı"), band.opacity, 0f..1f, "", ui, 9) {
                val s = band; setFx { copy(band = s?.copy(opacity = it)) }
            }
        }
        // Neon
        val neon = fx.neon
        Enable(tr("Neon"), neon != null) {
            setFx {
                copy(
                    neon = if (neon != null) null else FxGlow(
                        color = 0xFFFF4F9E.toInt(), intensity = 0.75f, spread = fxInfo * 0.12f
                    )
                )
            }
        }
        if (neon != null) {
            val nc = neon.color
            StudioColorRow(tr("Neon rengi"), nc, ui) {
                pickColor(nc) { c -> setFx { copy(neon = neon?.copy(color = c)) } }
            }
            StudioRow(tr("Yoğunluk"), neon.intensity, 0.15f..1f, "", ui, 9) {
                val s = neon; setFx { copy(neon = s?.copy(intensity = it)) }
            }
            StudioRow(tr("Yayılma"), neon.spread, 0.02f..0.34f, "", ui, 9) {
                val s = neon; setFx { copy(neon = s?.copy(spread = it)) }
            }
        }
        // Eğimli yazı
        val arc = fx.arc
        // Arc has no on/off switch. 0 means straight text and is also what drops it from the
        // summary.
        StudioRow(
            tr("Eğri"), arc, -1f..1f, "", ui, 9,
            tip = tr("0 = düz yazı. Negatif yay yukarı (∩), pozitif yay aşağı (∪) bükülür — logo bantlarında biberon")
        ) {
            setFx { copy(arc = it) }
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
    DropdownMenu(
        expanded = open,
        onDismissRequest = onDismiss
    ) {
            Box(Modifier.width(240.dp)) {
                Column(Modifier.padding(vertical = 8.dp)) {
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
                                    style.name,
                                    color = if (style == current) JointoPink else cs.onSurface
                                )
                            },
                            onClick = { onPick(style); onDismiss() }
                        )
                    }
                    // Kaldır seçeneği
                    if (current != null) {
                        DropdownMenuItem(
                            text = { Text(tr("Kaldır"), color = cs.onSurfaceVariant) },
                            onClick = onClear
                        )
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
        Icon(
            Icons.Filled.KeyboardArrowDown, null,
            Modifier.size(16.dp), Color.White
        )
    }
}
