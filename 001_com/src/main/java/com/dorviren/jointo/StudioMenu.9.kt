package com.dorviren.jointo

import androidx.compose.runtime.Composable
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.window.MenuScope

/**
 * Items split by key mode: key navigation and recording are enabled only in keyframe mode, and
 * hold and shift edits only in edit mode, so the shared Alt+arrow labels never name two enabled
 * items at once.
 */
@Composable
internal fun MenuScope.FrameMenu(state: EditorState, layout: StudioLayout, actions: StudioActions) {
    val rec = state.record
    val keyM = state.project.keyMode
    // Oynatma / kare gezinme.
    Item(
        if (state.playing) "${tr("Durdur")}  (${tr("Boşluk")})"
        else "${tr("Oynat")}  (${tr("Boşluk")})",
        onClick = { state.playing = !state.playing }
    )
    Item("${tr("Önceki kare")}  (←)", onClick = { state.seek(state.frameIndex - 1) })
    Item("${tr("Sonraki kare")}  (→)", onClick = { state.seek(state.frameIndex + 1) })
    Item(tr("İlk kare") + hint("Home", "Fn+←"), onClick = { state.seek(0) })
    Item(tr("Son kare") + hint("End", "Fn+→"), onClick = { state.seek(state.project.frames.size - 1) })
    Menu(tr("Döngü aralığı")) {
        // Looping over the selection needs at least two selected frames to form a range.
        CheckboxItem(tr("Yalnız seçili karelerde döngü"),
            checked = state.project.loopSelection,
            enabled = state.selection.size >= 2,
            onCheckedChange = { state.project.loopSelection = it })
        Separator()
        Item(tr("Yalnız sürüklenen devlerin karelerinde döngü:"), enabled = false, onClick = {})
        // Only recorded giant parts are offered as loop locks.
        val lockGiants = state.project.parts.filter { it.recorded && it.shape.isGiant }
        lockGiants.forEach { p ->
            CheckboxItem("${p.name}" + if (state.project.keyMode) "  [${tr("anahtar kare")}]" else "",
                checked = p in state.project.loopLockGiants,
                onCheckedChange = {
                    if (p in state.project.loopLockGiants)
                        state.project.loopLockGiants.remove(p)
                    else state.project.loopLockGiants.add(p)
                })
        }
        // A disabled placeholder keeps the submenu from looking broken when no part qualifies.
        if (lockGiants.isEmpty()) Item(tr("(sürüklenen dev yok)"), enabled = false, onClick = {})
        if (state.project.loopLockGiants.isNotEmpty()) {
            Separator()
            // Clears every lock, including parts no longer listed because they stopped being
            // recorded or giant.
            Item(tr("Kilidi kaldır"), onClick = { state.project.loopLockGiants.clear() })
        }
    }
    Separator()
    // Anahtar kare gezinti/yakalama (yalnız anahtar kare modunda).
    Item("${tr("Önceki anahtar")}  (${if (com.dorviren.jointo.AppDirs.isMac) "⌥←" else "Alt+←"})",
        enabled = keyM, onClick = { state.jumpToKey(-1) })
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
    Item(tr("Kareyi çoğalt"),
        shortcut = sc(Key.D),
        onClick = { StudioMenu.once("dupf") { state.duplicateFrames() } })
    Item(tr("Kareyi sil"),
        onClick = { state.deleteFrames() })
    Separator()
    CheckboxItem(tr("Anahtar kare modu"), checked = keyM,
        onCheckedChange = { state.project.keyMode = it })
    Separator()
    Item(
        if (state.has3d) tr("3B sahneyi düzenle") else tr("3B sahne ekle"),
        onClick = { state.open3d(); layout.show(LibTab.SCENE3D) }
    )
    Item(tr("Kukla ekle…"), onClick = { layout.show(LibTab.PUPPETS); actions.puppet() })
    Item(tr("Karakter yarat…"), onClick = { CharacterStudio.create(state) })
    // Ready-made forward-kinematics / morph clips on the selected part.
    // Needs a selection so the motion has a part to animate.
    Menu(tr("Hareketli klip ekle")) {
        HAND_POSES.forEach { p ->
            Item(tr(p.labelKey), onClick = {
                StudioMenu.once("hpose") {
                    val preset = ArmMotion.find(p.tag)
                    // Only the first selected part gets the clip, even when several are selected.
                    val part = state.selection.firstOrNull()
                    // A missing preset is reported before a missing selection.
                    if (preset == null) {
                        state.flash(tr("Hareket bulunamadı"))
                    } else if (part == null) {
                        state.flash(tr("Klip için önce bir parça seçin"))
                    } else {
                        state.motionTarget = listOf(part)
                        state.applyArmMotion(preset)
                        // the clip adds a part, so switch to keyframe mode
                        state.promoteToKeyed()
                        state.flash(tr("Klip eklendi:") + " ${tr(p.labelKey)}")
                    }
                }
            })
        }
    }
    // ── Hareket kütüphaneleri (nefes + göz kırpma).
    Item(tr("Hareket ver…"),
        shortcut = sc(Key.M, true),
        onClick = { layout.show(LibTab.MOTIONS) })
    Item(tr("Yolda hareket ettir…"),
        enabled = state.canMove || state.selection.isNotEmpty() || state.tool == Tool.TRANSFORM,
        shortcut = sc(Key.Y, true),
        onClick = { StudioMenu.once("path") { state.startPathModeSmart() } })
    CheckboxItem(tr("Otomatik nefes"),
        checked = state.project.idleBreath,
        onCheckedChange = { state.toggleIdle(Part.IDLE_BREATH, it) })
    CheckboxItem(tr("Otomatik göz kırpma"),
        checked = state.project.idleBlink,
        onCheckedChange = { state.toggleIdle(Part.IDLE_BLINK, it) })
}
