package com.dorviren.jointo

/**
 * Bir kaydın sonucu.
 */
sealed class VoiceResult {
    /** Geçerli bir parça — yolu veriliyor. */
    class Ok(val path: String) : VoiceResult()
    /** Kayıt çok kısa. */
    object TooShort : VoiceResult()
    /** Kayıt sessiz — zirve eşiğin altında kaldı. */
    object Silent : VoiceResult()
    /** Teknik bir hata. */
    object Failed : VoiceResult()
}
