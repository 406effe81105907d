package com.dorviren.jointo.scene3d

import com.dorviren.jointo.Assets3DDirs
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Mala lokalna biblioteka 3D modela: JSON indeks (`index.json`) u `Assets3DDirs.library`.
 *
 * Cache je samo u memoriji (`cached`); `add`/`remove` ga odmah poništavaju.
 */
object UserLibrary3D {

    /**
     * invalidate() is not synchronized, so other threads must see the reset it makes.
     */
    @Volatile
    private var cached: List<Catalog3D.Item>? = null

    private val indexFile: File get() = File(Assets3DDirs.library, "index.json")

    @Synchronized
    fun items(): List<Catalog3D.Item> {
        cached?.let { return it }
        // Any read or parse failure yields an empty list, and that empty list stays cached until
        // invalidated.
        val list = runCatching { readIndex() }.getOrElse { emptyList() }
        cached = list
        return list
    }

    /** Reads the index file; read or parse failures are thrown to the caller. */
    private fun readIndex(): List<Catalog3D.Item> {
        if (!indexFile.isFile) return emptyList()
        val arr = JSONObject(indexFile.readText()).optJSONArray("items") ?: JSONArray()
        return (0 until arr.length())
            .mapNotNull { i -> arr.optJSONObject(i)?.let { Catalog3D.item(it, true) } }
            .filter { File(it.src).isFile }   // preskoÄi ako je datoteka nestala
    }

    /** Dodaje stavke (ili veĆ‡ postojeÄ‡e po `id`-u) u indeks. */
    @Synchronized
    fun add(newItems: List<Catalog3D.Item>) {
        // Items with the same id are replaced and move to the end. Entries whose file vanished are
        // dropped from the rewritten index.
        val all = (readIndex().filterNot { cur -> newItems.any { it.id == cur.id } } + newItems)
        val arr = JSONArray()
        for (item in all) arr.put(Catalog3D.itemJson(item).put("user", true))
        indexFile.writeText(JSONObject().put("v", 1).put("items", arr).toString(1))
        cached = null
    }

    /** Uklanja stavku iz indeksa i obriÅ¡e njenu `.glb` datoteku. */
    @Synchronized
    fun remove(id: String) {
        // If the id is unknown, nothing is written or deleted.
        val current = readIndex()
        val target = current.firstOrNull { it.id == id } ?: return
        val remaining = current.filterNot { it.id == id }
        // obriÅ¡i datoteku samo ako je viÅ¡e ne referencira niko
        if (remaining.none { it.src == target.src }) File(target.src).delete()
        val arr = JSONArray()
        for (item in remaining) arr.put(Catalog3D.itemJson(item).put("user", true))
        indexFile.writeText(JSONObject().put("v", 1).put("items", arr).toString(1))
        cached = null
    }

    /**
     * Needed when the index or model files change outside add/remove.
     */
    fun invalidate() { cached = null }
}
