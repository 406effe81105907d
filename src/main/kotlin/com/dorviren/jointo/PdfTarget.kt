package com.dorviren.jointo

import java.io.File

/**
 * Bir PDF araç ekranının çalıştığı hedef. İki kaynaktan biri olabilir:
 *  - [Doc]: editördeki belge.
 *  - [FileIn]: disk dosyası (isteğe bağlı parolasıyla).
 */
sealed class PdfTarget {
    /**
     * The document name can be blank, so name falls back to td("belge"). safeName falls back to
     * "belge" again if cleanup leaves nothing.
     */
    class Doc(val st: DocEditorState) : PdfTarget()
    class FileIn(val file: File, val password: String? = null) : PdfTarget()

    /** Çıktı/ayıklama adı için okunur ad (uzantısız). */
    val name: String get() = when (this) {
        is Doc -> st.doc.name.ifBlank { td("belge") }
        is FileIn -> file.nameWithoutExtension
    }

    /** Disk çıktı adı için güvenli ad (geçersiz karakterler "_", en çok 80 karakter). */
    val safeName: String get() = name.replace(Regex("[\\\\/:*?\"<>|]"), "_")
        .trim().take(80).ifBlank { "belge" }
}
