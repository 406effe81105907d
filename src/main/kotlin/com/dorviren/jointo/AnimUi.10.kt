/*
 * Builds the effects panel for the selected text element, covering shadow, outline, stitch,
 * background band, neon and arc. Each effect has a toggle that either creates a default value or
 * clears it to null; arc instead uses zero to mean off. While an effect is present, the panel
 * shows colour swatches, a picker and sliders whose ranges scale with size. Every edit goes
 * through setFx, which rebuilds TextFx from the element currently held in state rather than from
 * the fx parameter.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import kotlin.math.abs

/**
 * Harf etkileri: gölge, kontur, keçe dikişi, zemin şeridi, neon ve eğri yazı.
 * Her efekt aç-kapa + bir-iki ayar sunar.
 */

@Composable
private fun ColumnScope.TextFxSection(
    fx: TextFx?,
    state: EditorState,
    element: TextEl,
    pickColor: (Int, (Int) -> Unit) -> Unit,
    size: Float,
) {
    // Applies a change to the effects of the selected text element.
    fun setFx(transform: (TextFx) -> TextFx) {
        // If the selection is not a TextEl, it is returned unchanged. A null textFx starts from
        // TextFx(), so the first toggle creates the effects object.
        state.updateSelected { (it as? TextEl)?.let { t -> t.copy(textFx = transform(t.textFx ?: TextFx())) } ?: it }
    }

    // ── Gölge ──
    DeskToggle(tr("Gölge"), fx?.shadow != null, onCheckedChange = {
        setFx { f ->
            f.copy(shadow = if (!it) null else f.shadow ?: FxShadow())
        }
    })
    // The swatch callback and the picker callback write the colour the same way. Because they use
    // f.shadow?.copy, an update arriving after the shadow was cleared leaves it null.
    fx?.shadow?.let { sh ->
        FxSwatches(sh.c, { c -> setFx { f -> f.copy(shadow = f.shadow?.copy(c = c)) } }) { pickColor(sh.c) { c -> setFx { f -> f.copy(shadow = f.shadow?.copy(c = c)) } } }
        // With size 50, blur ranges over 0..30 and both offsets over -20..20.
        StudioSlider(tr("Bulanıklık"), sh.blur, 0f..size * 0.6f, { v ->
            "%.1f".format(v)
        }) { v -> setFx { f -> f.copy(shadow = f.shadow?.copy(blur = v)) } }
        StudioSlider(tr("Yatay kayma"), sh.dx, -size * 0.4f..size * 0.4f, { v ->
            "%.1f".format(v)
        }) { v -> setFx { f -> f.copy(shadow = f.shadow?.copy(dx = v)) } }
        StudioSlider(tr("Dikey kayma"), sh.dy, -size * 0.4f..size * 0.4f, { v ->
            "%.1f".format(v)
        }) { v -> setFx { f -> f.copy(shadow = f.shadow?.copy(dy = v)) } }
    }

    // ── Kontur ──
    DeskToggle(
        tr("Kontur"), fx?.outline != null,
        tr("Harflerin çevresinde dış çizgi."),
        onCheckedChange = {
            setFx { f ->
                f.copy(
                    outline = if (!it) null
                    else f.outline ?: FxLine()
                )
            }
        })
    fx?.outline?.let { ol ->
        FxSwatches(ol.c, { c -> setFx { f -> f.copy(outline = f.outline?.copy(c = c)) } }) { pickColor(ol.c) { c -> setFx { f -> f.copy(outline = f.outline?.copy(c = c)) } } }
        // Outline width starts at 0.5, so a non-zero stroke is always selectable.
        StudioSlider(tr("Kalınlık"), ol.w, 0.5f..size * 0.3f, { v ->
            "%.1f".format(v)
        }) { v -> setFx { f -> f.copy(outline = f.outline?.copy(w = v)) } }
    }

    // ── Keçe dikişi ──
    DeskToggle(
        tr("Keçe dikişi"), fx?.stitch != null,
        tr("Harf kenarında kesik dikiş ipliği."),
        onCheckedChange = {
            setFx { f ->
                f.copy(
                    stitch = if (!it) null
                    else f.stitch ?: FxLine()
                )
            }
        })
    fx?.stitch?.let { st ->
        FxSwatches(st.c, { c -> setFx { f -> f.copy(stitch = f.stitch?.copy(c = c)) } }) { pickColor(st.c) { c -> setFx { f -> f.copy(stitch = f.stitch?.copy(c = c)) } } }
        StudioSlider(tr("Kalınlık"), st.w, 0.5f..size * 0.2f, { v ->
            "%.1f".format(v)
        }) { v -> setFx { f -> f.copy(stitch = f.stitch?.copy(w = v)) } }
    }

    // ── Zemin şeridi ──
    DeskToggle(tr("Arka plan şeridi"), fx?.band != null, onCheckedChange = {
        setFx { f ->
            f.copy(band = if (!it) null else f.band ?: FxBand())
        }
    })
    // Padding can grow up to the full size value.
    fx?.band?.let { bd ->
        FxSwatches(bd.c, { c -> setFx { f -> f.copy(band = f.band?.copy(c = c)) } }) { pickColor(bd.c) { c -> setFx { f -> f.copy(band = f.band?.copy(c = c)) } } }
        StudioSlider(tr("İç boşluk"), bd.pad, 0f..size, { v ->
            "%.1f".format(v)
        }) { v -> setFx { f -> f.copy(band = f.band?.copy(pad = v)) } }
    }

    // ── Neon ──
    DeskToggle(
        tr("Neon"), fx?.neon != null, tr("Parlayan yazı; koyu zeminde en güzeli."),
        onCheckedChange = {
            setFx { f ->
                f.copy(
                    neon = if (!it) null else f.neon
                        ?: FxGlow()
                )
            }
        })
    fx?.neon?.let { ne ->
        FxSwatches(ne.c, { c -> setFx { f -> f.copy(neon = f.neon?.copy(c = c)) } }) { pickColor(ne.c) { c -> setFx { f -> f.copy(neon = f.neon?.copy(c = c)) } } }
        // Glow starts at 1, so an enabled neon always has some blur.
        StudioSlider(tr("Parıltı"), ne.blur, 1f..size * 0.8f, { v ->
            "%.1f".format(v)
        }) { v -> setFx { f -> f.copy(neon = f.neon?.copy(blur = v)) } }
    }

    // ── Eğri yazı ──
    val lay = Bubbles.layout(element, state.project)
    // The longest line is floored at 40 so the arc bounds stay usable for short text. For a
    // longest line of 20, tw is 40, the default arc is 60 and the radius slider runs from 8 to
    // 160.
    val tw = lay.block.longestLine.coerceAtLeast(40f)
    // The sign of arc encodes its direction. Re-enabling keeps a previous non-zero arc if there is
    // one, and otherwise uses 1.5 times tw.
    DeskToggle(
        tr("Eğri yazı"), fx != null && (fx.arc != 0f), tr("Satır bir yayın üstüne kıvrılır."),
        onCheckedChange = { on ->
            setFx { f ->
                f.copy(
                    arc = if (!on) 0f
                    else (if (f.arc != 0f) f.arc else tw * 1.5f)
                )
            }
        })
    if (fx != null && fx.arc != 0f) {
        // A positive arc selects the upward option.
        val up = fx.arc > 0f
        StudioSegment(
            listOf(true to tr("Yukarı kavis"), false to tr("Aşağı kavis")),
            up,
        ) { toUp ->
            // İşaret değişince mutlak yük korunur, yön flip'lenir.
            setFx { f -> f.copy(arc = if (toUp) abs(f.arc) else -abs(f.arc)) }
        }
        // The slider shows the magnitude and writes it back with the current sign. With arc at -90
        // it shows 90, and dragging to 120 stores -120.
        StudioSlider(tr("Yarıçap"), abs(fx.arc), tw * 0.2f..tw * 4f, { v ->
            "%.1f".format(v)
        }) { v -> setFx { f -> f.copy(arc = if (f.arc > 0f) v else -v) } }
    }

    // This hint is shown whatever effects are enabled.
    HintText(tr("Efektler önizlemede ve dışa aktarmada aynı görünür; Android ve iOS sürümleri yazıyı efektsiz gösterir."))
}
