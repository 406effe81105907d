/*
 * Builds the Frame menu for the desktop menu bar. It covers playback and frame navigation,
 * keyframe tools, frame timing and order, adding or removing frames, and adding content such as 3D
 * scenes, puppets, imported figures, characters, clips and motions. Each item either changes the
 * shared EditorState or opens a library tab through StudioLayout. The key-mode flag splits the
 * items into two exclusive groups: keyframe items work only in key mode, and hold and shift items
 * work only outside it.
 */
package com.dorviren.jointo

import androidx.compose.runtime.Composable
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.window.MenuScope

@Composable
internal fun MenuScope.FrameMenu(state: EditorState, layout: StudioLayout, actions: StudioActions) {
    // Both flags are read once per composition, so labels and enabled states follow the values
    // seen at the last recomposition.
    val rec = state.record
    val keyM = state.project.keyMode
    // Oynatma / kare gezinme.
    Item(
        if (state.playing) "${tr("Durdur")}  (${tr("Boşluk")})"
        else "${tr("Oynat")}  (${tr("Boşluk")})",
        onClick = { state.playing = !state.playing }
    )
    // The previous and next items pass frameIndex minus or plus one straight to seek, so from
    // frame 3 they request 2 or 4. This menu does no bounds check.
    Item("${tr("Önceki kare")}  (←)", onClick = { state.seek(state.frameIndex - 1) })
    Item("${tr("Sonraki kare")}  (→)", onClick = { state.seek(state.frameIndex + 1) })
    Item(tr("İlk kare") + hint("Home", "Fn+←"), onClick = { state.seek(0) })
    // The last frame is size minus one, so a ten-frame project seeks to 9 and an empty one passes
    // -1.
    Item(tr("Son kare") + hint("End", "Fn+→"), onClick = { state.seek(state.project.frames.size - 1) })
    // In / out points at the playhead, a range from the selected frames, or no range.
    Menu(tr("Döngü aralığı")) { studioMenuLoopItems(state, this) }
    Separator()
    // Anahtar kare gezinti/yakalama (yalnız anahtar kare modunda).
    Item("${tr("Önceki anahtar")}  (${if (com.dorviren.jointo.AppDirs.isMac) "⌥←" else "Alt+←"})",
        enabled = keyM, onClick = { state.jumpToKey(-1) })
    // The shift items below show the same Alt-arrow hint, and key mode decides which pair is
    // enabled.
    Item("${tr("Sonraki anahtar")}  (${if (com.dorviren.jointo.AppDirs.isMac) "⌥→" else "Alt+→"})",
        enabled = keyM, onClick = { state.jumpToKey(1) })
    Item("${tr("Tüm pozu anahtarla")}  (A)",
        enabled = keyM, onClick = { state.keyAll() })
    CheckboxItem("${tr("Kayıt açık")}  (R)",
        checked = rec, enabled = keyM,
        onCheckedChange = { state.record = it })
    Separator()
    // Kare süreleri — yalnız edit modunda.
    Item(tr("Süreyi kısalt") + "  (−)",
        enabled = !keyM,
        onClick = { state.nudgeHolds(-1) })
    Item(tr("Süreyi uzat") + "  (+)",
        enabled = !keyM,
        onClick = { state.nudgeHolds(1) })
    // Kare KONUM taşıma — edit modunda.
    Item("${tr("Seçimi sola taşı")}  (${if (com.dorviren.jointo.AppDirs.isMac) "⌥←" else "Alt+←"})",
        enabled = !keyM, onClick = { state.shiftFrames(-1) })
    Item("${tr("Seçimi sağa taşı")}  (${if (com.dorviren.jointo.AppDirs.isMac) "⌥→" else "Alt+→"})",
        enabled = !keyM, onClick = { state.shiftFrames(1) })
    Separator()
    // Kare ekle/çoğalt/sil.
    Item(tr("Kare ekle"),
        shortcut = sc(Key.N, true),
        onClick = { StudioMenu.once("addf") { state.addFrame() } })
    // Add and duplicate go through StudioMenu.once, each with its own key, while delete calls the
    // state directly.
    Item(tr("Kareyi çoğalt"),
        shortcut = sc(Key.D),
        onClick = { StudioMenu.once("dupf") { state.duplicateFrames() } })
    Item(tr("Kareyi sil"),
        onClick = { state.deleteFrames() })
    Separator()
    // The new checked value goes to toggleKeyMode, which flips which of the two groups is enabled.
    CheckboxItem(tr("Anahtar kare modu"), checked = keyM,
        onCheckedChange = { toggleKeyMode(state, it) })
    Separator()
    // Both labels run the same action: open3d, then show the 3D scene tab.
    Item(
        if (state.has3d) tr("3B sahneyi düzenle") else tr("3B sahne ekle"),
        onClick = { state.open3d(); layout.show(LibTab.SCENE3D) }
    )
    Item(tr("Kukla ekle…"), onClick = { layout.show(LibTab.PUPPETS); actions.puppet() })
    // Figures from other stick-figure programs, each added as a puppet.
    Item(tr("Stick Nodes figürü") + " (.nodes)…", onClick = {
        FileDialogs.open(tr("Stick Nodes figürü"), listOf("nodes"))?.let { state.importStickNodes(it) }
    })
    // For both imports, FileDialogs.open returns null when nothing is chosen, and ?.let then skips
    // the import.
    Item(tr("Pivot figürü") + " (.stk)…", onClick = {
        FileDialogs.open(tr("Pivot figürü"), listOf("stk"))?.let { state.importPivotFigure(it) }
    })
    Item(tr("Karakter yarat…"), onClick = { CharacterStudio.create(state) })
    // The characters made in the creator, each re-dressed in it.
    val characters = state.characterGroups
    // The submenu is disabled when there are no character groups, and it has one item per group,
    // labelled with its puppet name.
    Menu(tr("Giydir"), enabled = characters.isNotEmpty()) {
        for (g in characters) Item(state.puppetName(g), onClick = { CharacterStudio.redress(state, g) })
    }
    // Other animation projects of the user, added as movie clips.
    Menu(tr("Hareketli klip ekle")) { studioMenuMovieClips(state, layout, this) }
    // ── Hareket kütüphaneleri (nefes + göz kırpma).
    Item(tr("Hareket ver…"),
        shortcut = sc(Key.M, true),
        onClick = { layout.show(LibTab.MOTIONS) })
    // The item is enabled if any one of three things holds: something can be moved, a selection
    // exists, or the transform tool is active.
    Item(tr("Yolda hareket ettir…"),
        enabled = state.canMove || state.selection.isNotEmpty() || state.tool == Tool.TRANSFORM,
        shortcut = sc(Key.Y, true),
        onClick = { StudioMenu.once("path") { state.startPathModeSmart() } })
    // The checkmark mirrors the project flag, but a change goes through toggleBreath instead of
    // being assigned directly.
    CheckboxItem(tr("Otomatik nefes"),
        checked = state.project.idleBreath,
        onCheckedChange = { toggleBreath(state, it) })
    CheckboxItem(tr("Otomatik göz kırpma"),
        checked = state.project.idleBlink,
        onCheckedChange = { toggleBlink(state, it) })
}
