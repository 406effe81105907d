/*
 * Translates the Turkish labels of MCP edit actions into English, German, French and Spanish, with
 * one read-only map per language keyed by the exact Turkish label text. All four maps hold the
 * same eleven keys, so a label found in one is found in each of the others. A label that is not a
 * key gives null from get, so key text must match character for character, including ı and ş.
 */
package com.dorviren.jointo

// MCP düzenleme etiketlerinin çevirileri. Anahtar, Türkçe etiket metnidir;
// Türkçe kaynak dil olduğu için ayrı bir tablosu yoktur.
val McpEditEn = mapOf(
    "Anahtarı taşı" to "Move keys",
    "Ara kare ekle" to "Insert in-betweens",
    "Aynala" to "Flip",
    "Boş kare ekle" to "Insert blank frames",
    "Karakter ekle" to "Add character",
    "Karelere uygula" to "Apply to frames",
    "Kareleri taşı" to "Move frames",
    "Katmanı taşı" to "Move layer",
    "Kemik sil" to "Delete bone",
    "Yeniden adlandır" to "Rename",
    "Zamanlama" to "Timing"
)

/**
 * Values may equal the English ones, as with Zamanlama, so a matching value is not a sign of a
 * missing German entry.
 */
val McpEditDe = mapOf(
    "Anahtarı taşı" to "Schlüssel verschieben",
    "Ara kare ekle" to "Zwischenbilder einfügen",
    "Aynala" to "Spiegeln",
    "Boş kare ekle" to "Leere Bilder einfügen",
    "Karakter ekle" to "Figur hinzufügen",
    "Karelere uygula" to "Auf Bilder anwenden",
    "Kareleri taşı" to "Bilder verschieben",
    "Katmanı taşı" to "Ebene verschieben",
    "Kemik sil" to "Knochen löschen",
    "Yeniden adlandır" to "Umbenennen",
    "Zamanlama" to "Timing"
)

/**
 * Only values differ between the four maps; changing a key here but not in the other three makes
 * that label resolve in some languages and not in others.
 */
val McpEditFr = mapOf(
    "Anahtarı taşı" to "Déplacer les clés",
    "Ara kare ekle" to "Insérer des intervalles",
    "Aynala" to "Retourner",
    "Boş kare ekle" to "Insérer des images vides",
    "Karakter ekle" to "Ajouter un personnage",
    "Karelere uygula" to "Appliquer aux images",
    "Kareleri taşı" to "Déplacer les images",
    "Katmanı taşı" to "Déplacer le calque",
    "Kemik sil" to "Supprimer l’os",
    "Yeniden adlandır" to "Renommer",
    "Zamanlama" to "Minutage"
)

/**
 * Keeps the same eleven keys in the same order as the other maps, which keeps a side-by-side check
 * of the four tables short.
 */
val McpEditEs = mapOf(
    "Anahtarı taşı" to "Mover claves",
    "Ara kare ekle" to "Insertar intermedios",
    "Aynala" to "Voltear",
    "Boş kare ekle" to "Insertar fotogramas vacíos",
    "Karakter ekle" to "Añadir personaje",
    "Karelere uygula" to "Aplicar a fotogramas",
    "Kareleri taşı" to "Mover fotogramas",
    "Katmanı taşı" to "Mover capa",
    "Kemik sil" to "Eliminar hueso",
    "Yeniden adlandır" to "Cambiar nombre",
    "Zamanlama" to "Tiempo"
)
