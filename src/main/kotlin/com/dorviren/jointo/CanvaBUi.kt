package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Modal sayfaların durumu tek yerde. */
object CanvaBUi {
    enum class Sheet { VERSIONS, NAME_VERSION, BRAND_TEMPLATE }
    var sheet by mutableStateOf<Sheet?>(null)

    /**
     * Read once at startup. takeDemo returns true on the first matching call only and false after
     * that.
     */
    private var demo: String? = System.getenv("JOINTO_CANVAB")

    /** Demo anahtarı eşleşirse bir kez tüketir. */
    fun takeDemo(k: String): Boolean = (demo == k).also { if (it) demo = null }
}
