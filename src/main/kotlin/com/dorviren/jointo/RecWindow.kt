package com.dorviren.jointo

/** Kayıt için numaralandırılan tek bir üst düzey pencere. */
class RecWindow(
    val id: Long,           // HWND
    val pid: Long,          // sahip süreç
    val app: String,        // süreç adı — boş olabilir
    val title: String,      // pencere başlığı
    val x: Int, val y: Int, val w: Int, val h: Int, // pencere çerçevesi
) {
    /**
     * Blank parts are dropped and identical ones merged. For example, app "" and title "Notes"
     * give "Notes", and both blank give "#id".
     */
    val label: String
        get() = listOf(app, title).filter { it.isNotBlank() }.distinct().joinToString(" — ").ifBlank { "#$id" }
}
