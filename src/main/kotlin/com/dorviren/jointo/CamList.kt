package com.dorviren.jointo

/** Kamera listesi ve erişimin reddedilip reddedilmediği. */
class CamList(val devices: List<CamDevice>, val denied: Boolean = false)
