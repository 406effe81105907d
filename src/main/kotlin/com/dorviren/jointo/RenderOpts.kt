package com.dorviren.jointo

import com.dorviren.jointo.gfx.RectF

/** Render seçenekleri. */
class RenderOpts(
    val onion: Boolean = false,
    val onionBefore: Int = 1,
    val onionAfter: Int = 0,
    val onionAlpha: Float = 0.27450982f,
    val transparent: Boolean = false,
    val camera: Boolean = true,
    val audioTime: Float = -1f,
    val backgroundOnly: Boolean = false,
    val effects: Boolean = true,
    val pose: Pose? = null,
    /** null ise bölge sınırı yok. */
    val region: RectF? = null,
    val shake: Boolean = true,
    val hideText: Element? = null,
    val anim: Boolean = true,
    val animPreview: AnimPreview? = null,
    val live3d: Boolean = false,
    /** Blur the whole frame: the soft fill behind a fitted export frame. */
    val blurBackdrop: Boolean = false,
)
