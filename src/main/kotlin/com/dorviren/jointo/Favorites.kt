package com.dorviren.jointo

import androidx.compose.runtime.mutableStateOf

/**
 * Kullanıcının ana sayfa favorileri: id seti state'te tutulur, her değişim
 * anında "jointo" Prefs dosyasına yazılır.
 */
object Favorites {
    private const val KEY = "home.favorites"

    /**
     * Lazy, so Prefs is read only on first access.
     */
    private val state by lazy { mutableStateOf(Prefs.of("jointo").getStringSet(KEY)) }

    /** Mevcut favori kimlikleri (Compose'ta reaktif okunur). */
    val ids: Set<String>
        get() = state.value

    fun isFav(id: String): Boolean = id in state.value

    fun toggle(id: String) = set(id, id !in state.value)

    fun set(id: String, on: Boolean) {
        val s = state.value
        val next = if (on) s + id else s - id
        // An unchanged set skips both the recomposition trigger and the disk write.
        if (next == s) return
        state.value = next
        // The immutable set is stored as is. Later changes build a new set.
        Prefs.of("jointo").putStringSet(KEY, next)
    }

    /** Bellek durumunu diskteki değerle yeniden eşler. */
    internal fun reload() {
        // Overwrites unsaved in-memory state with the disk value.
        state.value = Prefs.of("jointo").getStringSet(KEY)
    }
}
