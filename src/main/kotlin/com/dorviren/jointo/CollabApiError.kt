package com.dorviren.jointo

import java.io.IOException

/**
 * Başarısız bir istekte fırlatılır. [code] sunucudan gelen hata kodu (yoksa null),
 * [status] durum kodu.
 */
class CollabApiError(
    message: String,
    val code: String?,
    val status: Int,
) : IOException(message)
