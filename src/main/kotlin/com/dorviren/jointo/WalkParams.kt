package com.dorviren.jointo

/** Yürüyüş ayarları: stil ve çarpanları. */
data class WalkParams(
    val style: WalkStyle  = WalkStyle.NORMAL,
    val speed: Float      = 1f,
    val stride: Float     = 1f,
    val armSwing: Float   = 1f,
    val bounce: Float     = 1f,
    val dir: Int          = 1,
    val travel: Boolean   = false,
    val cycles: Int       = 1,      // döngünün kaç kez tekrarlanacağı
)
