package com.dorviren.jointo

/** 배치 슬롯 1개 — x/w + 유령(ghost) 여부. */
class ThumbPlacement(val x: Float, val w: Float, val ghost: Boolean)
