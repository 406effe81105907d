/*
 * Builds the right-click menu for one timeline lane, choosing its items by the lane's kind. The
 * clicked x position, when known, is turned into a time through tAt, or into the key under the
 * pointer through keyNear, so the menu can act on what was clicked rather than only on the current
 * selection. Each item changes the EditorState or the DeskUi and then calls close(). Some items
 * run inside opUndo so that their change can be undone as one step.
 */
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
            // The frame under the click gets the same 1e-4 nudge before frameAt as the follow item
            // below. Without an x position, the current frame is used.
            val f = m.x?.let { p.frameAt(tAt(it) + 1e-4f) } ?: state.frameIndex
            // If the clicked frame is part of the frame selection, the whole selection is used;
            // otherwise only that frame is. For example, with frames 2, 3 and 4 selected, a click
            // on 3 gives three frames and the title "3 kare seçili". A click on 7 gives just [7],
            // and the title shows the one-based "Kare 8".
            val idx = if (f in state.frameSel) state.selectedFrames() else listOf(f)
            MenuTitle(if (idx.size > 1)
                trf("%d kare seçili", idx.size) else trf("Kare %d", f + 1))
            FrameMenuItems(state, idx, f, close)
        }

        is LaneKind.Puppet -> {
            // A negative puppet index means the lane has no puppet behind it, so the menu shows
            // only its label and returns early.
            if (k.g < 0) { MenuTitle(m.lane.label); return }
            MI(tr("Kuklayı seç"), Icons.Default.Accessibility) {
                state.selectPuppet(k.g); state.message = ""; close()
            }
            MI(tr("Yeniden adlandır…"), Icons.Default.Edit) {
                ui.renaming = k.g; close()
            }
            // getOrNull keeps an out-of-range index from throwing. The dress item appears only
            // when the puppet has a look.
            if (p.rig.puppets.getOrNull(k.g)?.look != null) {
                MI(tr("Giydir"), Icons.Default.Accessibility) {
                    state.selectPuppet(k.g)
                    CharacterStudio.redress(state, k.g)
                    close()
                }
            }
            // motionPuppet is set first so that keyAll keys this puppet's pose. The item exists
            // only in key mode.
            if (p.keyMode) MI(tr("Tüm pozu anahtarla"), Icons.Default.Diamond) {
                state.motionPuppet = k.g; state.keyAll()
                state.message = ""; close()
            }
            HorizontalDivider()
            MI(tr("Hareketi sil"), Icons.Default.Delete, true) {
                state.clearPuppetMotion(k.g); close()
            }
            MI(tr("Kuklayı sil"), Icons.Default.Delete, true) {
                state.removePuppet(k.g)
                close()
            }
        }

        is LaneKind.Fx -> FxMenuItems(state, k.id, close)
        is LaneKind.LightL -> LightMenuItems(state, k.id, close)

        is LaneKind.Clip -> {
            // If the clip index is out of range, the menu comes up empty.
            val c = p.clips.getOrNull(k.i) ?: return
            MI(tr("Ayarları aç"), Icons.Default.Tune) {
                state.selectClip(c); close()
            }
            // The label flips to stop while the preview is playing this clip's source. toggle gets
            // the clip's volume for playback.
            MI(if (ClipPreview.playing == c.src) tr("Durdur")
                else tr("Dinle"),
                Icons.Default.PlayArrow) {
                ClipPreview.toggle(c.src, c.volume); close()
            }
            MI(tr("Yeniden adlandır…"), Icons.Default.Edit) {
                state.selectClip(c); ui.renamingClip = c
                close()
            }
            MI(tr("Çoğalt"), Icons.Default.ContentCopy) {
                state.duplicateClip(c); state.message = trf("Çoğaltılan: %s", c.name)
                close()
            }
            MI(tr("Oynatma çubuğuna taşı"), Icons.AutoMirrored.Filled.KeyboardTab) {
                // The target time is `now`, which was read when the menu was built, not when the
                // item is clicked.
                state.moveClipTo(c, now); state.message = trf("Yeniden sıralandı: %s", c.name)
                close()
            }
            MI(tr("Başa al"), Icons.Default.SkipPrevious) {
                state.moveClipTo(c, 0f); state.message = trf("Başa alındı: %s", c.name)
                close()
            }
            HorizontalDivider()
            MI(tr("Sil"), Icons.Default.Delete, true) {
                // The message still reads c.name, because c stays held by this block after the
                // removal.
                state.removeClip(c); state.message = trf("Klip sil: %s", c.name)
                close()
            }
        }

        is LaneKind.PathL -> {
            // A lane whose path id no longer resolves gives an empty menu.
            val mp = state.pathById(k.id) ?: return
            // The title joins the target's name with the path's length in seconds, worked out from
            // the project fps and shown with one decimal.
            MenuTitle("${trf("Yol · %s", state.pathTargetName(mp.target))} · ${trf("%.1f sn", mp.seconds(p.fps))}")
            MI(tr("Yolu düzenle"), Icons.Default.Route) {
                state.editPath(mp.id)
                close()
            }
            MI(tr("Süreyi ayarla…"), Icons.Default.Schedule) {
                // The duration dialog opens by setting the shared request on PathSecondsUi.
                PathSecondsUi.request = mp; close()
            }
            HorizontalDivider()
            MI(tr("Kaldır"), Icons.Default.Delete, true) {
                state.removePath(mp.id)
                close()
            }
        }

        is LaneKind.Follow -> {
            // A follow index that is out of range gives an empty menu.
            val f = p.camFollow.getOrNull(k.i) ?: return
            MI(tr("Ayarları aç"), Icons.Default.Tune) {
                // The follow's settings show for the follow at the playhead under the camera tool;
                // the nudge puts the playhead just inside the follow's start frame.
                state.tool = Tool.CAMERA; state.seek(p.frameAt(f.st + 1e-4f)); close()
            }
            MI(tr("Anahtara pişir"), Icons.Default.Diamond) {
                state.bakeFollow(f)
                close()
            }
            HorizontalDivider()
            MI(tr("Takibi kaldır"), Icons.Default.Delete, true) {
                state.removeFollow(f); state.message = tr("Takip sil")
                close()
            }
        }

        LaneKind.Music -> {
            MI(tr("Ayarları aç"), Icons.Default.Tune) {
                state.selectMusic(true); close()
            }
            HorizontalDivider()
            MI(tr("Müziği kaldır"), Icons.Default.Delete, true) {
                // Removing the music also clears the music selection, so no settings panel stays
                // pointed at music that is gone.
                state.setMusic(null); state.selectMusic(false); state.message = tr("Müzik kaldırıldı")
                close()
            }
        }

        LaneKind.Camera, is LaneKind.LayerL, is LaneKind.Bone -> {
            // A key is looked up only when the click position is known. keyNear pairs the key with
            // its track.
            val kn = m.x?.let { keyNear(m.lane, it) }
            if (kn != null) {
                MI(tr("Anahtara git"), Icons.Default.Diamond) {
                    // Playback stops before the jump, and time and frameIndex are set together so
                    // they agree on the key's position.
                    state.playing = false
                    state.time = kn.second.t
                    state.frameIndex = p.frameAt(kn.second.t)
                    close()
                }
                MI(tr("Oynatma çubuğuna taşı"), Icons.AutoMirrored.Filled.KeyboardTab) {
                    // The key drag snaps to a frame, keeps the track in time order and takes one
                    // undo step; this key alone is moved.
                    state.selectedKey = kn; state.keySel = listOf(kn)
                    state.moveSelectedKeyToPlayhead(); state.message = tr("Yeniden sıralandı")
                    close()
                }
                MI(tr("Anahtarları kopyala"), Icons.Default.ContentCopy) {
                    // Every key of this track is copied, timed from its earliest key.
                    state.keySel = kn.first.keys.map { kn.first to it }; state.copyKeys(); close()
                }
                // The clipboard sits on the EditorState companion, so keys copied from another
                // lane can be pasted here too. The paste item appears only when something has been
                // copied.
                if (EditorState.keyClipboard.isNotEmpty()) MI(
                    tr("Oynatma çubuğuna yapıştır"), Icons.Default.ContentPaste) {
                    state.pasteKeys(state.time); close()
                }
                MenuTitle(tr("Geçiş"))
                // Each easing gets its own item. The key's current ease is marked with a check,
                // and the others are padded with spaces so their labels line up.
                Ease.entries.forEach { e ->
                    val mark = if (kn.second.ease == e) "✓ " else "    "
                    MI(mark + e.label) {
                        // The new ease applies to this key alone, in one undo step.
                        state.setEase(e, listOf(kn))
                        state.message = trf("Kolaylaştırma: %s", e.label)
                        close()
                    }
                }
                HorizontalDivider()
                MI(tr("Anahtarı sil"), Icons.Default.Delete, true) {
                    // Only this key is deleted; a track left without keys leaves the project.
                    state.keySel = emptyList(); state.selectedKey = kn
                    state.deleteKey(); state.message = tr("Anahtar sil")
                    close()
                }
            } else if (k == LaneKind.Camera) {
                // When no key is near the click, the camera lane offers to clear all camera motion
                // as one undo step.
                MI(tr("Kamera hareketini sil"), Icons.Default.Delete, true) {
                    state.opUndo(tr("Kamera hareketi sil")) { state.clearCameraMotion() }
                    close()
                }
            } else if (k is LaneKind.LayerL) {
                // The layer is found by its id. If it is no longer in the project, no item is
                // shown.
                val li = p.layers.indexOfFirst { it.id == k.id }
                if (li >= 0) MI(tr("Katman hareketini sil"), Icons.Default.Delete, true) {
                    state.opUndo(tr("Katman hareketi sil")) { state.clearLayerMotion(li) }
                    close()
                }
            } else MenuTitle(m.lane.label)
        }

        // The hint lane holds no items, only this drag-and-drop instruction.
        LaneKind.Hint -> MenuTitle(
            tr("Hareket, efekt ya da ışık kartını buraya sürükle bırak: bıraktığın anda başlar."))
    }
}
