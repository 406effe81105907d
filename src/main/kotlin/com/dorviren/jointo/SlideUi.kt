package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Slayt modunun arayüz durumu. */
internal object SlideUi {
    /** Slayt modundaki mevcut sekme. */
    var tab by mutableStateOf(SlideTab.SLIDE)

    /** Dışa-aktar akışının son mesajı — indirme sekmesindeki durum metni. */
    var exportMsg by mutableStateOf<String?>(null)
}
