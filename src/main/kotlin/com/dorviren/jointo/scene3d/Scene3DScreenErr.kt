package com.dorviren.jointo.scene3d

/** Demoyu yükler; 3B bağlamı yoksa ya da yükleme başarısızsa hata metnini döndürür. */
internal fun scene3DScreenErr(demo: Scene3DDemo): String? = runCatching { demo.load(); if (!Gl3D.available()) (Gl3D.error ?: "3B bağlamı yok") else null }.getOrElse { it.toString() }
