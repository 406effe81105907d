/*
 * Builds a Skia image shader from a Bitmap, mapping each axis's Shader.TileMode to Skia's
 * FilterTileMode, sampling with Sampling and an optional local matrix.
 */
package com.dorviren.jointo.gfx

import org.jetbrains.skia.FilterTileMode

/** Image shader sampled with independent tiling per axis. */
class BitmapShader(
    b: Bitmap,
    tx: Shader.TileMode,
    ty: Shader.TileMode,
    local: Matrix? = null,
) : Shader(
    b.image().makeShader(
        tile(tx),
        tile(ty),
        Sampling,
        local?.sk(),
    ),
) {
    private companion object {
        fun tile(t: Shader.TileMode): FilterTileMode = when (t) {
            Shader.TileMode.CLAMP -> FilterTileMode.CLAMP
            Shader.TileMode.REPEAT -> FilterTileMode.REPEAT
            Shader.TileMode.MIRROR -> FilterTileMode.MIRROR
        }
    }
}
