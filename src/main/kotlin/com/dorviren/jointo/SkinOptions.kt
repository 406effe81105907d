/*
 * Builds the skin settings panel from one SkinEdit, which holds the skin being edited, the
 * selected slot, the mode and a status note. A segment switch picks between per-slot images and
 * cutting from a single image; in cut mode CutPanel takes over and nothing below it is drawn.
 * Otherwise it shows a tile per slot, a mirror toggle, fine-tuning sliders for the selected slot,
 * talking-mouth sliders when a head exists, and a row of saved skins. Every slider writes straight
 * into the mutable part or mouth values of edit.skin and then calls edit.bump().
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.icons.filled.AddPhotoAlternate

/** Kaplama ayarları: yuva görselleri, seçili yuvanın ince ayarı, konuşan ağız ve kayıtlı karakterler. */
@Composable
fun SkinOptions(edit: SkinEdit) {
    val cs = MaterialTheme.colorScheme

    StudioSegment(
        options = listOf(false to tr("Parça görselleri"), true to tr("Tek görselden")),
        selected = edit.cutMode,
        onSelect = { v -> edit.switchMode(v) },
    )
    // The note is drawn before the cut-mode return, so it appears in both modes.
    edit.note?.let { n -> Text(n, color = Color(0xFFE84677), fontSize = 12.sp, fontWeight = FontWeight.Bold) }

    // An early return from the composable ends this panel here, so the slot grid, sliders and
    // library row are not composed in cut mode.
    if (edit.cutMode) { CutPanel(edit); return }

    Text(
        tr("Görselleri yuvalara sürükle-bırak ya da tıklayıp seç. Saydam PNG en iyisi; eklem noktası görselin dolu kısmından bulunur."),
        color = cs.onSurfaceVariant, fontSize = 12.sp, lineHeight = 16.sp,
    )

    // Yuva ızgarası.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // SkinSlots.ALL sets the order of the tiles, and each tile has a fixed 88×84 dp size so
        // the FlowRow wraps them evenly.
        for (slot in SkinSlots.ALL) {
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(SkinSlots.label(slot), color = cs.onSurfaceVariant, fontSize = 10.5.sp)
                SkinSlotTile(edit, slot, Modifier.width(88.dp).height(84.dp))
            }
        }
    }

    DeskToggle(tr("Eksik tarafı aynala"), edit.mirror,
        tr("Tek kol ya da bacak görseli iki yana kullanılır")) { v -> edit.toggleMirror(v) }

    // Seçili yuva için ince ayar ve işlemler.
    edit.skin.part(edit.slot)?.let { p ->
        if (!p.mirror) {
            // This section only appears when the selected slot has a part whose mirror flag is
            // false; a mirrored part gets no sliders and no replace or remove buttons.
            StudioCaption(trf("İnce ayar · %s", SkinSlots.label(edit.slot)))
            // The slot is captured once, and each callback looks the part up again through it
            // instead of using p, so the write reaches the part currently in that slot; if the
            // slot is empty by then, the ?. skips the write.
            val sl = edit.slot
            StudioSlider(tr("Ölçek"), p.scale, 0.3f..3f, { "%.2f".format(it) }) { v ->
                edit.skin.part(sl)?.scale = v; edit.bump()
            }
            StudioSlider(tr("Döndür"), p.rot, -180f..180f, { "%.2f".format(it) }) { v ->
                edit.skin.part(sl)?.rot = v; edit.bump()
            }
            // The horizontal offset is shown as a fraction of the part's width and converted back
            // on change. For example, with w = 200 and dx = 50 the slider shows 0.25, and moving
            // it to -0.1 sets dx to -20. The ±0.5 range limits the shift to half the width.
            StudioSlider(tr("Yatay kaydır"), p.dx / p.w, -0.5f..0.5f, { "%.2f".format(it) }) { v ->
                edit.skin.part(sl)?.let { it.dx = v * it.w }; edit.bump()
            }
            // Same conversion as the horizontal slider, using the part's height h.
            StudioSlider(tr("Dikey kaydır"), p.dy / p.h, -0.5f..0.5f, { "%.2f".format(it) }) { v ->
                edit.skin.part(sl)?.let { it.dy = v * it.h }; edit.bump()
            }
            // Ağız yuvasında eklem ve uç ayarı yok.
            if (sl != "mouth") {
                // a0y and a1y are edited as fractions from 0 to 1 and are labelled as the joint
                // point and the tip point.
                StudioSlider(tr("Eklem noktası (dikey)"), p.a0y, 0f..1f, { "%.2f".format(it) }) { v ->
                    edit.skin.part(sl)?.a0y = v; edit.bump()
                }
                StudioSlider(tr("Uç noktası (dikey)"), p.a1y, 0f..1f, { "%.2f".format(it) }) { v ->
                    edit.skin.part(sl)?.a1y = v; edit.bump()
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                DeskSmallButton(tr("Görseli değiştir"), Icons.Default.AddPhotoAlternate, Modifier.weight(1f)) {
                    // setImage only runs when the dialog returns a non-null file.
                    FileDialogs.open(SkinSlots.label(sl), FileDialogs.IMAGES)?.let { edit.setImage(sl, it) }
                }
                DeskSmallButton(tr("Kaldır"), Icons.Default.Delete, Modifier.weight(1f),
                    Color(0xFFE84677), Color(0x14E84677)) { edit.remove(sl) }
            }
        }
    }

    // Konuşan ağız.
    if (edit.skin.part("head") != null) {
        // mouth is indexed as 0 horizontal, 1 vertical and 2 width, so it must have at least three
        // entries whenever it is non-null.
        val m = edit.skin.mouth
        DeskToggle(tr("Konuşan ağız"), m != null,
            tr("Seslendirmede ağız sesle açılıp kapanır")) { checked -> edit.showMouth(checked) }
        if (m != null) {
            // Callbacks read edit.skin.mouth again, so if the mouth has been switched off
            // meanwhile, set is skipped.
            StudioSlider(tr("Ağız yatay"), m[0], 0f..1f, { "%.2f".format(it) }) { v ->
                edit.skin.mouth?.set(0, v); edit.bump()
            }
            StudioSlider(tr("Ağız dikey"), m[1], 0f..1f, { "%.2f".format(it) }) { v ->
                edit.skin.mouth?.set(1, v); edit.bump()
            }
            StudioSlider(tr("Ağız genişliği"), m[2], 0.05f..0.8f, { "%.2f".format(it) }) { v ->
                edit.skin.mouth?.set(2, v); edit.bump()
            }
        }
    }

    // Önceki karakterler.
    SkinLibrary.load()
    // load() is called on every recomposition before skins is read.
    if (SkinLibrary.skins.isNotEmpty()) {
        StudioCaption(tr("Kendi karakterlerin"))
        Row(modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A chip is tinted purple when its id matches the skin being edited.
            for (s in SkinLibrary.skins) {
                Row(
                    Modifier.clip(CircleShape)
                        .background(
                            if (s.id == edit.skin.id) JointoPurple.copy(alpha = 0.12f) else cs.surface
                        )
                        .border(1.dp, cs.outline, CircleShape)
                        .clickable {
                            // The chip passes s.copyLook() to setSkin rather than s itself, and
                            // resets the slot to head so the fine-tuning section targets the head.
                            edit.setSkin(s.copyLook())
                            edit.slot = "head"
                        }
                        .padding(start = 12.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(s.name, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    // The close button has its own clickable inside the chip's clickable. Compose
                    // hands the tap to the innermost clickable, so deleting does not also select
                    // the skin.
                    Box(
                        Modifier.size(24.dp).clip(CircleShape)
                            .clickable { SkinLibrary.delete(s) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Default.Close, contentDescription = tr("Sil"),
                            modifier = Modifier.size(14.dp),
                            tint = cs.onSurfaceVariant
                        )
                    }
                }
            }
        }
    }
}
