package com.dorviren.jointo

/**
 * Kayıt cihaz ayarı: kaynak cihaz ve o cihazın hangi kanallarının işleneceği.
 */
data class RecordConfig(
    /** null = sistem varsayılanı. */
    val deviceId: String? = null,
    val deviceChannels: Int = 2,
    /** İşlenecek kanal indeksleri (0–tabanlı, tekil veya çok kanallı). */
    val selected: List<Int> = listOf(0),
    val sampleRate: Int = 48000,
    val bufferFrames: Int = 256,
    val bits: Int = 16,
) {
    init {
        // Each selected index must be a valid channel; with deviceChannels = 2 only 0 and 1 pass.
        // An empty selection is rejected.
        require(selected.isNotEmpty() && selected.all { it in 0 until deviceChannels }) {
            "kanal seçimi geçersiz"
        }
    }
}
