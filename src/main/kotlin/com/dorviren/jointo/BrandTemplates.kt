package com.dorviren.jointo

import org.json.JSONObject

/**
 * Marka şablonları: ayrı bir kayıt türü yok; şablon, extra içinde bir işaret
 * (extra.brandTemplate) taşıyan sıradan bir projedir.
 */
object BrandTemplates {
    const val KEY = "brandTemplate"          // extra'daki işaret

    fun isTemplate(p: Project) = p.extra?.optJSONObject(KEY) != null
    /**
     * A missing or blank stored name falls back to the project's own name.
     */
    fun nameOf(p: Project): String = p.extra?.optJSONObject(KEY)?.optString("name").orEmpty().ifBlank { p.name }

    /** Ana liste için: şablonlar dışındaki projeler. */
    fun visible(ps: List<Project>) = ps.filterNot(::isTemplate)
    fun list(store: ProjectStore): List<Project> = store.list().filter(::isTemplate)

    /**
     * Projeyi (veya var olan bir şablonu yeniden) marka şablonu yapar; şablon değilse önce kopyalanır.
     * [lockIds] içindeki öğeler dokunulmaz olarak işaretlenir.
     */
    fun save(store: ProjectStore, src: Project, name: String, lockIds: Set<String>): Project? {
        val clean = name.trim().ifBlank { src.name }
        // A non-template source is duplicated first, so the original never gets the marker or
        // locks; a failed copy returns null.
        val target = if (isTemplate(src)) src else (Backup.duplicate(store, src, clean) ?: return null)
        target.name = clean
        // Other extra keys are kept; the marker holds the trimmed name and the save time in
        // milliseconds.
        target.extra = (target.extra ?: org.json.JSONObject())
            .put(KEY, org.json.JSONObject().put("name", clean).put("at", System.currentTimeMillis()))
        // Locks are only added here: elements already locked stay locked even when their id is not
        // in lockIds.
        target.frames.forEach { f -> f.layers.forEach { l -> l.forEach { if (it.id in lockIds) BrandLocks.mark(it, true) } } }
        store.save(target)
        return target
    }

    /**
     * Şablondan yeni proje: tam kopya, şablon işareti kaldırılır.
     */
    fun create(store: ProjectStore, tpl: Project, name: String? = null): Project? {
        val clean = name?.trim()?.takeIf { it.isNotBlank() } ?: nameOf(tpl)
        val p = Backup.duplicate(store, tpl, clean) ?: return null
        // The marker is removed from a parsed copy; if nothing else remains, extra becomes null
        // rather than an empty object.
        p.extra = p.extra?.let { org.json.JSONObject(it.toString()).apply { remove(KEY) }.takeIf { e -> e.length() > 0 } }
        store.save(p)
        return p
    }

    fun delete(store: ProjectStore, tpl: Project) { if (isTemplate(tpl)) store.trash(tpl) }
}
