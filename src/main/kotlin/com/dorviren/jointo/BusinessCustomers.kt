package com.dorviren.jointo

import org.json.JSONArray

/**
 * Uygulama genelindeki cari (müşteri) listesi; şirkete göre anahtarlanmış
 * tercihlerde JSON dizisi olarak saklanır.
 */
object BusinessCustomers {
    private const val KEY = "docs.customers"

    /**
     * Any read or parse failure yields an empty list.
     */
    fun all(): List<Party> = runCatching {
        val raw = Prefs.of("jointo").getString(Companies.key(KEY), "[]") ?: "[]"
        JSONArray(raw).let { a -> (0 until a.length()).map { Party.fromJson(a.getJSONObject(it)) } }
    }.getOrDefault(emptyList())

    fun save(list: List<Party>) {
        Prefs.of("jointo").put(Companies.key(KEY), JSONArray(list.map { it.toJson() }).toString())
        DocStore.rev.intValue++ // revizyon sayacını artır
    }

    /** İd ya da (boş olmayan) ad eşleşirse günceller, yoksa başa ekler; verilen Party'yi döner. */
    fun upsert(p: Party): Party {
        val l = all().toMutableList()
        val i = l.indexOfFirst {
            // Names match case-insensitively; a blank name never matches by name.
            it.id == p.id || (p.name.isNotBlank() && it.name.equals(p.name, true))
        }
        // A matched entry keeps its stored id, which is written into p.
        if (i >= 0) { p.id = l[i].id; l[i] = p } else l.add(0, p)
        save(l); return p
    }

    /**
     * Saves and bumps the revision even when no entry has this id.
     */
    fun remove(id: String) = save(all().filter { it.id != id })
}
