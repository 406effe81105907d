package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.IntSize
import com.dorviren.jointo.gfx.Bitmap
import java.io.File

/**
 * Skin editor state: the current [skin] and the edit primitives, including
 * cutting parts out of a loaded picture.
 */
class SkinEdit(initial: SkinLook) {
    var skin by mutableStateOf(initial)

    /** Slot currently being edited. */
    var slot by mutableStateOf("head")

    // --- Cut mode -------------------------------------------------------
    /** Whether the cut screen is active. */
    var cutMode by mutableStateOf(false)
    /** Mirror parts onto the counterpart slot. */
    var mirror by mutableStateOf(true)
    var cutFile by mutableStateOf<File?>(null)
    var cutImage by mutableStateOf<ImageBitmap?>(null)
    var cutSize by mutableStateOf(IntSize(1, 1))
    /** Cuts assigned to slots, as slot → polygon. */
    val cuts = mutableStateListOf<Pair<String, List<FloatArray>>>()
    /** Polygon selection mode. */
    var polygon by mutableStateOf(false)
    /** Cuts drawn but not yet assigned to a slot. */
    val pending = mutableStateListOf<FloatArray>()

    /** Last user-facing message. */
    var note by mutableStateOf<String?>(null)

    /** Mutate a copy of the current skin and publish it (triggers recompose). */
    fun edit(f: (SkinLook) -> Unit) {
        // Work on a copy so that assigning it gives [skin] a new object. Mutating the published
        // one in place would not trigger recomposition.
        val s = skin.copyLook()
        f(s)
        if (mirror) Skins.syncMirrors(s)
        skin = s
    }

    /** Assign an image file to [slot]; with mirror on, the counterpart is completed too. */
    fun setImage(slot: String, file: File): Boolean {
        // A broken image is a value problem, not a crash: report and keep
        // the current skin instead of propagating from here.
        val part = runCatching { Skins.partFrom(slot, file) }.getOrElse {
            note = tr("Görsel açılamadı")
            return false
        }
        edit { s ->
            s.parts.removeAll { it.slot == slot }
            // Drop the counterpart's mirror-generated part so it cannot outlive the part it was
            // copied from. With mirror on, complete below regenerates it.
            SkinSlots.other(slot)?.let { o -> s.parts.removeAll { it.slot == o && it.mirror } }
            s.parts += part
            if (mirror) Skins.complete(s)
            // Only a missing mouth gets this default. An existing mouth setting is kept.
            if (slot == "mouth" && s.mouth == null) s.mouth = floatArrayOf(.5f, .7f, .3f)
        }
        // Selects the slot just assigned.
        this.slot = slot
        return true
    }

    fun remove(slot: String) = edit { s ->
        s.parts.removeAll { it.slot == slot }
        SkinSlots.other(slot)?.let { o -> s.parts.removeAll { it.slot == o && it.mirror } }
        if (mirror) Skins.complete(s)
    }

    fun toggleMirror(on: Boolean) {
        mirror = on
        val s = skin.copyLook()
        // Turning mirror off removes every mirror-generated part. Parts set directly stay.
        if (on) Skins.complete(s) else s.parts.removeAll { it.mirror }
        skin = s
    }

    /** Publish the current skin again after a part was changed in place (a fine-tune slider), so
     *  the stage and the tiles redraw; with mirror on, the counterparts follow the change. */
    fun bump() = edit { }

    /** Load [look] for editing, e.g. a character picked from the library. */
    @JvmName("setSkinFn") fun setSkin(look: SkinLook) {
        note = null
        skin = look
    }

    /** Turn the talking mouth on (at the default place when it has none yet) or off. */
    fun showMouth(on: Boolean) = edit { s ->
        s.mouth = if (on) s.mouth ?: floatArrayOf(.5f, .7f, .3f) else null
    }

    /** Switch between the per-slot images and cutting the parts out of one picture. The last
     *  note belongs to the other mode, so it is cleared. */
    fun switchMode(cut: Boolean) {
        if (cutMode == cut) return
        cutMode = cut
        note = null
    }

    // --- Cutting --------------------------------------------------------
    fun loadCutImage(f: File) {
        // Unreadable or undecodable source → note and keep the previous image, not a crash.
        val bytes = runCatching { f.readBytes() }.getOrNull()
        if (bytes == null) {
            note = tr("Görsel açılamadı")
            return
        }
        val bmp = Bitmap.decode(bytes)
        if (bmp == null) {
            note = tr("Görsel açılamadı")
            return
        }
        // State changes only after a successful decode, so a failed load keeps the previous image,
        // cuts and pending polygons.
        cutSize = IntSize(bmp.width, bmp.height)
        cutImage = bmp.asImageBitmap()
        cutFile = f
        cuts.clear()
        pending.clear()
    }

    /** Bake all assigned cuts into slot parts. Returns the number applied. */
    fun applyCuts(): Int {
        val f = cutFile ?: return 0
        val src = Bitmap.decode(f.readBytes()) ?: return 0
        var n = 0
        try {
            for ((slot, poly) in cuts.toList()) {
                // A cut that throws skips only its own slot.
                val piece = runCatching { Skins.cut(src, poly) }.getOrNull() ?: continue
                // Fully transparent cuts are skipped.
                if (Skins.opaqueBounds(piece) == null) { piece.recycle(); continue }
                // Each success is a separate edit and also moves [slot], so the last applied slot
                // ends up selected.
                if (setImage(slot, Skins.writeCut(piece, slot))) n++
                piece.recycle()
            }
        } finally { src.recycle() }
        // If nothing was applied, the cut screen stays open.
        if (n > 0) cutMode = false
        return n
    }
}
