package com.dorviren.jointo

/** Bir yol düzenleme oturumu. */
class PathSession(
    /** Oturumun kimliği. */
    val id: String,
    /** Başlangıçtaki kare sayısı. */
    val frames0: Int,
    /** Başlangıçtaki toplam süre. */
    val dur0: Float,
) {
    /** Oturumda değişiklik yapıldı mı. */
    var changed: Boolean = false
}
