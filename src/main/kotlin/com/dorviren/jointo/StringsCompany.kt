/*
 * Holds the translations for company workspace and custom title bar texts. Each row in CompanyRows
 * has five entries in a fixed column order: the Turkish key first, then English, German, French
 * and Spanish. The four public maps are built from these rows when the file's top-level values are
 * first initialized, and each map is keyed by the Turkish text. A row with fewer than five entries
 * would throw an index error during that initialization. The removal-confirmation row keeps its %s
 * placeholder in every column, so each language's text has a slot for the same argument.
 */
package com.dorviren.jointo

// ═════ i18n — çok şirketli çalışma alanları ═════

private val CompanyRows = listOf(
    arrayOf("Şirketlerin", "Your companies", "Deine Firmen", "Tes entreprises", "Tus empresas"),
    arrayOf("Tüm şirketler", "All companies", "Alle Firmen", "Toutes les entreprises", "Todas las empresas"),
    arrayOf("Şirket ekle", "Add company", "Firma hinzufügen", "Ajouter une entreprise", "Añadir empresa"),
    arrayOf("Firma bilgileri", "Company details", "Firmendaten", "Informations de l’entreprise", "Datos de la empresa"),
    arrayOf("Şirketleri yönet…", "Manage companies…", "Firmen verwalten…", "Gérer les entreprises…", "Gestionar empresas…"),
    arrayOf("Şirketleri yönet", "Manage companies", "Firmen verwalten", "Gérer les entreprises", "Gestionar empresas"),
    arrayOf("Hesap ve ayarlar", "Account and settings", "Konto und Einstellungen", "Compte et réglages", "Cuenta y ajustes"),
    arrayOf(
        "Baktığın her şirket için ayrı dosyalar, firma bilgileri, logo ve renkler. " +
            "Şirketler arasında sol üstten geçersin.",
        "Separate files, company details, logo and colors for each company you work for. " +
            "Switch between them at the top left.",
        "Eigene Dateien, Firmendaten, Logo und Farben für jede Firma, die du betreust. " +
            "Oben links wechselst du zwischen ihnen.",
        "Des fichiers, informations, logo et couleurs séparés pour chaque entreprise que tu gères. " +
            "Change d’entreprise en haut à gauche.",
        "Archivos, datos, logo y colores separados para cada empresa que llevas. " +
            "Cambia entre ellas arriba a la izquierda.",
    ),
    arrayOf("Şirket adı", "Company name", "Firmenname", "Nom de l’entreprise", "Nombre de la empresa"),
    arrayOf("Ekle ve geç", "Add and switch", "Hinzufügen und wechseln", "Ajouter et passer", "Añadir y cambiar"),
    arrayOf(
        "Adı ve rengi değiştir. Kaldırılan şirketin dosyaları silinmez, ilk şirkette görünür.",
        "Change the name and color. A removed company's files aren't deleted; they appear under the first company.",
        "Name und Farbe ändern. Dateien einer entfernten Firma werden nicht gelöscht, sie erscheinen bei der ersten Firma.",
        "Change le nom et la couleur. Les fichiers d’une entreprise retirée ne sont pas supprimés ; ils apparaissent dans la première.",
        "Cambia el nombre y el color. Los archivos de una empresa quitada no se borran; aparecen en la primera.",
    ),
    arrayOf("Kaldır", "Remove", "Entfernen", "Retirer", "Quitar"),
    arrayOf("“%s” kaldırılsın mı? Dosyaları silinmez.", "Remove “%s”? Its files won't be deleted.", "„%s“ entfernen? Die Dateien werden nicht gelöscht.", "Retirer « %s » ? Ses fichiers ne seront pas supprimés.", "¿Quitar «%s»? Sus archivos no se borrarán."),
    arrayOf("Şirketim", "My company", "Meine Firma", "Mon entreprise", "Mi empresa"),
    arrayOf("Yeni şirket", "New company", "Neue Firma", "Nouvelle entreprise", "Nueva empresa"),
    arrayOf("Adsız", "Untitled", "Ohne Titel", "Sans titre", "Sin título"),
    arrayOf("Yeni", "New", "Neu", "Nouveau", "Nuevo"),
    // özel başlık çubuğu (pencere düğmeleri)
    arrayOf("Küçült", "Minimize", "Minimieren", "Réduire", "Minimizar"),
    arrayOf("Büyüt", "Maximize", "Maximieren", "Agrandir", "Maximizar"),
    arrayOf("Önceki boyut", "Restore", "Wiederherstellen", "Restaurer", "Restaurar"),
    arrayOf("Kapat", "Close", "Schließen", "Fermer", "Cerrar"),
    arrayOf("Sekmeyi kapat", "Close tab", "Tab schließen", "Fermer l’onglet", "Cerrar pestaña"),
    arrayOf("Menü", "Menu", "Menü", "Menu", "Menú"),
    arrayOf("Şirkete taşı", "Move to company", "Zu Firma verschieben", "Déplacer vers l’entreprise", "Mover a la empresa"),
    arrayOf(
        "Sistem başlık çubuğunu kullan",
        "Use the system title bar",
        "Systemtitelleiste verwenden",
        "Utiliser la barre de titre du système",
        "Usar la barra de título del sistema",
    ),
    arrayOf(
        "Windows'un kendi pencere çerçevesi; sekmeler altında kalır. Jointo yeniden açılınca geçerli olur.",
        "Windows' own window frame; tabs stay below it. Takes effect when Jointo restarts.",
        "Der Fensterrahmen von Windows; die Tabs bleiben darunter. Gilt nach dem Neustart von Jointo.",
        "Le cadre de fenêtre de Windows ; les onglets restent dessous. Prend effet au redémarrage de Jointo.",
        "El marco de ventana de Windows; las pestañas quedan debajo. Se aplica al reiniciar Jointo.",
    ),
)

/**
 * Pairs column 0 with column 1 for every row, so a lookup uses the exact Turkish text as the key.
 * For example, "Kapat" maps to "Close" and "Şirketleri yönet…" maps to "Manage companies…". The
 * key "Şirketleri yönet" without the ellipsis is a separate entry. If two rows shared a Turkish
 * key, associate would keep only the later row's translation. A Turkish text missing from
 * CompanyRows has no entry, so a lookup for it returns null.
 */
val CompanyEn: Map<String, String> = CompanyRows.associate { it[0] to it[1] }
/**
 * Builds the German map from column 2 in the same way. For example, "Kaldır" maps to "Entfernen".
 */
val CompanyDe: Map<String, String> = CompanyRows.associate { it[0] to it[2] }
/**
 * Builds the French map from column 3. For example, "Yeni" maps to "Nouveau".
 */
val CompanyFr: Map<String, String> = CompanyRows.associate { it[0] to it[3] }
/**
 * Builds the Spanish map from column 4, the last column each row needs. For example, "Menü" maps
 * to "Menú".
 */
val CompanyEs: Map<String, String> = CompanyRows.associate { it[0] to it[4] }
