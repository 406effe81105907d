/*
 * Builds the dropdown entries that copy one frame's scene, or one layer, to other frames, plus the
 * confirmation sheet that follows. Menu items never apply anything themselves: each closes its
 * menu and stores an ApplyRequest in the shared FrameApplyUi.request. FrameApplyDialogHost reads
 * that field, shows a sheet where the user picks a mode, and only on confirm calls
 * state.applyFrameContent. Cancelling, dismissing or confirming all set the field back to null,
 * which hides the sheet again.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.icons.filled.DoneAll
import com.dorviren.jointo.icons.filled.Layers
import com.dorviren.jointo.icons.filled.PushPin
import com.dorviren.jointo.icons.filled.SelectAll

/** "Bu kareyi uygula" alt menüsü. */
@Composable
fun FrameApplyMenuItems(state: EditorState, src: Int, n: Int, close: () -> Unit) {
    Text(tr("Bu kareyi uygula") + " ▸",
        Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp,
        fontWeight = FontWeight.ExtraBold)
    // The source counts as last when it is the final frame or beyond it, e.g. with 5 frames and
    // src 4 the "next frames" item is disabled.
    val last = src >= state.project.frames.size - 1
    // The count shown is n - 1, e.g. n = 3 gives "(2)", and the item stays disabled unless n
    // exceeds 1.
    ApplyItem(if (n > 1) trf("Seçili karelere (%d)", n - 1) else tr("Seçili karelere"),
        Icons.Default.DoneAll, enabled = n > 1) {
        // Closing first and then setting the request lets the menu go away while
        // FrameApplyDialogHost picks up the new request on recomposition.
        close(); FrameApplyUi.request = ApplyRequest(src, ApplyTarget.SELECTED)
    }
    ApplyItem(tr("Tüm karelere"), Icons.Default.SelectAll) {
        close(); FrameApplyUi.request = ApplyRequest(src, ApplyTarget.ALL)
    }
    ApplyItem(tr("Sonraki karelere"), Icons.AutoMirrored.Filled.ArrowForward,
        enabled = !last) {
        close(); FrameApplyUi.request = ApplyRequest(src, ApplyTarget.NEXT)
    }
}

/** Katman için: başka karelere kopyala + sabit katman bayrağı. */
@Composable
fun LayerApplyMenuItems(state: EditorState, li: Int, close: () -> Unit) {
    // An index with no layer, whether out of range or stale, renders no items at all.
    val layer = state.project.layers.getOrNull(li) ?: return
    val multi = state.project.frames.size > 1
    // Copy entries appear only when there is more than one frame and the layer is not static; the
    // static toggle below is always shown.
    if (multi && !layer.isStatic) {
        val sel = state.frameSel.size
        ApplyItem(tr("Bu katmanı seçili karelere kopyala"), Icons.Default.Layers,
            enabled = sel > 1) {
            close()
            // Layer copies use the current frame as source and carry li, so the sheet titles
            // itself with that layer's name.
            FrameApplyUi.request = ApplyRequest(state.frameIndex, ApplyTarget.SELECTED, li)
        }
        ApplyItem(tr("Bu katmanı tüm karelere kopyala"), Icons.Default.Layers) {
            close()
            FrameApplyUi.request = ApplyRequest(state.frameIndex, ApplyTarget.ALL, li)
        }
    }
    // A leading check mark shows the flag is on, and each click flips it.
    ApplyItem((if (layer.isStatic) "✓ " else "") +
            tr("Sabit katman (tüm karelerde aynı)"), Icons.Default.PushPin) {
        close(); state.setLayerStatic(li, !layer.isStatic)
    }
}

/** Bekleyen uygulama isteği varsa onay sayfasını gösterir. */
@Composable
fun FrameApplyDialogHost(state: EditorState) {
    // Nothing is drawn while no request is pending.
    val req = FrameApplyUi.request ?: return
    val p = state.project
    // Targets are recomputed only when the request changes, so the selection is read once when the
    // sheet opens.
    val targets = remember(req) {
        FrameApply.targets(p.frames.size, req.source, state.selectedFrames(), req.target)
    }
    // Keying on req resets the mode to REPLACE for every new request.
    var mode by remember(req) { mutableStateOf(ApplyMode.REPLACE) }
    // When req.layer points at no layer this is null and the sheet describes the whole frame,
    // numbered from 1, so source 0 reads as frame 1.
    val layerName = p.layers.getOrNull(req.layer)?.name
    JSheet(
        title = if (layerName != null) trf("“%s” katmanını kopyala", layerName)
        else trf("Kare %d sahnesini uygula", req.source + 1),
        subtitle = when (req.target) {
            ApplyTarget.SELECTED -> tr("Seçili karelere")
            ApplyTarget.ALL -> tr("Tüm karelere")
            ApplyTarget.NEXT -> tr("Sonraki karelere")
        } + " · " + trn(targets.size, "1 kare", "%d kare"),
        onDismiss = { FrameApplyUi.request = null }
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            JChip(tr("Üzerine yaz"), mode == ApplyMode.REPLACE, Modifier.fillMaxWidth()) {
                mode = ApplyMode.REPLACE
            }
            Text(if (layerName != null)
                tr("Hedef karelerde bu katmanın içeriği kaynakla değişir; diğer katmanlardaki animasyon korunur.")
            else tr("Hedef karelerin çizimleri kaynakla değişir."),
                Modifier.padding(start = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            JChip(tr("Mevcut içeriğin altına ekle"), mode == ApplyMode.UNDER,
                Modifier.fillMaxWidth()) { mode = ApplyMode.UNDER }
            Text(tr("Hedef karelerdeki çizimler kalır; kaynak içerik onların arkasına girer (dekor gibi)."),
                Modifier.padding(start = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
        // Informational text only; nothing in this function applies locks, static layers or undo.
        Text(tr("Kukla pozlarına dokunulmaz; kilitli ve sabit katmanlar atlanır. Tek adımda geri alınır (Ctrl/⌘+Z)."),
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top) {
            TonalButton(tr("Vazgeç"), Modifier.weight(1f)) { FrameApplyUi.request = null }
            // Apply is disabled when the computed target list is empty.
            GradientButton(tr("Uygula"), Modifier.weight(1f), Icons.Default.DoneAll,
                enabled = targets.isNotEmpty()) {
                // The request is cleared before applying so the sheet closes, and stays closed
                // even if the apply call fails.
                FrameApplyUi.request = null
                state.applyFrameContent(req, mode)
            }
        }
    }
}

/**
 * Shared menu row with a 17 dp tinted icon that has no content description.
 */
@Composable
private fun ApplyItem(text: String, icon: ImageVector,
                      enabled: Boolean = true, onClick: () -> Unit) {
    DropdownMenuItem(
        text = { Text(text, fontSize = 13.sp) },
        onClick = onClick, enabled = enabled,
        leadingIcon = { Icon(icon, null, Modifier.size(17.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant) })
}
