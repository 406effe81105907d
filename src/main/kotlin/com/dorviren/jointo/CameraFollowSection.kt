/*
 * Shows the camera-follow controls for the project's rig, reading from the given CamFollow and
 * writing every change through state.editFollow under a per-field key such as "st" or "gs2".
 * Puppets are referred to by their index in rig.puppets: follow.g is the main puppet and follow.gs
 * holds the extra ones. Slider drags call studioEditBegan when they start. Toggles and chips call
 * studioCommit right after their edit. The function returns early when there are no puppets, and
 * again when there is no follow, so the later controls can assume both exist.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorviren.jointo.icons.filled.Key

// Camera-follow section: the follow toggles, the sliders for the follow values, and the
// row of buttons that bake or remove the follow.

@Composable
fun CameraFollowSection(state: EditorState, project: Project, follow: CamFollow?) {
    DeskToggle(tr("Kameradan bak"), state.lookThrough,
        tr("Düzenlerken tuval kameranın gördüğünü gösterir (Shift+C)")) { state.lookThrough = it }
    // With no puppets, only the look-through toggle and this hint are shown.
    if (project.rig.puppets.isEmpty()) {
        HintText(tr("Takip için sahneye bir kukla ekle.")); return
    }

    StudioCaption(tr("Kuklayı takip et"))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // This chip is selected while no follow exists; tapping it removes the current follow and
        // does nothing when there is none.
        DeskChip(tr("Yok"), follow == null, { follow?.let { state.removeFollow(it) } })
        // A blank puppet name falls back to its id; a chip is selected when its index equals
        // follow.g.
        project.rig.puppets.forEachIndexed { g, p ->
            DeskChip(if (p.name.isBlank()) p.id else p.name,
                follow?.g == g, { selectFollowPuppet(state, follow, g) })
        }
    }
    if (follow == null) { HintText(tr("Kukla seç: kamera şimdiki andan sona kadar onu yumuşakça izler. Zaman çizelgesindeki turuncu çubuğun uçlarını sürükleyerek aralığı değiştir.")); return }

    // Passed as onStart to each slider so that an edit begins when a drag starts.
    fun begin() { studioEditBegan(state) }
    // Both time sliders span the timeline length but never end before follow.en, so a follow
    // ending at 10s on an 8s timeline gets a 0..10 range.
    val end = project.timelineSeconds.coerceAtLeast(follow.en)
    StudioSlider(tr("Başlangıç"), follow.st, 0f..end, { "%.1fs".format(it) }, onStart = ::begin) {
        state.editFollow(follow, "st") { f -> f.st = it }
    }
    StudioSlider(tr("Bitiş"), follow.en, 0f..end, { "%.1fs".format(it) }, onStart = ::begin) {
        state.editFollow(follow, "en") { f -> f.en = it }
    }
    StudioSlider(tr("Yumuşatma"), follow.sm, 0f..1f, { "%.2f".format(it) }, onStart = ::begin) {
        state.editFollow(follow, "sm") { f -> f.sm = it }
    }
    // Stored as fractions and shown as percentages, so 0.25 displays as "25%".
    StudioSlider(tr("Ölü bölge"), follow.dzx, 0f..0.6f, { "%.0f%%".format(it * 100) }, onStart = ::begin) {
        state.editFollow(follow, "dzx") { f -> f.dzx = it }
    }
    StudioSlider(tr("İleri bakış"), follow.lead, 0f..0.4f, { "%.0f%%".format(it * 100) }, onStart = ::begin) {
        state.editFollow(follow, "lead") { f -> f.lead = it }
    }
    StudioSlider(tr("Giriş/çıkış harmanı"), follow.bl, 0f..2f, { "%.1fs".format(it) }, onStart = ::begin) {
        state.editFollow(follow, "bl") { f -> f.bl = it }
    }
    DeskToggle(tr("Yatay kilit"), follow.lx, tr("Kamera yatayda kuklayı izlemez")) {
        state.editFollow(follow, "lx") { f -> f.lx = it }; studioCommit(state)
    }
    DeskToggle(tr("Dikey kilit"), follow.ly, tr("Yürürken kamera aşağı yukarı sallanmaz")) {
        state.editFollow(follow, "ly") { f -> f.ly = it }; studioCommit(state)
    }
    // NaN in z means no zoom override: switching on starts at 1f, switching off writes NaN back,
    // and the zoom slider only appears while z is a number.
    DeskToggle(tr("Yakınlığı ayarla"), !follow.z.isNaN(), tr("Kapalıyken yakınlık kamera anahtarlarından gelir")) {
        state.editFollow(follow, "z") { f -> f.z = if (it) 1f else Float.NaN }; studioCommit(state)
    }
    if (!follow.z.isNaN()) {
        ZoomSlider(tr("Yakınlık"), follow.z, ::begin) {
            state.editFollow(follow, "z") { f -> f.z = it }; studioCommit(state)
        }
    }

    if (project.rig.puppets.size > 1) {
        StudioCaption(tr("Birlikte takip et"))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)) {
            project.rig.puppets.forEachIndexed { g, p ->
                val marked = g == follow.g || follow.gs.contains(g)
                DeskChip(if (p.name.isBlank()) p.id else p.name, marked, {
                    if (g != follow.g) { state.editFollow(follow, "gs$g") { f -> toggleExtra(f, g) }; studioCommit(state) }
                })
            }
        }
    }

    // az serves as both the on flag and the margin: any value above 0 means on. Enabling sets 0.1
    // (10%), and the margin slider's floor of 0.02 keeps it above zero.
    DeskToggle(tr("Otomatik yakınlaştır"), follow.az > 0f,
        tr("İzlenen kuklaların hepsi kadraja sığacak kadar uzaklaşır")) {
        state.editFollow(follow, "az") { f -> f.az = if (it) 0.1f else 0f }; studioCommit(state)
    }
    if (follow.az > 0f) {
        StudioSlider(tr("Kenar payı"), follow.az, 0.02f..0.4f, { "%.0f%%".format(it * 100) }, onStart = ::begin) {
            state.editFollow(follow, "az") { f -> f.az = it }
        }
    }

    // Offsets reach half the frame either way, so a width of 1920 gives -960..960.
    StudioSlider(tr("Kadraj kayması X"), follow.ox, -project.width / 2f..project.width / 2f,
        { "%.0f".format(it) }, onStart = ::begin) { state.editFollow(follow, "ox") { f -> f.ox = it } }
    StudioSlider(tr("Kadraj kayması Y"), follow.oy, -project.height / 2f..project.height / 2f,
        { "%.0f".format(it) }, onStart = ::begin) { state.editFollow(follow, "oy") { f -> f.oy = it } }

    Row(modifier = Modifier, horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top) {
        DeskSmallButton(tr("Anahtara pişir"), Icons.Default.Key, modifier = Modifier.weight(1f)) {
            state.bakeFollow(follow)
        }
        DeskSmallButton(tr("Takibi kaldır"), Icons.Default.Delete, modifier = Modifier.weight(1f),
            tint = JointoDanger, background = JointoDanger.copy(alpha = 0.08f)) {
            state.removeFollow(follow)
        }
    }
    HintText(tr("Anahtara pişir: takibi kamera anahtarlarına çevirir; mobil ve eski sürümler de aynı kamerayı görür."))
}

/**
 * With no follow, choosing a puppet creates a new one. Otherwise the main puppet is changed and g
 * is dropped from gs, so no index ends up as both main and extra.
 */
private fun selectFollowPuppet(state: EditorState, follow: CamFollow?, g: Int) {
    if (follow == null) state.addFollow(g)
    else state.editFollow(follow, "g") { f -> f.g = g; f.gs = f.gs.filterNot { it == g }.toIntArray() }
}

/** Adds puppet [g] to the follow's extra puppets, or takes it out when it is already there. */
private fun toggleExtra(f: CamFollow, g: Int) {
    // A new array is built each time, and an added index goes at the end.
    f.gs = if (f.gs.contains(g)) f.gs.filterNot { it == g }.toIntArray() else f.gs + g
}
