package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Toplu otomatik 3D işleme için paylaşımlı durum: çalışıp çalışmadığı ve
 * tamamlanan öğe sayısı.
 */
object Scene3DAutoBake {
    var running by mutableStateOf(false)
    /**
     * Count of completed items. It is Compose state, so each increment recomposes its readers.
     */
    var done by mutableStateOf(0)
}
