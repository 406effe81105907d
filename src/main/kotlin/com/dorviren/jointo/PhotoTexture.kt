package com.dorviren.jointo

/** Texture overlays for photo filters (felt, paper, grain). */
enum class PhotoTexture { NONE, FELT, PAPER, GRAIN }
