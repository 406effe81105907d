package com.dorviren.jointo

import androidx.compose.ui.graphics.ImageBitmap

/* 3D 썸네일 전용 캐시 — 문자열 키별 비트맵 보관. */
internal object Thumb3DCache {
    /**
     * Nothing here evicts entries; they stay until a caller removes them.
     */
    val map = HashMap<String, ImageBitmap>()
}
