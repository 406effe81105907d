package com.dorviren.jointo.scene3d

/**
 * Ekran dışı bir çizim bağlamı; [destroy] ile bırakılır.
 */
interface OffscreenContext {
    val description: String

    /**
     * Releases the context; nothing else in this interface frees it.
     */
    fun destroy()
}
