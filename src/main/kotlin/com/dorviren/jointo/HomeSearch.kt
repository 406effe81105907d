package com.dorviren.jointo

/**
 * Hızlı arama. Büyük/küçük harf duyarsız; "Işık" / "isik" / "ISIK" aynı
 * eşleşir: I/İ/ı katlama + tek genel `\p{M}` aksan/birleşim-işareti silici.
 */
object HomeSearch {

    enum class Kind { PROJECT, FILM, TEMPLATE, LESSON, DOCUMENT }

    class Hit(val kind: Kind, val id: String, val title: String, val sub: String)

    /**
     * I, İ and ı all become plain i before lowercasing, and NFD then strips marks such as the ş
     * cedilla, so "Işık" folds to "isik".
     */
    fun fold(s: String): String =
        s.map {
            when (it) {
                'I', '\u0130', '\u0131' -> 'i'
                else -> it
            }
        }.joinToString("")
            .lowercase()
            .let { java.text.Normalizer.normalize(it, java.text.Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "") }

    /** Boşlukla bölünmüş her parça SIRA FARKETMEKSİZİN metinde geçmeli. */
    fun matches(query: String, text: String): Boolean {
        val parts = fold(query).split(Regex("\\s+")).filter { it.isNotEmpty() }
        // A query that is empty or only whitespace never matches.
        if (parts.isEmpty()) return false
        val hay = fold(text)
        // This is a plain substring test in any order, so "ik is" matches "Işık".
        return parts.all { hay.contains(it) }
    }

    /**
     * Tüm veri kategorilerinde arar: projeler, filmler, şablonlar (`cat:`,
     * `doc:`, `slides:` önekli kimliklerle), dersler ve belgeler; en fazla
     * `limit` sonuç döner.
     */
    fun search(
        query: String,
        projects: List<Project>,
        films: List<Film>,
        templates: List<TemplateKind> = TemplateKind.entries.filter { it != TemplateKind.BLANK },
        lessons: List<Lesson> = Lessons.all,
        limit: Int = 12,
        catalog: List<TemplateDef> = TemplateCatalog.all,
        docs: List<DocProject> = DocsIndex.list(),
        docTemplates: List<DocTemplate> = BusinessTemplates.all,
    ): List<Hit> {
        // A query that folds to blank returns nothing before any list is scanned.
        if (fold(query).isBlank()) return emptyList()
        val out = mutableListOf<Hit>()
        for (p in projects) {
            val tpl = BrandTemplates.isTemplate(p)
            val name = if (tpl) BrandTemplates.nameOf(p) else p.name
            // "Marka şablonu" kelimesiyle de eşleşsin.
            if (matches(query, name) || (tpl && matches(query, "${p.name} ${tr("Marka şablonu")}"))) {
                out += Hit(Kind.PROJECT, p.id, name, if (tpl) tr("Marka şablonu") else tr("Proje"))
            }
        }
        for (f in films) if (matches(query, f.name))
            out += Hit(Kind.FILM, f.id, f.name, tr("Film"))
        for (t in templates) if (matches(query, "${t.label} ${t.desc}"))
            out += Hit(Kind.TEMPLATE, t.name, t.label, t.desc)
        // Şablon kataloğu, 'cat:' önekiyle.
        for (t in catalog) if (matches(query, t.searchText))
            out += Hit(Kind.TEMPLATE, "cat:${t.id}", "${t.label} · ${t.aspect.label}", t.desc)
        for ((i, l) in lessons.withIndex()) if (matches(query, "${l.title} ${l.summary}"))
            // The lesson id is its index in the list, so the id depends on the order of the
            // lessons.
            out += Hit(Kind.LESSON, i.toString(), l.title, l.summary)

        // Belgeler — başlık + numara + müşteri adı üzerinde.
        for (d in docs) {
            // optString gives "" for a missing key, and a missing customer adds "", so absent
            // fields never add text.
            val hay = "${d.name} ${d.data.optString("number")} " +
                "${d.data.optJSONObject("customer")?.optString("name") ?: ""}"
            if (matches(query, hay))
                out += Hit(
                    Kind.DOCUMENT, d.id,
                    d.name.ifBlank { td("Adsız belge") },
                    d.data.optString("number").ifBlank { td("Belge") },
                )
        }
        // İş şablonları, 'doc:' önekiyle.
        for (t in docTemplates) if (matches(query, t.searchText))
            out += Hit(Kind.TEMPLATE, "doc:${t.id}", t.label, t.desc)

        // Sunum şablonları; sorgu "Sunum" ile eşleşirse henüz listede olmayan
        // sunum belgeleri de eklenir.
        for (t in SlideTemplates.all) if (matches(query, t.searchText))
            out += Hit(Kind.TEMPLATE, "slides:${t.id}", "${t.label} · ${td("Sunum")}", t.desc)
        if (matches(query, "${td("Sunum")} ${td("Sunumlar")}")) {
            // Documents already listed by id are skipped, so the same document never appears
            // twice.
            for (d in docs.filter { doc -> doc.kind == "slides" && out.none { it.id == doc.id } })
                out += Hit(
                    Kind.DOCUMENT, d.id,
                    d.name.ifBlank { td("Adsız sunum") }, td("Sunum"),
                )
        }
        // Categories are collected in a fixed order before truncating, so projects come first and
        // later categories can be cut off. A negative limit makes take throw.
        return out.take(limit)
    }
}
