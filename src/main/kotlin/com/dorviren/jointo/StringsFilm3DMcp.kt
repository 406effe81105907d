package com.dorviren.jointo

// Film ve 3B düzenleme satırları (TR, EN, DE, FR, ES).

val FilmMcpRows: List<Array<String>> = listOf(
    arrayOf("Medya ekle", "Add media", "Medien hinzufügen", "Ajouter un média", "Añadir medio"),
    arrayOf("Klibi düzenle", "Edit clip", "Clip bearbeiten", "Modifier le clip", "Editar clip"),
    arrayOf("Karakter ekle", "Add character", "Figur hinzufügen", "Ajouter un personnage", "Añadir personaje"),
    arrayOf("Karakteri düzenle", "Edit character", "Figur bearbeiten", "Modifier le personnage", "Editar personaje"),
    arrayOf("Sesi düzenle", "Edit sound", "Ton bearbeiten", "Modifier le son", "Editar sonido"),
    arrayOf("Yeniden adlandır", "Rename", "Umbenennen", "Renommer", "Cambiar nombre"),
    arrayOf("3B dönüştür", "3D transform", "3D-Transformation", "Transformation 3D", "Transformación 3D"),
    arrayOf("3B çoğalt", "Duplicate 3D item", "3D-Objekt duplizieren", "Dupliquer l’élément 3D", "Duplicar elemento 3D"),
    arrayOf("3B sil", "Delete 3D item", "3D-Objekt löschen", "Supprimer l’élément 3D", "Eliminar elemento 3D"),
    arrayOf("Kemik anahtarlarını sil", "Delete bone keys", "Knochen-Keys löschen", "Supprimer les clés de l’os", "Eliminar claves del hueso"),
    arrayOf("3B klip", "3D clip", "3D-Clip", "Clip 3D", "Clip 3D"),
    arrayOf("3B klibi sil", "Delete 3D clip", "3D-Clip löschen", "Supprimer le clip 3D", "Eliminar clip 3D"),
    arrayOf("3B görünüm", "3D look", "3D-Look", "Rendu 3D", "Aspecto 3D"),
    arrayOf("Yazı animasyonu", "Text animation", "Textanimation", "Animation du texte", "Animación del texto"),
    arrayOf("Hareket yakalama", "Motion capture", "Motion-Capture", "Capture de mouvement", "Captura de movimiento"),
)
