package com.dorviren.jointo

/** Requête vide : premières icônes de la base locale ; sinon recherche limitée à 120 résultats. */
suspend fun searchIcons(query: String, sets: Set<String>?, style: IconStyle): List<IconDef> =
    if (query.isBlank()) IconLib.searchOffline("", sets, style).take(160)
    else IconLib.search(query, sets, style, 120)
