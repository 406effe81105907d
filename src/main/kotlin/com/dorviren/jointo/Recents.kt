package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import org.json.JSONArray
import org.json.JSONObject

/** Son açılan Jointo projeleri ve filmleri — kalıcı liste (Prefs). En son açılan üstte; en çok [MAX] kayıt. */
object Recents {
    private const val KEY = "home.recents"
    const val MAX = 30

    class Item(val id: String, val film: Boolean, val at: Long)

    // Tek doğruluk kaynağı: kalıcıdan yalnız ilk erişimde yüklenir; yazınca hem belleği hem Prefs'i günceller.
    private val state by lazy { mutableStateOf(load()) }

    val items: List<Item> get() = state.value

    /**
     * Any bad JSON or a missing "id" gives an empty list. A missing "film" reads as false and a
     * missing "at" as 0.
     */
    private fun load(): List<Item> = runCatching {
        val a = JSONArray(Prefs.of("jointo").getString(KEY, "[]") ?: "[]")
        (0 until a.length()).map { a.getJSONObject(it) }.map { Item(it.getString("id"), it.optBoolean("film"), it.optLong("at")) }
    }.getOrDefault(emptyList())

    private fun save(l: List<Item>) {
        state.value = l
        Prefs.of("jointo").put(KEY, JSONArray(l.map { JSONObject().put("id", it.id).put("film", it.film).put("at", it.at) }).toString())
    }

    /** Açılan kaydı başa taşı (yoksa ekler); MAX kaydı geçeni at. */
    fun note(id: String, film: Boolean, now: Long = System.currentTimeMillis()) {
        // For example, [A, B, C] with note(B) becomes [B, A, C], and the list never holds more
        // than MAX entries.
        save((listOf(Item(id, film, now)) + items.filter { it.id != id }).take(MAX))
    }

    fun remove(id: String) {
        // An unknown id causes no write.
        if (items.any { it.id == id }) save(items.filter { it.id != id })
    }

    /** Diskten yeniden yükle. */
    internal fun reload() { state.value = load() }
}
