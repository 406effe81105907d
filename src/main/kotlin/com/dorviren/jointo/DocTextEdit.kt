package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue

/** Bir metin öğesinin ([id]) düzenleme durumu. */
class DocTextEdit(val id: String, val fromPdf: Boolean = false) {
    /** Klavye imleci / seçim. `value.selection.collapsed` = imleç; değilse `start until end` menzil. */
    var value by mutableStateOf(TextFieldValue(""))

    /** Sonraki yazma için bekleyen biçim. */
    var pending: RunStyle? = null

    var focus by mutableIntStateOf(0)

    /** Kaydedilmemiş düzenleme. */
    var dirty = false

    /** [erase]: silinecek dikdörtgenler; [page]: sayfa (-1 = yok). */
    var erase: List<FloatArray> = emptyList()
    /**
     * Stays -1 until a page is chosen, so the erase rectangles belong to no page.
     */
    var page: Int = -1
    var initial: String? = null

    /** Ardışık tıklama sayacı. */
    var lastClick = 0L
    /**
     * Counted together with lastClick; its 0L start value means the first click has no earlier
     * click to chain with.
     */
    var clicks = 0
}
