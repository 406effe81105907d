package com.dorviren.jointo

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * A named, persistent key-value store: one JSON object per name in appData/<name>.prefs.json
 * (under [AppDirs.data], so JOINTO_DATA moves it too). [of] hands out one shared instance per
 * name; reads come from memory and every write goes straight to disk, so a value survives a
 * restart.
 */
class Prefs private constructor(private val file: File) {

    /** The stored values, loaded once; guarded by this instance. */
    private val values: JSONObject = load()

    /**
     * A missing or unreadable file gives an empty store. The file is only ever replaced whole
     * (see [save]), so a half-written file is not expected.
     */
    private fun load(): JSONObject =
        runCatching { JSONObject(file.readText()) }.getOrElse { JSONObject() }

    /** Writes the whole store through a temp file, so a crash mid-write keeps the old file. */
    private fun save() {
        // A failed write keeps the value in memory for this run; like the other stores, a disk
        // error is not thrown at the UI.
        runCatching { AtomicFiles.replace(File(file.parentFile, file.name + ".tmp"), file, values.toString()) }
    }

    /**
     * The value under [key] as text, or [def] when the key is absent. Numbers and booleans come
     * back in their text form, so a presence check works for any kind of value.
     */
    @Synchronized
    fun getString(key: String, def: String?): String? =
        values.opt(key)?.takeIf { it != JSONObject.NULL }?.toString() ?: def

    /** The value under [key] as an Int; [def] when absent or not a number. */
    @Synchronized
    fun getInt(key: String, def: Int): Int = values.optInt(key, def)

    /** The value under [key] as a Long; [def] when absent or not a number. */
    @Synchronized
    fun getLong(key: String, def: Long): Long = values.optLong(key, def)

    /** The value under [key] as a Boolean; [def] (false unless given) when absent or not a boolean. */
    @Synchronized
    fun getBoolean(key: String, def: Boolean = false): Boolean = values.optBoolean(key, def)

    /** The string set under [key]; empty when absent. */
    @Synchronized
    fun getStringSet(key: String): Set<String> {
        val a = values.optJSONArray(key) ?: return emptySet()
        return (0 until a.length()).mapTo(LinkedHashSet()) { a.optString(it) }
    }

    /** Stores [v] under [key]; null removes the key. Returns this, so puts can be chained. */
    @Synchronized
    fun put(key: String, v: String?): Prefs {
        if (v == null) values.remove(key) else values.put(key, v)
        save(); return this
    }

    @Synchronized
    fun put(key: String, v: Int): Prefs { values.put(key, v); save(); return this }

    @Synchronized
    fun put(key: String, v: Long): Prefs { values.put(key, v); save(); return this }

    @Synchronized
    fun put(key: String, v: Boolean): Prefs { values.put(key, v); save(); return this }

    /** Stores [set] under [key], replacing what was there. */
    @Synchronized
    fun putStringSet(key: String, set: Set<String>) {
        values.put(key, JSONArray(set))
        save()
    }

    /** Removes every one of [keys] with a single write. */
    @Synchronized
    fun remove(vararg keys: String) {
        for (k in keys) values.remove(k)
        save()
    }

    companion object {
        private val open = HashMap<String, Prefs>()

        /** The store called [name]; every caller of the same name shares one instance. */
        fun of(name: String): Prefs = synchronized(open) {
            open.getOrPut(name) { Prefs(File(AppDirs.data, "$name.prefs.json")) }
        }
    }
}
