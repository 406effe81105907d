package com.dorviren.jointo

import androidx.compose.runtime.mutableIntStateOf
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Şirket (tenant) — bir çalışma alanı. `main` → geriuyumlu "ana" şirket: anahtarlarına sonek eklenmez.
 * Diğer şirketlerin marka mağazaları `key@id` sonekiyle. Ayarlarda `companies` anlık görüntüsü buluta gider.
 */
object Companies {
    const val MAIN = "main"
    private const val LIST = "companies"
    private const val ACTIVE = "company.active"
    private const val ALL = "company.all"

    /** Liste/aktif/filtre değişim sayacı — UI durum güncellemeleri. */
    val rev = mutableIntStateOf(0)

    /** Şirket rozeti paleti. */
    val COLORS = listOf(
        0xFF6C4DF5.toInt(), 0xFFD85A30.toInt(), 0xFF1D9E75.toInt(), 0xFF378ADD.toInt(),
        0xFFD4537E.toInt(), 0xFFBA7517.toInt(), 0xFF5F5E5A.toInt(),
    )

    private val prefs get() = Prefs.of("jointo")

    /**
     * Missing, unparsable or failing data yields (0, empty), so any remote snapshot with a
     * positive `at` wins in syncWithCloud.
     */
    private fun stored(): Pair<Long, List<Company>> = runCatching {
        val raw = prefs.getString(LIST, null) ?: return@runCatching null
        val o = JSONObject(raw)
        val a = o.optJSONArray("items") ?: JSONArray()
        val items = (0 until a.length()).mapNotNull { i ->
            val c = a.optJSONObject(i) ?: return@mapNotNull null
            // Entries without a non-blank id are dropped.
            val id = c.optString("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            Company(id, c.optString("name"),
                BrandKitData.parseHex(c.optString("color")) ?: COLORS[0])
        }
        o.optLong("at") to items
    }.getOrNull() ?: (0L to emptyList())

    /** Tüm şirketler — ana şirket her zaman önde. */
    fun list(): List<Company> {
        // Reading rev registers a Compose state read, so callers recompose after any list, active
        // or filter change; the value itself is unused.
        rev.intValue
        val saved = stored().second
        // Main is always present, even when it was never saved.
        val main = saved.firstOrNull { it.id == MAIN } ?: Company(MAIN, defaultName(), COLORS[0])
        return listOf(main) + saved.filter { it.id != MAIN }
    }

    /** Ana şirketin doğal adı: varsa `brand.company` yasal adının ilk sözcüğü. */
    private fun defaultName(): String = runCatching {
        prefs.getString("brand.company", null)?.let { Party.fromJson(JSONObject(it)).name }
    }.getOrNull()?.split(' ')?.firstOrNull { it.isNotBlank() } ?: tr("Şirketim")

    /**
     * A stored active id no longer in the saved list falls back to MAIN, for example after a
     * remove.
     */
    val activeId: String
        get() { rev.intValue; return prefs.getString(ACTIVE, null)
            ?.takeIf { id -> stored().second.any { it.id == id } } ?: MAIN }

    val active: Company get() = list().firstOrNull { it.id == activeId } ?: list().first()

    /** Tek şirket varsa "hepsi" görünümü anlamsızdır. */
    var all: Boolean
        get() { rev.intValue; return prefs.getString(ALL, null) == "1" && list().size > 1 }
        set(v) { prefs.put(ALL, if (v) "1" else null); rev.intValue++ }

    /** Aktif şirkete göre anahtar (`base` ya da `base@id`). */
    fun key(base: String): String = if (activeId == MAIN) base else "$base@$activeId"

    /** Kaydın sahibi şirket ("" / null / bilinmeyen → ana). Kimlik kümesi rev başına önbellekte tutulur. */
    fun of(tag: String?): String {
        val t = tag?.takeIf { it.isNotBlank() } ?: return MAIN
        // Any rev increment invalidates the cached id set.
        val r = rev.intValue
        var cached = known
        if (cached == null || cached.first != r) {
            cached = r to list().map { it.id }.toSet()
            known = cached
        }
        return t.takeIf { it in cached.second } ?: MAIN
    }

    /** (rev, şirket kimlikleri) önbelleği — rev değişmedikçe şirket listesi yeniden okunmaz. */
    @Volatile private var known: Pair<Int, Set<String>>? = null

    /** Liste filtresi: kayıt aktif şirketin mi? (ana, etiketsiz kayıtları da kapsar) */
    fun visible(tag: String?): Boolean = all || (of(tag) == activeId)

    fun name(id: String?): String = list().firstOrNull { it.id == of(id) }?.name.orEmpty()

    /** Aktif şirketi değiştir: marka mağazalarını yeniden yükle, ekranları yenile. */
    fun switch(id: String) {
        prefs.put(ACTIVE, if (id == MAIN) null else id)
        prefs.put(ALL, null)
        BrandKit.reload(); BrandKitB.reload()
        rev.intValue++; DocStore.rev.intValue++
        if (Cloud.signedIn) Thread({ runCatching { BrandKit.syncWithCloud(); BrandKitB.syncWithCloud() } },
            "jointo-company-brand").apply { isDaemon = true }.start()
    }

    /** Belgeyi şirkete taşı — hangi mağazada olduğunu id'den bulur.
     *  Dönüş: bulunan mağaza türü, bulunamazsa null. */
    fun moveFile(id: String, companyId: String): String? {
        // MAIN is stored as null, which of() maps back to MAIN.
        val c = of(companyId).takeIf { it != MAIN }
        // Stores are tried in this order and only the first one holding the id is changed.
        val hit = when {
            OpsHub.store.load(id)?.also { it.company = c; OpsHub.store.save(it) } != null -> "project"
            OpsHub.films.load(id)?.also { it.company = c; OpsHub.films.save(it) } != null -> "film"
            DocStore.load(id)?.also { it.company = c; DocStore.save(it) } != null -> "document"
            MusicStore.load(id)?.also { it.company = c; MusicStore.save(it) } != null -> "music"
            else -> null
        }
        if (hit != null) rev.intValue++
        return hit
    }

    /** Şirketin logosu (varsa yolu). Aktif değil → doğrudan kitten. */
    fun logo(id: String): String? = runCatching {
        val key = if (id == MAIN) "brand.kit" else "brand.kit@$id"
        BrandKitData.fromJson(JSONObject(prefs.getString(key, null) ?: return@runCatching null)).logo
            ?.takeIf { File(it).isFile }
    }.getOrNull()

    /** Şirketin yasal adı. */
    fun legalName(id: String): String {
        val key = if (id == MAIN) "brand.company" else "brand.company@$id"
        return runCatching {
            prefs.getString(key, null)?.let { Party.fromJson(JSONObject(it)).name }
        }.getOrNull().orEmpty()
    }

    /** Yeni şirket ekle ve hemen aktif yap. */
    fun add(name: String): Company {
        val existing = list()
        val c = Company("co" + UUID.randomUUID().toString().take(8),
            name.trim().ifBlank { tr("Yeni şirket") }, COLORS[existing.size % COLORS.size])
        // Save comes before the switch because activeId only accepts ids found in the stored list.
        save(existing + c)
        switch(c.id)
        return c
    }

    fun update(id: String, name: String? = null, color: Int? = null) {
        val mut = list()
        // This changes the parsed copies, and save persists them, including a main entry that was
        // never stored.
        mut.firstOrNull { it.id == id }?.let {
            name?.trim()?.takeIf(String::isNotBlank)?.let { n -> it.name = n }
            color?.let { cl -> it.color = cl }
        }
        save(mut)
    }

    /** Ana şirket silinemez. Silinen şirketin verisi dosyalarda kalır (kaybolmasın) — liste görünmez olur. */
    fun remove(id: String) {
        if (id == MAIN) return
        // Switching before saving is required: once the list is saved without this id, activeId
        // already reads MAIN, so the switch would be skipped and the brand stores never reloaded.
        if (activeId == id) switch(MAIN)
        save(list().filter { it.id != id })
    }

    private fun save(items: List<Company>, at: Long = System.currentTimeMillis(), push: Boolean = true) {
        val json = toJson(items, at)
        prefs.put(LIST, json.toString())
        rev.intValue++
        if (push && Cloud.signedIn) Thread({ runCatching {
            Cloud.putSettings(JSONObject().put(LIST, json))
        } }, "jointo-companies").apply { isDaemon = true }.start()
    }

    private fun toJson(items: List<Company>, at: Long) = JSONObject().put("at", at).put("items",
        JSONArray(items.map {
            JSONObject().put("id", it.id).put("name", it.name)
                .put("color", "#%06X".format(it.color and 0xFFFFFF)) }))

    /** Bulutla hizala: hangi taraf daha yeniyse (`at`) o kazanır. */
    fun syncWithCloud() {
        if (!Cloud.signedIn) return
        val remote = Cloud.getSettings()?.optJSONObject("settings")?.optJSONObject(LIST)
        val (at, local) = stored()
        // A strictly newer remote replaces local data without pushing back. Equal timestamps do
        // nothing.
        if (remote != null && remote.optLong("at") > at) {
            val before = activeId
            prefs.put(LIST, remote.toString()); rev.intValue++
            if (activeId != before) switch(MAIN)
        } else if (local.isNotEmpty() && at > (remote?.optLong("at") ?: 0L)) {
            Cloud.putSettings(JSONObject().put(LIST, toJson(local, at)))
        }
    }
}
