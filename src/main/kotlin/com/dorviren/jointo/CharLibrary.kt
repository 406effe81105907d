/*
 * Holds saved character looks as Compose state, read once from characters.json in the app data
 * folder and rewritten after each change. save and delete call load first, so an early edit cannot
 * overwrite the stored list with just that one look.
 */
package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import org.json.JSONArray

/** App-wide library of character-creator looks, stored in appData/characters.json
 *  and loaded lazily on first use. */
object CharLibrary {
    private val file get() = File(AppDirs.data, "characters.json")

    var looks by mutableStateOf<List<CharacterLook>>(emptyList())
        private set
    private var loaded = false

    fun load() {
        if (loaded) return
        // Marked before reading, so a missing or corrupt file is not read again and looks stays
        // empty.
        loaded = true
        looks = runCatching {
            val a = JSONArray(file.readText())
            List(a.length()) { CharacterLook.fromJson(a.getJSONObject(it)) }
        }.getOrDefault(emptyList())
    }

    fun save(look: CharacterLook) {
        load()
        // A look whose id already exists is replaced in place; a new one goes to the front.
        looks = if (looks.any { it.id == look.id })
            looks.map { if (it.id == look.id) look else it }
        else
            listOf(look) + looks
        persist()
    }

    fun delete(look: CharacterLook) {
        load()
        looks = looks.filter { it.id != look.id }
        persist()
    }

    private fun persist() {
        runCatching {
            val tmp = File(file.parentFile, "characters.tmp")
            JSONArray().apply { for (l in looks) put(l.toJson()) }.also {
                AtomicFiles.replace(tmp, file, it.toString())
            }
        }
    }
}
