package com.dorviren.jointo

/**
 * Yazı tipi ve simge tarayıcısı dizgileri. EN / DE / FR / ES.
 */
object FontsIconsStrings {
    /** TR metni → sırasıyla EN, DE, FR, ES karşılıkları. */
    val table: Map<String, Array<String>> = mapOf(
        // ── Katman başlığı ve sekmeler ───────────────────────────
        "Google Fonts" to arrayOf("Google Fonts", "Google Fonts", "Google Fonts", "Google Fonts"),
        "Google Fonts…" to arrayOf("Google Fonts…", "Google Fonts…", "Google Fonts…", "Google Fonts…"),
        "Google Fonts (%d aile)…" to arrayOf(
            "Google Fonts (%d families)…", "Google Fonts (%d Familien)…",
            "Google Fonts (%d familles)…", "Google Fonts (%d familias)…",
        ),
        "%d yazı tipi · kullandığında iner, çevrimdışı da çalışır" to arrayOf(
            "%d fonts · downloaded when used, also work offline",
            "%d Schriften · werden bei Verwendung geladen, funktionieren auch offline",
            "%d polices · téléchargées à l’usage, fonctionnent aussi hors ligne",
            "%d fuentes · se descargan al usarlas y funcionan sin conexión",
        ),
        "Yazı tipi ara…" to arrayOf(
            "Search fonts…", "Schriften suchen…", "Rechercher une police…", "Buscar fuentes…",
        ),
        "Tümü" to arrayOf("All", "Alle", "Tout", "Todo"),
        "Türkçe destekli" to arrayOf(
            "Supports Turkish", "Mit Türkisch", "Prend en charge le turc", "Admite turco",
        ),
        "Tüm alfabeler" to arrayOf(
            "All scripts", "Alle Schriftsysteme", "Toutes les écritures", "Todos los alfabetos",
        ),
        "Favoriler" to arrayOf("Favourites", "Favoriten", "Favoris", "Favoritos"),
        "Son kullanılanlar" to arrayOf("Recently used", "Zuletzt verwendet", "Récemment utilisées", "Usadas recientemente"),
        "%d sonuç" to arrayOf("%d results", "%d Treffer", "%d résultats", "%d resultados"),
        "Google Fonts aileleri SIL Open Font License, Apache 2.0 ya da Ubuntu Font Licence ile dağıtılır; inen her ailenin lisans metni yanında saklanır (Hakkında › Yazı tipi lisansları)." to arrayOf(
            "Google Fonts families are distributed under the SIL Open Font License, Apache 2.0 or the Ubuntu Font Licence; each downloaded family keeps its licence text (About › Font licences).",
            "Google-Fonts-Familien stehen unter der SIL Open Font License, Apache 2.0 oder der Ubuntu Font Licence; jede geladene Familie behält ihren Lizenztext (Über › Schriftlizenzen).",
            "Les familles Google Fonts sont distribuées sous SIL Open Font License, Apache 2.0 ou Ubuntu Font Licence ; chaque famille téléchargée conserve son texte de licence (À propos › Licences des polices).",
            "Las familias de Google Fonts se distribuyen con la SIL Open Font License, Apache 2.0 o la Ubuntu Font Licence; cada familia descargada guarda su texto de licencia (Acerca de › Licencias de fuentes).",
        ),

        // ── Aileler / alfabeler ──────────────────────────────────
        "%d kalınlık" to arrayOf("%d weights", "%d Stärken", "%d graisses", "%d grosores"),
        "Türkçe" to arrayOf("Turkish", "Türkisch", "Turc", "Turco"),
        "Değişken" to arrayOf("Variable", "Variabel", "Variable", "Variable"),
        "İndirildi" to arrayOf("Downloaded", "Geladen", "Téléchargée", "Descargada"),
        "Favori" to arrayOf("Favourite", "Favorit", "Favori", "Favorito"),

        // ── İndirme durumları ────────────────────────────────────
        "İndirilemedi — çevrimdışı olabilirsin; yeniden denemek için tıkla." to arrayOf(
            "Download failed — you may be offline; click to try again.",
            "Laden fehlgeschlagen – vielleicht offline; zum erneuten Versuch klicken.",
            "Échec du téléchargement — vous êtes peut-être hors ligne ; cliquez pour réessayer.",
            "No se pudo descargar: puede que no haya conexión; haz clic para reintentar.",
        ),

        // ── Altı: lisans dökümü ──────────────────────────────────
        "Yazı tipi ve simge lisansları…" to arrayOf(
            "Font and icon licences…", "Schrift- und Symbollizenzen…",
            "Licences des polices et icônes…", "Licencias de fuentes e iconos…",
        ),
        "Yazı tipi lisansları" to arrayOf(
            "Font licences", "Schriftlizenzen", "Licences des polices", "Licencias de fuentes",
        ),
        "İnen Google Fonts aileleri ve simge setleri" to arrayOf(
            "Downloaded Google Fonts families and icon sets",
            "Geladene Google-Fonts-Familien und Symbolsätze",
            "Familles Google Fonts téléchargées et jeux d’icônes",
            "Familias de Google Fonts descargadas y conjuntos de iconos",
        ),
        "Henüz Google Fonts ailesi indirilmedi." to arrayOf(
            "No Google Fonts family downloaded yet.",
            "Noch keine Google-Fonts-Familie geladen.",
            "Aucune famille Google Fonts téléchargée pour l’instant.",
            "Aún no se ha descargado ninguna familia de Google Fonts.",
        ),
        "%d kalınlık indirildi" to arrayOf(
            "%d weights downloaded", "%d Stärken geladen", "%d graisses téléchargées", "%d grosores descargados",
        ),
        "Önbellekten sil" to arrayOf(
            "Remove from cache", "Aus dem Cache löschen", "Supprimer du cache", "Eliminar de la caché",
        ),
        "Lisans metni çevrimiçi olunca indirilecek (SIL Open Font License 1.1 varsayılır)." to arrayOf(
            "The licence text will be downloaded when online (SIL Open Font License 1.1 assumed).",
            "Der Lizenztext wird online nachgeladen (SIL Open Font License 1.1 angenommen).",
            "Le texte de licence sera téléchargé une fois en ligne (SIL Open Font License 1.1 par défaut).",
            "El texto de la licencia se descargará con conexión (se asume SIL Open Font License 1.1).",
        ),
        "Simge setleri" to arrayOf(
            "Icon sets", "Symbolsätze", "Jeux d’icônes", "Conjuntos de iconos",
        ),
        "Simgeler Iconify (api.iconify.design) üzerinden aranır; pakette çevrimdışı kullanım için Lucide, Tabler ve Material Symbols simgeleri bulunur." to arrayOf(
            "Icons are searched via Iconify (api.iconify.design); Lucide, Tabler and Material Symbols icons are bundled for offline use.",
            "Symbole werden über Iconify (api.iconify.design) gesucht; Lucide-, Tabler- und Material-Symbols-Symbole sind für die Offline-Nutzung enthalten.",
            "Les icônes sont recherchées via Iconify (api.iconify.design) ; des icônes Lucide, Tabler et Material Symbols sont incluses pour un usage hors ligne.",
            "Los iconos se buscan con Iconify (api.iconify.design); se incluyen iconos de Lucide, Tabler y Material Symbols para usarlos sin conexión.",
        ),

        // ── Simgeler sekmesi ─────────────────────────────────────
        "Simgeler" to arrayOf("Icons", "Symbole", "Icônes", "Iconos"),
        "Simgeler (vektör ikon kütüphanesi)…" to arrayOf(
            "Icons (vector icon libraries)…", "Symbole (Vektor-Symbolbibliotheken)…",
            "Icônes (bibliothèques d’icônes vectorielles)…", "Iconos (bibliotecas de iconos vectoriales)…",
        ),
        "Material, Lucide, Tabler, Phosphor, Bootstrap, Remix, Heroicons, Font Awesome — vektör, yeniden renklendirilebilir" to arrayOf(
            "Material, Lucide, Tabler, Phosphor, Bootstrap, Remix, Heroicons, Font Awesome — vector, recolourable",
            "Material, Lucide, Tabler, Phosphor, Bootstrap, Remix, Heroicons, Font Awesome – Vektor, umfärbbar",
            "Material, Lucide, Tabler, Phosphor, Bootstrap, Remix, Heroicons, Font Awesome — vectorielles, recolorables",
            "Material, Lucide, Tabler, Phosphor, Bootstrap, Remix, Heroicons, Font Awesome: vectoriales y recoloreables",
        ),
        "Simge ara: ev, ok, yıldız, telefon…" to arrayOf(
            "Search icons: home, arrow, star, phone…", "Symbole suchen: Haus, Pfeil, Stern, Telefon…",
            "Rechercher : maison, flèche, étoile, téléphone…", "Buscar iconos: casa, flecha, estrella, teléfono…",
        ),
        "Tüm setler" to arrayOf("All sets", "Alle Sätze", "Tous les jeux", "Todos los conjuntos"),
        "Aranıyor…" to arrayOf("Searching…", "Suche…", "Recherche…", "Buscando…"),
        "%d simge" to arrayOf("%d icons", "%d Symbole", "%d icônes", "%d iconos"),
        "Renk" to arrayOf("Colour", "Farbe", "Couleur", "Color"),
        "Sonuç yok. Çevrimdışıysan yalnızca paketteki simgeler aranır." to arrayOf(
            "No results. When offline, only the bundled icons are searched.",
            "Keine Treffer. Offline werden nur die mitgelieferten Symbole durchsucht.",
            "Aucun résultat. Hors ligne, seules les icônes incluses sont recherchées.",
            "Sin resultados. Sin conexión solo se buscan los iconos incluidos.",
        ),
        "Tıkla: seçili sayfanın ortasına eklenir. Font Awesome simgeleri CC BY 4.0 ile atıf ister (Hakkında › Yazı tipi ve simge lisansları)." to arrayOf(
            "Click to insert in the centre of the selected page. Font Awesome icons require attribution under CC BY 4.0 (About › Font and icon licences).",
            "Klicken fügt das Symbol mittig auf der gewählten Seite ein. Font-Awesome-Symbole erfordern eine Namensnennung nach CC BY 4.0 (Über › Schrift- und Symbollizenzen).",
            "Cliquez pour insérer au centre de la page sélectionnée. Les icônes Font Awesome exigent une attribution CC BY 4.0 (À propos › Licences des polices et icônes).",
            "Haz clic para insertar en el centro de la página seleccionada. Los iconos de Font Awesome requieren atribución CC BY 4.0 (Acerca de › Licencias de fuentes e iconos).",
        ),
        "Simge" to arrayOf("Icon", "Symbol", "Icône", "Icono"),
        "Boş renk: simgenin özgün renkleri. Simge vektördür; büyütünce bulanıklaşmaz ve PDF'e yol olarak yazılır." to arrayOf(
            "Empty colour: the icon’s original colours. Icons are vectors: they stay sharp when enlarged and are written to PDF as paths.",
            "Leere Farbe: Originalfarben des Symbols. Symbole sind Vektoren: Sie bleiben beim Vergrößern scharf und werden als Pfade ins PDF geschrieben.",
            "Couleur vide : couleurs d’origine de l’icône. Les icônes sont vectorielles : elles restent nettes à l’agrandissement et sont écrites en tracés dans le PDF.",
            "Color vacío: colores originales del icono. Los iconos son vectoriales: no se pixelan al ampliarlos y se escriben en el PDF como trazados.",
        ),
        "Simgeyi değiştir…" to arrayOf(
            "Change icon…", "Symbol ändern…", "Changer d’icône…", "Cambiar icono…",
        ),
        "Seçili: %s" to arrayOf(
            "Selected: %s", "Ausgewählt: %s", "Sélection : %s", "Seleccionada: %s",
        ),

        // ── Kategoriler (Google Fonts sınıfları) ─────────────────
        "Yalın" to arrayOf("Sans", "Serifenlos", "Sans serif", "Sin serifa"),
        "Tırnaklı" to arrayOf("Serif", "Serif", "Serif", "Con serifa"),
        "Gösterişli" to arrayOf("Display", "Display", "Fantaisie", "Decorativa"),
        "El yazısı" to arrayOf("Handwriting", "Handschrift", "Manuscrite", "Manuscrita"),
        "Daktilo" to arrayOf("Monospace", "Monospace", "Chasse fixe", "Monoespaciada"),

        // ── Sıralama ─────────────────────────────────────────────
        "Popüler" to arrayOf("Popular", "Beliebt", "Populaires", "Populares"),
        "Yükselen" to arrayOf("Trending", "Im Trend", "Tendances", "En tendencia"),
        "Yeni" to arrayOf("Newest", "Neueste", "Nouvelles", "Nuevas"),
        "A–Z" to arrayOf("A–Z", "A–Z", "A–Z", "A–Z"),

        // ── Simge stilleri ───────────────────────────────────────
        "Çizgi" to arrayOf("Outline", "Kontur", "Contour", "Contorno"),
        "Dolu" to arrayOf("Filled", "Gefüllt", "Plein", "Relleno"),

        // ── Süzgeç anahtarları ───────────────────────────────────
        "Türkçe karakter" to arrayOf("Turkish characters", "Türkische Zeichen", "Caractères turcs", "Caracteres turcos"),
        "Tüm yazı takımları" to arrayOf("All scripts", "Alle Schriftsysteme", "Tous les systèmes d’écriture", "Todos los sistemas de escritura"),
        "★ Favoriler" to arrayOf("★ Favourites", "★ Favoriten", "★ Favoris", "★ Favoritos"),
        "⇅ %s" to arrayOf("⇅ %s", "⇅ %s", "⇅ %s", "⇅ %s"),
    )
}
