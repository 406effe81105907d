package com.dorviren.jointo

import com.dorviren.jointo.gfx.RectF

/** Satır içi metin düzenleme durumu: düzenlenen metin/çekim kimliği, önizlemedeki
 *  dikdörtgen ve yazı boyutu ile taslak ve son kaydedilen içerik. */
internal class InlineEdit(
    val textId: String?,
    val shotId: String?,
    /** Önizleme pikseli cinsinden kutu dikdörtgeni. */
    val rect: RectF,
    val sizePx: Float,
    val initial: String,
) {
    /**
     * Draft and saved both start at initial, so they compare equal until the draft is edited.
     */
    var draft = initial
    /** Son kaydedilen içerik — ilk açılışta [initial]. */
    var saved = initial
}
