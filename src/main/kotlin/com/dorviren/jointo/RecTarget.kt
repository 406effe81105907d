package com.dorviren.jointo

import java.awt.Rectangle

/** Kayıt hedefi: ekran ya da tek bir pencere. */
class RecTarget(
    val mode: RecMode,
    /** Hedef ekran (ekran kaydında). */
    val display: RecDisplay? = null,
    /** Hedef pencere (pencere kaydında). */
    val window: RecWindow? = null,
    /** Seçilen dikdörtgen. */
    val rect: Rectangle? = null,
)
