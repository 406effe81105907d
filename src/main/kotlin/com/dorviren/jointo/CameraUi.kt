/*
 * Provides two Compose editor controls: a zoom slider that maps a bounded zoom factor onto a
 * base-2 logarithmic track, and a camera follow section that reads EditorState to show either a
 * pin prompt or the current follow target with its mode and actions. The section's chips write
 * back through EditorState calls such as pinCamera, setFollowOptions, scheduleCameraFollowDrive
 * and removeCameraFollowClip, and each editing action in the follow branch is gated on the project
 * having no camera keys.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.icons.filled.CenterFocusStrong
import com.dorviren.jointo.icons.filled.Flag
import com.dorviren.jointo.icons.filled.PushPin
import com.dorviren.jointo.icons.filled.SkipNext
import kotlin.math.pow

@Composable
fun ZoomSlider(label: String, z: Float, onBegin: () -> Unit = {}, onChange: (Float) -> Unit) {
    // The slider runs on log2 of the zoom.
    val zMin = 0.10f; val zMax = 8.0f
    // lo and hi bound the track in log space: log2(0.10) ≈ -3.32 and log2(8.0) = 3. Every doubling
    // of zoom therefore gets the same slider travel, and 1x sits at log value 0.
    val lo = Math.log(zMin.toDouble()).toFloat() / Math.log(2.0).toFloat()
    val hi = Math.log(zMax.toDouble()).toFloat() / Math.log(2.0).toFloat()
    // z is clamped before the log so an out-of-range zoom puts the thumb at an end of the track;
    // an unclamped z of 0 or below would give negative infinity or NaN.
    val v = Math.log(z.coerceIn(zMin, zMax).toDouble()).toFloat() / Math.log(2.0).toFloat()
    
    // The format lambda converts back with 2^it, so a thumb at log value 1 is labelled "2.00x".
    StudioSlider(
        label = label,
        value = v,
        range = lo .. hi,
        format = { "${"%.2f".format(2f.pow(it))}x" },
        onStart = onBegin
    ) { newLog -> 
        val nz = 2f.pow(newLog)
        // The result is clamped again so float round-off in pow cannot hand back a zoom just
        // outside 0.10..8.0.
        onChange(nz.coerceIn(zMin, zMax))
    }
}

// ════════════════════════════════════════════════════════════════════════════
// KAMERA TAKİBİ — pin (sabitle) + takip modu (sıkı / göreli)
// ════════════════════════════════════════════════════════════════════════════
@Composable
fun CameraFollowSection(state: EditorState, ui: DeskUi?) {
    // The value is read and discarded. If tick is snapshot state, this read makes the section
    // recompose whenever tick changes.
    state.tick
    val p = state.project
    // A null f selects the pin prompt branch and leaves the section subtitle empty.
    val f = state.getFollowHere()
    StudioSection(ui, tr("Kamera takibi"), Icons.Default.CenterFocusStrong, FollowColor, f?.let { state.puppetName(it.g) }) {
        if (f == null) {
            Row(Modifier.padding(horizontal = 8.dp, vertical = 6.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.PushPin, null, tint = Color.White.copy(alpha = 0.45f), modifier = Modifier.size(14.dp))
                Spacer(Modifier.width(6.dp))
                Text(tr("Sahneyi kaydırıp zoomu ayarla, sonra sabitle."), color = Color.White.copy(alpha = 0.55f), fontSize = 11.sp, modifier = Modifier.weight(1f))
            }
            Row(Modifier.padding(horizontal = 10.dp, vertical = 6.dp).fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                MiniChip("📌 ${tr("Bu Odaya Sabitle")}", FollowColor) { state.pinCamera(null) }
            }
        } else {
            // canEdit is true only while cameraKeys is empty. Each click handler below checks the
            // flag again, so a disabled chip does nothing even if its click still fires.
            val canEdit = p.cameraKeys.isEmpty()
            val canChain = canEdit
            // filled needs a camera chain starting at this follow's id and cameraDeferred being
            // false. It swaps the Flag icon for PushPin and reveals the drive chip.
            val filled = p.cameraChains.any { it.startKey == f.id } && !p.cameraDeferred
            Row(Modifier.padding(horizontal = 8.dp, vertical = 6.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Icon(if (filled) Icons.Default.PushPin else Icons.Default.Flag, null, tint = FollowColor, modifier = Modifier.size(14.dp))
                Spacer(Modifier.width(6.dp))
                Text(tr("Kamera \"${state.puppetName(f.g)}\"'e bağlı"), color = Color.White.copy(alpha = 0.78f), fontSize = 11.sp, modifier = Modifier.weight(1f))
            }
            Row(Modifier.padding(horizontal = 10.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FieldLabel(tr("Takip modu"))
                // The identity lambda passed to setFollowOptions leaves the other options as they
                // are, so only tight changes.
                MiniChip(tr("🎯 Sıkı"), FollowColor, selected = f.tight, enabled = canEdit, onClick = { if (canEdit) state.setFollowOptions(tight = true) { it } })
                MiniChip(tr("〰 Göreli"), FollowColor, selected = !f.tight, enabled = canEdit, onClick = { if (canEdit) state.setFollowOptions(tight = false) { it } })
            }
            Row(Modifier.padding(horizontal = 10.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                MiniChip(tr("Takibi Kaldır"), StudioHi, enabled = canEdit, onClick = { if (canEdit) state.pinCamera(null) })
                if (filled) {
                    MiniChip(tr("📹 Sahnem bitsin, kamerayı taşı"), FollowColor, enabled = canChain, onClick = {
                        if (canChain) state.scheduleCameraFollowDrive(f.id)
                    })
                }
                // The toast appears only when removeCameraFollowClip returns true.
                MiniChip(tr("🗑 Başlangıç+takip+takip atla"), StudioRed, enabled = canEdit, onClick = {
                    if (canEdit && state.removeCameraFollowClip(f.id)) state.toast(tr("Başlangıç, takip ve takip atlamaları silindi"))
                })
            }
            // The hint row is shown only while the follow can still be edited.
            if (canEdit) {
                Row(Modifier.padding(horizontal = 10.dp, vertical = 6.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.SkipNext, null, tint = Color.White.copy(alpha = 0.45f), modifier = Modifier.size(14.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(tr("Alt sahneye geçmek için önce sahneleştir (CapCut akışı)."), color = Color.White.copy(alpha = 0.45f), fontSize = 11.sp, modifier = Modifier.weight(1f))
                }
            }
        }
    }
}
