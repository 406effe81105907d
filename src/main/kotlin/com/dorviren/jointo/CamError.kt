package com.dorviren.jointo

/** Kamera oturumu hata türleri. */
enum class CamError { NO_CAMERA, DENIED, DISCONNECTED, FAILED }
