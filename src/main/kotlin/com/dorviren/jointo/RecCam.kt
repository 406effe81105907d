package com.dorviren.jointo

// Kayıtta kamera seçeneği: yok / kamera balonu / anlatıcı karakter.
enum class RecCam(val key: String, private val labelKey: String) {
  /**
   * key is kept apart from the translated label.
   */
  NONE("none",  "Kamera yok"),
  BUBBLE("camera", "Kamera balonu"),
  NARRATOR("narrator", "Karakter anlatıcı");

  val label: String get() = tr(labelKey)
}
