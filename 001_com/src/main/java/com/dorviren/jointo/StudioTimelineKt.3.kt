package com.dorviren.jointo

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import com.dorviren.jointo.icons.automirrored.filled.KeyboardTab
import com.dorviren.jointo.icons.filled.Accessibility
import com.dorviren.jointo.icons.filled.ContentCopy
import com.dorviren.jointo.icons.filled.ContentPaste
import com.dorviren.jointo.icons.filled.Diamond
import com.dorviren.jointo.icons.filled.Route
import com.dorviren.jointo.icons.filled.Schedule
import com.dorviren.jointo.icons.filled.SkipPrevious
import com.dorviren.jointo.icons.filled.Tune

/**
 * Şerit sağ tık menüsü: öğeler şeridin türüne göre seçilir.
 */
@Composable
fun LaneMenu(
    state: EditorState,
    ui: DeskUi,
    m: MenuReq,
    tAt: (Float) -> Float,
    keyNear: (Lane, Float) -> Pair<Track, Key>?,
    close: () -> Unit,
) {
    val p = state.project

    val now = state.time      // "o anda" işlemleri çalınan sürgüyü kullanır
    when (val k = m.lane.kind) {
        LaneKind.Frames -> {
            // The 1e-4 offset pushes the time just past a frame boundary, so float error in tAt
            // does not land on the previous frame. With no click position, the current frame is
            // used.
            val f = m.x?.let { p.frameAt(tAt(it) + 1e-4f) } ?: state.frameIndex
            // A right-click on a selected frame acts on the whole selection. A click on any other
            // frame acts on that frame alone.
            val idx = if (f in state.frameSel) state.selectedFrames() else listOf(f)
            MenuTitle(if (idx.size > 1)
                trf("%d kare seçili", idx.size) else trf("Kare %d", f + 1))
            FrameMenuItems(state, idx, f, close)
        }

        is LaneKind.Puppet -> {
            // A negative g means the lane has no puppet, so only its label is shown.
            if (k.g < 0) { MenuTitle(m.lane.label); return }
            MI(tr("Kuklayı seç"), Icons.Default.Accessibility) {
                state.editingTarget = EditTarget.Puppet(k.g); state.message = ""; close()
            }
            MI(tr("Yeniden adlandır…"), Icons.Default.Edit) {
                ui.renamePuppet(k.g); close()
            }
            // Dressing is offered only for a puppet that has a look. getOrNull also covers an
            // index that is out of range.
            if (p.rig.puppets.getOrNull(k.g)?.look != null) {
                MI(tr("Giydir"), Icons.Default.Accessibility) {
                    state.editingTarget = EditTarget.Puppet(k.g)
                    state.costumePicker = k.g
                    close()
                }
            }
            if (p.keyMode) MI(tr("Tüm pozu anahtarla"), Icons.Default.Diamond) {
                kareAlindiMi(state, k.g, state.time)
                state.message = ""; close()
            }
            HorizontalDivider()
            MI(tr("Hareketi sil"), Icons.Default.Delete, true) {
                state.editingTarget = EditTarget.Puppet(k.g)
                state.popTrack(state.time); close()
            }
            MI(tr("Kuklayı sil"), Icons.Default.Delete, true) {
                state.opUndo(tr("Kukla sil")) { puppetSil(k.g) }
                close()
            }
        }

        is LaneKind.Fx -> FxMenuItems(state, k.id, close)
        is LaneKind.LightL -> LightMenuItems(state, k.id, close)

        is LaneKind.Clip -> {
            // If the clip index no longer exists, the menu shows no items.
            val c = p.clips.getOrNull(k.i) ?: return
            MI(tr("Ayarları aç"), Icons.Default.Tune) {
                clipAcGlasi(state, c); close()
            }
            MI(if (ClipPreview.playing == c.src) tr("Durdur")
                else tr("Dinle"),
                Icons.Default.PlayArrow) {
                ClipPreview.oynatToggle(c); close()
            }
            MI(tr("Yeniden adlandır…"), Icons.Default.Edit) {
                ui.renaming = Renaming("c:${state.project.clips.indexOf(c)}", c.name)
                close()
            }
            MI(tr("Çoğalt"), Icons.Default.ContentCopy) {
                state.opUndo(trf("Çoğaltılan: %s", c.name)) { klipCogalt(c.id, state.time) }
                close()
            }
            MI(tr("Oynatma çubuğuna taşı"), Icons.AutoMirrored.Filled.KeyboardTab) {
                state.opUndo(trf("Yeniden sıralandı: %s", c.name)) {
                    // This uses now, the time read when the menu was composed, not state.time at
                    // the moment of the click.
                    klipBasa(c.id, now)
                }
                close()
            }
            MI(tr("Başa al"), Icons.Default.SkipPrevious) {
                state.opUndo(trf("Başa alındı: %s", c.name)) { state.clipGoStart(c.id) }
                close()
            }
            HorizontalDivider()
            MI(tr("Sil"), Icons.Default.Delete, true) {
                state.opUndo(trf("Klip sil: %s", c.name)) { klipSart(c.id) }
                close()
            }
        }

        is LaneKind.PathL -> {
            val mp = state.pathById(k.id) ?: return
            MenuTitle("${trf("Yol · %s", state.pathTargetName(mp.target))} · ${trf("%.1f sn", mp.seconds(p.fps))}")
            MI(tr("Yolu düzenle"), Icons.Default.Route) {
                state.editingTarget = mp.target
                state.tool = ToolId.Path; state.toolPayload = mp.id
                close()
            }
            MI(tr("Süreyi ayarla…"), Icons.Default.Schedule) {
                state.pathEditDlg = mp; close()
            }
            HorizontalDivider()
            MI(tr("Kaldır"), Icons.Default.Delete, true) {
                state.opUndo(tr("Yol kaldırıldı")) { state.yolKaldir(mp.id) }
                close()
            }
        }

        is LaneKind.Follow -> {
            val f = p.camFollow.getOrNull(k.i) ?: return
            MI(tr("Ayarları aç"), Icons.Default.Tune) {
                camFollowAcGlasi(state, p, f, close)
            }
            MI(tr("Anahtara pişir"), Icons.Default.Diamond) {
                state.followBakeDlg = f
                close()
            }
            HorizontalDivider()
            MI(tr("Takibi kaldır"), Icons.Default.Delete, true) {
                // Navigate keys that point at this follow are gathered at click time, outside
                // opUndo. They are removed before the follow itself, so no key is left holding the
                // deleted followId.
                val navs = camFollowRefs(state.project).mapNotNull { (t, g) ->
                    (t.keys[g].value as? Navigate)?.takeIf { it.followId == f.id }?.let { t to it }
                }
                state.opUndo(tr("Takip sil")) {
                    navs.forEach { (t, nv) ->
                        synchronized(state.stateLock) {
                            t.keys.removeAll { it.value == nv }
                        }
                    }
                    state.followSil(f.id)
                }
                close()
            }
        }

        LaneKind.Music -> {
            MI(tr("Ayarları aç"), Icons.Default.Tune) {
                musikAcGlasi(state); close()
            }
            HorizontalDivider()
            MI(tr("Müziği kaldır"), Icons.Default.Delete, true) {
                state.opUndo(tr("Müzik kaldırıldı")) { state.musikYok() }
                close()
            }
        }

        LaneKind.Camera, is LaneKind.LayerL, is LaneKind.Bone -> {
            val kn = m.x?.let { keyNear(m.lane, it) }
            if (kn != null) {
                MI(tr("Anahtara git"), Icons.Default.Diamond) {
                    // Playback is stopped so the playhead stays on the key that was jumped to.
                    state.playing = false
                    state.time = kn.second.time
                    state.frameIndex = p.frameAt(kn.second.time)
                    close()
                }
                MI(tr("Oynatma çubuğuna taşı"), Icons.AutoMirrored.Filled.KeyboardTab) {
                    state.opUndo(tr("Yeniden sıralandı")) {
                        // After the key moves to the playhead, the list is rebuilt in time order.
                        // Without this, keys would fall out of order whenever the playhead is
                        // before an earlier key.
                        kn.first.keys.firstOrNull { it == kn.second }?.let { it.time = state.time }
                        kn.first.keys.sortedBy { it.time }.let { sirali ->
                            kn.first.keys.clear(); kn.first.keys.addAll(sirali)
                        }
                    }
                    close()
                }
                MI(tr("Anahtarları kopyala"), Icons.Default.ContentCopy) {
                    state.keyCopy(kn.first); close()
                }
                if (state.keyPasteAvailable) MI(
                    tr("Oynatma çubuğuna yapıştır"), Icons.Default.ContentPaste) {
                    state.keyPasteAt(state.time); close()
                }
                MenuTitle(tr("Geçiş"))
                Ease.entries.forEach { e ->
                    val mark = if (kn.second.ease == e) "✓ " else "    "
                    MI(mark + e.label) {
                        state.opUndo(trf("Kolaylaştırma: %s", e.label)) {
                            if (kn.second.value is Navigate) state.poseAt(state.time)
                            val t = kn.first
                            // Any wrap key is dropped, and wrap is cleared even when it was
                            // already null, before the ease changes.
                            t.wrap?.let { nv -> synchronized(state.stateLock) { t.keys.remove(nv) } }
                            t.wrap = null
                            // The key is found by time and value rather than by reference, and the
                            // first match gets the new ease.
                            t.keys.firstOrNull {
                                it.time == kn.second.time && it.value == kn.second.value
                            }?.ease = e
                        }
                        close()
                    }
                }
                HorizontalDivider()
                MI(tr("Anahtarı sil"), Icons.Default.Delete, true) {
                    state.opUndo(tr("Anahtar sil")) {
                        val t = kn.first
                        t.wrap?.let { nv -> synchronized(state.stateLock) { t.keys.remove(nv) } }
                        t.wrap = null
                        t.keys.remove(kn.second)
                    }
                    close()
                }
            } else if (k == LaneKind.Camera) {
                MI(tr("Kamera hareketini sil"), Icons.Default.Delete, true) {
                    state.opUndo(tr("Kamera hareketi sil")) { state.camTrackKaldir() }
                    close()
                }
            } else if (k is LaneKind.LayerL) {
                // An index of -1 means the layer is gone, and the delete item is then hidden.
                val li = p.layers.indexOfFirst { it.id == k.id }
                if (li >= 0) MI(tr("Katman hareketini sil"), Icons.Default.Delete, true) {
                    state.opUndo(tr("Katman hareketi sil")) { state.layerTrackKaldir(li) }
                    close()
                }
            } else MenuTitle(m.lane.label)
        }

        LaneKind.Hint -> MenuTitle(
            tr("Hareket, efekt ya da ışık kartını buraya sürükle bırak: bıraktığın anda başlar."))
    }
}
