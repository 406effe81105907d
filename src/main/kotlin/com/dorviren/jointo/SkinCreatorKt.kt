/*
 * Connects the skin editor's shared SkinEdit state to its composables and to saving. Save and
 * place follow the same path: when not ready they only set edit.note; otherwise they give a blank
 * name a default, save a copy through SkinLibrary, store the returned look in edit.skin and pass
 * it to the callback. Name changes replace edit.skin with an edited copy rather than changing it
 * in place.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap

@Composable
private inline fun updatePartThumb(path: String, mirror: Boolean, modifier: Modifier) {
    PartThumb(path, mirror, modifier)
}

private inline fun readMotion(motion: MutableState<Motion>): Motion {
    return motion.value
}

private inline fun writeMotion(motion: MutableState<Motion>, value: Motion) {
    motion.value = value
}

// Centres the animated frames in the largest square that fits the stage.
@Composable
internal fun BoxWithConstraintsScope.stageFrames(
    frames: List<ImageBitmap>,
) {
    // The smaller stage bound sets the square, so a 300 by 200 stage gives a 200 by 200 frame
    // area.
    val side = minOf(maxWidth, maxHeight)
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        AnimatedFrames(frames, Modifier.size(side), frameMs = 111L)
    }
}

private fun selectMotion(motion: MutableState<Motion>, m: Motion) {
    writeMotion(motion, m)
}

@Composable
private inline fun updateSkinStage(edit: SkinEdit, modifier: Modifier) {
    SkinStage(edit, modifier)
}

// A saved skin always gets a name.
private fun skinActionsNamed(edit: SkinEdit): SkinLook {
    // The default name is applied to a copy, so edit.skin stays unchanged until the save returns.
    val named = edit.skin.copyLook()
    if (named.name.isBlank()) named.name = tr("Karakterim")
    return named
}

internal fun skinSave(
    ready: Boolean,
    edit: SkinEdit,
    onSaved: (SkinLook) -> Unit,
) {
    // When not ready, nothing is saved and onSaved is not called.
    if (!ready) {
        edit.note = tr("Önce kafa ya da gövde görseli ekle")
        return
    }
    val saved = SkinLibrary.save(skinActionsNamed(edit))
    // The look returned by the library is kept, not the local copy, so later edits start from what
    // was saved.
    edit.skin = saved
    onSaved(saved)
}

/** Save the skin, then hand it to [onPlace]. */
internal fun skinPlace(ready: Boolean, edit: SkinEdit, onPlace: (SkinLook) -> Unit) {
    if (!ready) {
        edit.note = tr("Önce kafa ya da gövde görseli ekle")
        return
    }
    val saved = SkinLibrary.save(skinActionsNamed(edit))
    edit.skin = saved
    onPlace(saved)
}

internal fun skinNameChanged(edit: SkinEdit, n: String) {
    val copy = edit.skin.copyLook()
    // Names longer than 40 characters are cut to their first 40; shorter names are kept as they
    // are.
    copy.name = n.take(40)
    edit.skin = copy
}

@Composable
private fun updateSkinActions(
    edit: SkinEdit,
    canPlace: Boolean,
    onSaved: (SkinLook) -> Unit,
    onCancel: () -> Unit,
    onPlace: (SkinLook) -> Unit,
) {
    SkinActions(edit, canPlace, onSaved, onCancel, onPlace)
}

@Composable
private fun updateSkinOptions(edit: SkinEdit) {
    SkinOptions(edit)
}

private fun setSkinCutMode(edit: SkinEdit, on: Boolean) {
    edit.cutMode = on
}
