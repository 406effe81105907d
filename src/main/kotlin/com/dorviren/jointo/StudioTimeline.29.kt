/*
 * Builds the right-click menu contents for timeline frames and timeline lane items. FrameMenuItems
 * acts on a list of selected frame indices. LaneMenu branches on the LaneKind of a MenuReq and
 * opens a DockPanel at the request's px/py with the entries for that kind. Each action changes the
 * shared EditorState, or DeskUi for renames, and calls close. Lane entries close before acting
 * through go, while most frame entries act first and then close.
 */
package com.dorviren.jointo

import androidx.compose.runtime.Composable

/**
 * The frame context menu body (Play Here / Redraw / Copy / Paste / Select All /
 * Delete) for the selected frames. Any go(): close first, then act.
 */
@Composable
fun FrameMenuItems(state: EditorState, idx: List<Int>, src: Int? = null, close: () -> Unit) {
    /** Close the menu, then run the action. */
    fun go(f: () -> Unit) { close(); f() }

    // Enabled only when exactly one frame is selected; seeks to that frame and sets playing.
    CtxItem("Play Here", idx.size == 1) { state.seek(idx.first()); state.playing = true; close() }
    CtxItem("Redraw") { redrawFrame(state, idx, src); close() }
    // Copy is shown only when at least one frame is selected, while Redraw is always listed.
    if (idx.isNotEmpty()) CtxItem("Copy") { copyFrames(state, idx, src); close() }
    // Enabled only when a frame clipboard exists; pasteFrames is given close instead of this item
    // calling it.
    CtxItem("Paste", state.frameClip != null) { pasteFrames(state, frameMenuAt, close) }
    CtxItem("Select All") {
        val fl = blocksIn(state)
        // Keeps the project notes whose kind matches any block from blocksIn, ordered by start,
        // e.g. notes spanning 4..9 and 12..20 give a range of 4..20.
        val uses = state.project.notes.filter { n -> fl.any { it.kind == n.kind } }.sortedBy { it.start }
        // When no note matches, the existing range is left unchanged.
        if (uses.isNotEmpty()) state.range = uses.first().start..uses.last().end
        close()
    }
    CtxItem("Delete", idx.isNotEmpty()) { go { state.deleteFrames(idx) } }
}

/**
 * The right-click context menu for a timeline lane item: puppet, audio clip, path,
 * camera follow, music, camera keys or layer track. Each action goes through go():
 * close first, then act.
 */
@Composable
fun LaneMenu(state: EditorState, ui: DeskUi, m: MenuReq, tAt: (Float) -> Float, keyNear: (Float, Float) -> Pair<Any, Key>?, close: () -> Unit) {
    /** Close the menu, then run the action. */
    fun go(f: () -> Unit) { close(); f() }

    val p = state.project
    val kind = m.kind
    // Layer lanes are handled outside the when; layerIndex is pointed at this layer first so
    // clearLayerAnim acts on it.
    if (kind is LaneKind.Layer) {
        val li = kind.li
        DockPanel("Layer track", null, utilPnlMenu(m.px, m.py)) {
            CB("Clear Layer Animation", null) { go { state.layerIndex = li; state.clearLayerAnim() } }
        }
    } else when (kind) {
        is LaneKind.Puppet -> {
            val g = kind.g
            // When index g has no character, the title falls back to a 1-based label, e.g. g = 2
            // gives "Puppet 3", and is3d is false.
            val gname = p.characters.getOrNull(g)?.name ?: "Puppet ${g + 1}"
            val is3d = p.characters.getOrNull(g)?.is3D == true
            DockPanel("$gname (puppet track)", null, utilPnlMenu(m.px, m.py)) {
                CB("Select", null) { go { state.selectPuppet(g) } }
                CB("Rename", null) { go { ui.setRenaming(g) } }
                CB("Re-dress", null, color = 999 - CAT[5]) { go { CharacterStudio.redress(state, g) } }
                // Listed only for 3D puppets; selecting first makes keyAll target this puppet.
                if (is3d) CB("Key All Joints Here", "D") { go { state.selectPuppet(g); state.keyAll() } }
                CB("Clear Puppet Motion", null, color = 999 - CAT[6]) { go { state.clearPuppetMotion(g) } }
                CSep()
                DSect("DELETE")
                CDBig("Delete Puppet", null, color = 999 - CAT[0]) { go { state.removePuppet(g) } }
            }
        }
        is LaneKind.Clip -> {
            val c = kind.clip
            // The playhead time is read while the menu is composed, and Move to Now uses that
            // value.
            val now = state.time
            DockPanel("${c.name} (audio clip)", null, utilPnlMenu(m.px, m.py)) {
                CB("Select", null) { go { state.selectClip(c) } }
                CB("Preview", null) { go { ClipPreview.toggle(c.src, c.volume) } }
                // Selects the clip before starting the rename, so the rename applies to the
                // selected clip.
                CB("Rename", null) { go { state.selectClip(c); ui.setRenamingClip(c) } }
                CB("Duplicate", null) { go { state.duplicateClip(c) } }
                CB("Move to Now", null) { go { state.moveClipTo(c, now) } }
                CB("Move to Start", null) { go { state.moveClipTo(c, 0f) } }
                CSep()
                DSect("DELETE")
                CDBig("Delete Audio Clip", null, color = 999 - CAT[0]) { go { state.removeClip(c) } }
            }
        }
        is LaneKind.PathItem -> {
            val mp = kind.mp
            DockPanel("${mp.name} (path)", null, utilPnlMenu(m.px, m.py)) {
                CB("Edit / Nodes", null) { go { state.editPath(mp.id) } }
                // Selecting a path also seeks to its blockFrom.
                CB("Select", null) { go { state.selPath = mp.id; state.seek(mp.blockFrom) } }
                CSep()
                DSect("DELETE")
                CDBig("Delete Path", null, color = 999 - CAT[0]) { go { state.removePath(mp.id) } }
            }
        }
        is LaneKind.CamFol -> {
            val f = kind.f
            DockPanel("Camera Follow", null, utilPnlMenu(m.px, m.py)) {
                // Switches to the camera tool, then seeks to the frame found just past the
                // follow's start time f.st.
                CB("Select", null) { go { state.setTool(Tool.CAMERA); state.seek(p.frameAt(f.st + 1e-4f)) } }
                CB("Bake to Keys", null) { go { state.bakeFollow(f) } }
                CSep()
                DSect("DELETE")
                CDBig("Delete Follow", null, color = 999 - CAT[0]) { go { state.removeFollow(f) } }
            }
        }
        is LaneKind.Music -> {
            DockPanel("Music", null, utilPnlMenu(m.px, m.py)) {
                CB("Select", null) { go { state.selectMusic(true) } }
                CSep()
                DSect("DELETE")
                CDBig("Remove Music", null, color = 999 - CAT[0]) { go { state.setMusic(null) } }
            }
        }
        is LaneKind.Cam -> {
            // keyNear looks for a camera key between tMin and tMax; when none is found, the Camera
            // panel has no entries.
            val kn = keyNear(m.tMin, m.tMax)
            DockPanel("Camera", null, utilPnlMenu(m.px, m.py)) {
                if (kn != null) {
                    // A small offset is added to the key time before frameAt converts it to a
                    // frame.
                    CB("Seek to Key", null) { go { state.selectedKey = kn; state.seek(p.frameAt(kn.second.t + 1e-4f)) } }
                    CB("Move to Now", null) { go { state.selectedKey = kn; state.moveSelectedKeyToPlayhead() } }
                    CB("Copy Key", null) {
                        // Copies the whole key selection when this key is part of it, else only this key.
                        go { if (state.keySel.none { it.second === kn.second }) { state.keySel = emptyList(); state.selectedKey = kn }; state.copyKeys() }
                    }
                    // Enabled only when camera keys have been copied.
                    CB("Paste Keys", "V", state.copyCamKeys.isNotEmpty()) { go { state.pasteKeys() } }
                    DSect("INTERPOLATION")
                    // One entry per Ease, with the key's current ease marked by a bullet.
                    Ease.all.forEach { e ->
                        CB((if (kn.second.ease === e) "● " else "") + e.name, null) {
                            // The ease goes to the whole key selection when it holds this key,
                            // otherwise only to this key.
                            go { state.selectedKey = kn; val ease = e; val any = state.keySel.any { it.second === kn.second }; state.setEase(ease, if (any) state.keySel else listOf(kn)) }
                        }
                    }
                    CSep()
                    DSect("DELETE")
                    // Clearing keySel first makes deleteKey remove only this key.
                    CDBig("Delete This Key", null, color = 999 - CAT[0]) { go { state.keySel = emptyList(); state.selectedKey = kn; state.deleteKey() } }
                    // Clears every camera key, not just the one near the click.
                    CB("Clear All Camera Keys", null, color = 999 - CAT[5]) { go { state.clearCamera() } }
                }
            }
        }
        else -> {}
    }
}
