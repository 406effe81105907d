package com.dorviren.jointo

/** Belge üzerinde süren dokunma/sürükleme etkileşiminin durumu. */
class DocGesture {
    /**
     * No field is reset here, so every value carries over into the next gesture unless the caller
     * clears it.
     */
    var mode = 0           // etkileşim türü
    var handle = -1        // sürüklenen tutamaç (-1 = yok)
    var x0 = 0f; var y0 = 0f
    var ids: List<String> = emptyList()
    var start: List<FloatArray> = emptyList()
    var cx = 0f; var cy = 0f
    var moved = false      // hareket oldu mu
    var shift = false
    var hit: String? = null
    var wasSelected = false
    var block: PdfBlock? = null
    var image: PdfImageRef? = null    // dokunulan görsel
    var anchor = 0      // metin seçimi çapa dizini
    var lastTime = 0L; var lastX = 0f; var lastY = 0f   // son dokunuşun zamanı ve konumu
    var clicks = 0      // ardışık tık sayısı
}
