package com.dorviren.jointo

// Her satır aynı metnin dillere göre karşılıkları: Tr, En, De, Fr, Es.
val FilmTypoRows: List<Array<String>> = listOf(
    arrayOf(
        "Bu ailede %s yok; en yakın kalınlık kullanılır.",
        "This family has no %s; the nearest weight is used.",
        "Diese Familie hat kein %s; die nächstliegende Stärke wird verwendet.",
        "Cette famille n’a pas de %s ; la graisse la plus proche est utilisée.",
        "Esta familia no tiene %s; se usa el grosor más cercano."
    ),

    arrayOf(
        "Yazı biçimini sıfırla",
        "Reset text formatting",
        "Textformat zurücksetzen",
        "Réinitialiser la mise en forme",
        "Restablecer formato del texto"
    ),

    arrayOf(
        "Henüz sürüm yok. Film kaydedildikçe burada görünür.",
        "No versions yet. They appear here as the film is saved.",
        "Noch keine Versionen. Sie erscheinen hier, sobald der Film gespeichert wird.",
        "Aucune version pour l’instant. Elles apparaissent ici à chaque enregistrement du film.",
        "Aún no hay versiones. Aparecen aquí a medida que se guarda la película."
    ),

    arrayOf(
        "Sürüm geçmişi",
        "Version history",
        "Versionsverlauf",
        "Historique des versions",
        "Historial de versiones"
    ),

    arrayOf(
        "Film her kayıtta bir sürüm saklar; eski bir sürümü geri yükleyince Geri al ile dönebilirsin.",
        "The film keeps a version on every save; after restoring an older one you can go back with Undo.",
        "Der Film speichert bei jedem Sichern eine Version; nach dem Wiederherstellen einer älteren kannst du mit Rückgängig zurück.",
        "Le film conserve une version à chaque enregistrement ; après en avoir restauré une ancienne, tu peux revenir avec Annuler.",
        "La película guarda una versión en cada guardado; tras restaurar una anterior puedes volver con Deshacer."
    ),

    arrayOf(
        "Marka şablonu",
        "Brand template",
        "Markenvorlage",
        "Mod\u00e8le de marque",
        "Plantilla de marca"
    )
)
