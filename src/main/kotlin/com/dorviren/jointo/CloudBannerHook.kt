package com.dorviren.jointo

/**
 * Bulut banner'ı için çağrı anahtarları (aktif audio projenin id'si + aksiyonlar).
 */
object CloudBannerHook {
    /**
     * Each field is volatile on its own, so no two are updated together atomically.
     */
    @Volatile var projectId: String? = null
    @Volatile var load: (() -> Unit)? = null
    @Volatile var deleteHere: (() -> Unit)? = null
    @Volatile var later: (() -> Unit)? = null
}
